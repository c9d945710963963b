/*
 * Shows a table-reservation screen that loads a list of ReservasiEntity through ReservasiAction
 * into composable state and shows each entry as a card with a cancel button. It also offers a
 * collapsible form for adding a new reservation. All reads and writes run on a coroutine scope
 * tied to this composable. Both the save call and the cancel call are followed by muatUlang, so
 * the list is always re-read after them rather than patched locally. Form fields are plain
 * remembered strings that become typed values only when SIMPAN is pressed. A snackbar host reports
 * the save result or the error message.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ReservasiEntity
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackgroundAdaptive
import snr.keikopos.global.CommonSnackbar
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.util.BackHandler

// ReservasiScreen.kt — Fitur Reservasi Meja
// Pakai: ReservasiAction untuk semua operasi database
// =========================================================

@Composable
fun ReservasiScreen(onBack: () -> Unit = {}) {

    // The system back gesture goes to the same onBack callback the top bar uses, so both ways out
    // behave alike.
    BackHandler { onBack() }
    // This scope is cancelled when the screen leaves composition, so any save or cancel coroutine
    // still running stops with it.
    val scope = rememberCoroutineScope()
    // The snackbar state is remembered so queued messages survive recomposition while they are
    // shown.
    val snackbarHostState = remember { SnackbarHostState() }
    // isWide is read through .value inside the layout below, so a change in it recomposes the
    // column width.
    val isWide = AppState.isWideScreenState()
        // The background tab value is passed to CommonGradientBackgroundAdaptive as its first
        // argument.
        val bg = DocTabs.pakaiTab  // cache di sini — di luar LazyColumn

    // The list starts empty until the first load finishes, so the subtitle briefly reads 0.
    var listReservasi by remember { mutableStateOf<List<ReservasiEntity>>(emptyList()) }
    // TAMBAH RESERVASI toggles this flag, and a successful save sets it back to false.
    var showForm by remember { mutableStateOf(false) }

    // Form input
    var formNama by remember { mutableStateOf("") }
    var formNoHP by remember { mutableStateOf("") }
    // The default date is today in yyyy-MM-dd. It is computed once when first remembered, so it
    // stays at the opening day even if the screen stays open past midnight.
    var formTanggal by remember { mutableStateOf(
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    ) }
    // Time is free text with no format check. It is passed to simpan as typed.
    var formJam by remember { mutableStateOf("18:00") }
    // Party size is held as text so the field can be empty while editing. It is only converted to
    // a number at save time.
    var formJumlahOrang by remember { mutableStateOf("2") }
    var formNoMeja by remember { mutableStateOf("") }
    var formKeterangan by remember { mutableStateOf("") }

    // This replaces the whole list with the result of loadAktif. It is suspend, so it can only run
    // from the effects below or from scope.launch.
    suspend fun muatUlang() {
        listReservasi = ReservasiAction.loadAktif()
    }

    // Keyed on Unit, so it loads once when the screen enters composition.
    LaunchedEffect(Unit) { muatUlang() }
    // The same reload is handed to LaunchedEffectIsyarat, so whatever it reacts to refreshes the
    // list through this one path.
    LaunchedEffectIsyarat { muatUlang() }

    // The background wraps both the content column and the SnackbarHost.
    CommonGradientBackgroundAdaptive(bg,  Modifier.fillMaxSize()) {
        // On wide screens the content takes 60% of the width; otherwise it takes the full width.
        Column(
            modifier = Modifier.then(if (isWide.value) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxWidth())
        ) {
            // The subtitle counts the entries currently in listReservasi.
            CommonTopAppBar(
                title = "Reservasi Meja",
                subtitle = "${listReservasi.size} reservasi aktif",
                onBack = onBack,
                actions = {}
            )

            // Tombol tambah reservasi baru
            CustomButton(
                text    = "TAMBAH RESERVASI",
                onClick = { showForm = !showForm },
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd)
            )

            // Form tambah reservasi (collapsible)
            if (showForm) {
                // The fields leave composition when the form is hidden, but their values live in
                // the remembered state above. Hiding and reopening the form therefore keeps the
                // typed text.
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd)) {
                    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {

                        CustomInput(
                            value         = formNama,
                            onValueChange = { formNama = it },
                            label         = "Nama",
                            modifier      = Modifier.fillMaxWidth(),

                        )
                        Spacer(Modifier.height(4.dp))
                        CustomInput(
                            value         = formNoHP,
                            onValueChange = { formNoHP = it },
                            label         = "No. HP",
                            modifier      = Modifier.fillMaxWidth(),

                        )
                        Spacer(Modifier.height(4.dp))

                        // Date and time each get weight 1f, so they split the row into equal
                        // halves.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomInput(
                                value         = formTanggal,
                                onValueChange = { formTanggal = it },
                                label         = "Tanggal",
                                modifier      = Modifier.weight(1f),

                            )
                            CustomInput(
                                value         = formJam,
                                onValueChange = { formJam = it },
                                label         = "Jam",
                                modifier      = Modifier.weight(1f),

                            )
                        }
                        Spacer(Modifier.height(4.dp))

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Non-digit characters are dropped as they are typed, so pasting "4
                            // orang" leaves "4". The field can still end up empty.
                            CustomInput(
                                value         = formJumlahOrang,
                                onValueChange = { formJumlahOrang = it.filter { c -> c.isDigit() } },
                                label         = "Jml Orang",
                                modifier      = Modifier.weight(1f),

                            )
                            // Table number is free text. The list shows "-" when it is blank.
                            CustomInput(
                                value         = formNoMeja,
                                onValueChange = { formNoMeja = it },
                                label         = "No. Meja",
                                modifier      = Modifier.weight(1f),

                            )
                        }
                        Spacer(Modifier.height(4.dp))

                        CustomInput(
                            value         = formKeterangan,
                            onValueChange = { formKeterangan = it },
                            label         = "Keterangan",
                            modifier      = Modifier.fillMaxWidth(),

                        )

                        Spacer(Modifier.height(CommonUiDimens.spacingSm))
                        CustomButton(
                            text    = "SIMPAN",
                            onClick = {
                                if (formNama.isNotBlank()) {
                                    // The only check is a non-blank name. With a blank name the
                                    // click does nothing and shows no message.
                                    scope.launch {
                                        try {
                                            // When the party-size text does not parse, it falls
                                            // back to 2. For example, "" gives null, then 2.
                                            // "99999999999" overflows Int, so toIntOrNull also
                                            // gives null, then 2.
                                            ReservasiAction.simpan(
                                                nama          = formNama,
                                                noHP          = formNoHP,
                                                tanggal       = formTanggal,
                                                jam           = formJam,
                                                jumlahOrang   = formJumlahOrang.toIntOrNull() ?: 2,
                                                noMeja        = formNoMeja,
                                                keterangan    = formKeterangan
                                            )
                                            // showSnackbar suspends until the message is dismissed
                                            // or times out. The reset, hiding and reload below
                                            // therefore run only after the message is gone.
                                            snackbarHostState.showSnackbar("✅ Reservasi disimpan")
                                            // Only these four fields are cleared. Date, time and
                                            // party size keep their last values for the next
                                            // entry.
                                            formNama = ""; formNoHP = ""; formNoMeja = ""; formKeterangan = ""
                                            showForm = false
                                            muatUlang()
                                        } catch (e: Exception) {
                                            // Any exception thrown in the try block lands here.
                                            // The form stays open with its input intact. If the
                                            // exception has no message, the template prints
                                            // "null".
                                            snackbarHostState.showSnackbar("${e.message}")
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // Daftar reservasi
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = CommonUiDimens.spacingMd)
            ) {
                // Each entity becomes one card. The items have no key, so they are tracked by
                // position.
                items(listReservasi) { reservasi ->
                    CommonSurfaceCard(
                        modifier       = Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs),
                        containerColor = if (reservasi.isKonfirmasi)
                            MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surface
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth()
                        ) {
                            // The text column takes weight 1f, pushing the BATAL button to the
                            // row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    reservasi.namaTamu,
                                    fontWeight = FontWeight.Bold,
                                    fontSize   = CommonUiDimens.fsText
                                )
                                Text(
                                    "${reservasi.tanggal}  ${reservasi.jam}",
                                    fontSize = CommonUiDimens.fsBody,
                                    color    = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // A blank table number is shown as "-". For example, an entity
                                // with 4 guests and no table shows "4 orang  Meja: -".
                                Text(
                                    "${reservasi.jumlahOrang} orang  Meja: ${reservasi.noMeja.ifBlank { "-" }}",
                                    fontSize = CommonUiDimens.fsCaption
                                )
                                Text(
                                    if (reservasi.isKonfirmasi) "✅ Konfirmasi" else "⏳ Belum",
                                    fontSize   = CommonUiDimens.fsCaption,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                            // BATAL acts at once with no confirmation step. It launches on the
                            // screen scope with this card's id, then reloads. The card disappears
                            // only if loadAktif no longer returns that entry.
                            CustomButton(
                                text    = "BATAL",
                                onClick = {
                                    scope.launch {
                                        // Pakai Action untuk batalkan reservasi
                                        ReservasiAction.batalkan(reservasi.id, "")
                                        // The reload happens only after batalkan returns, so the
                                        // list reflects its result.
                                        muatUlang()
                                    }
                                },
                                modifier = Modifier
                            )
                        }
                    }
                }
            }
        }

        // Each queued message is shown through CommonSnackbar with the message text taken from the
        // snackbar visuals.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier  = Modifier.padding(CommonUiDimens.spacingMd)
        ) { snackbarData ->
            CommonSnackbar(
                message  = snackbarData.visuals.message,
                isError  = snackbarData.visuals.message.contains("", ignoreCase = true)
            )
        }
    }
}
