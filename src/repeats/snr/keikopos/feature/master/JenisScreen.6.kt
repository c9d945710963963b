package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

@Composable
fun JenisScreen(
    viewModel: JenisViewModel
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val isWideScreen = AppViewportState.isWideScreenState()
    // @no-DB Event Listener
    val toastLevel = remember { mutableStateOf(ToastLevel.SUCCESS) }

    LaunchedEffect(Unit) {
        // collectLatest drops the handling of an older message when a new one arrives. A snackbar
        // still waiting inside showSnackbar is abandoned, so only the newest message counts. The
        // level is chosen by a substring anywhere in the message, and "ERROR:" wins over
        // "PERHATIAN:" when both appear.
        toastEvent.collectLatest { message ->
            if (message.contains("ERROR:")) toastLevel.value = ToastLevel.ERROR
            else if (message.contains("PERHATIAN:")) toastLevel.value = ToastLevel.WARNING
            else toastLevel.value = ToastLevel.SUCCESS

            // SnackbarHostState shows one snackbar at a time and queues the others, so the current
            // one is dismissed first to let the new message appear at once.
            snackbarHostState.currentSnackbarData?.dismiss() // Dismiss pesan lama jika spam klik
            snackbarHostState.showSnackbar(message = message, duration = SnackbarDuration.Short)
        }
    }

    val showDeleteConfirm = remember { mutableStateOf(false) } // State kontrol dialog konfirmasi
    val jenisItem = remember { mutableStateOf(JenisModel()) }  // State ini selalu jadi sumber data form
    val showListDialog = remember { mutableStateOf(false) }    // State untuk dialog daftar jenis saat layar sempit
    val isEdit = remember { mutableStateOf(false) }            // State kontrol aksi: True=Edit, False=Tambah
    val idJenisForm = remember { mutableStateOf<String?>(null) }      // State kontrol aksi: Menyimpan id barang untuk mode edit
    var urutKey by remember { mutableStateOf("Nama") }         // State pengaturan urutan list (Nama/Kode)
    var urutNaik by remember { mutableStateOf(true) }          // State arah urutan (True=Naik/A-Z, False=Turun/Z-A)
    var searchText by remember { mutableStateOf("") }          // State pencarian, input pencarian oleh pengguna
    // Recomputed when searchText, urutKey or urutNaik change.
    val filteredJenis = remember { derivedStateOf {
            // @no-DB Filtering data di layer UI (In-Memory)
            // Tujuan: UI Reaktif. User ngetik search box, data di Dropdown langsung
            // berubah instan tanpa delay & tanpa ada fetch data DB berulang
            val term = searchText.lowercase()
            // Matching is case-insensitive on both nama and kode. An empty term matches every
            // entry with a non-null nama or kode, but an entry with both null never appears, even
            // with nothing typed.
            val filtered = viewModel.dataJenis.filter { jenis ->
                jenis.nama?.lowercase()?.contains(term) == true || (jenis.kode != null && jenis.kode!!.lowercase().contains(term))
            }
            // @no-DB Numeric Sorting (Bypass 'ORDER BY' DB)
            val sorted = when (urutKey) {
                "Kode" -> filtered.sortedBy { it.kode }
                else -> filtered.sortedBy { it.nama?.lowercase() }
            }
            // Kode is sorted as case-sensitive plain text, so "10" comes before "9", and "9"
            // before "A". Null keys sort first when ascending. Descending is the ascending list
            // reversed, so null keys move to the end and entries with equal keys swap order.
            val result = if (urutNaik) sorted else sorted.reversed()
            result
        }
    }
    // --- @no-DB KEYCHANNEL: Mekanisme "Force-Fill" & Auto-Focus tanpa State Variabel ---
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // @no-DB [INTERCEPTOR] Terapkan entitas terpilih ke form
    // Referensi "Interceptor" & "Force-Fill" (Logic Tembak Langsung)
    val terapkanJenisKeForm: (JenisModel) -> Unit = { entitas ->
        idJenisForm.value = entitas.id.toHexString() // @no-DB Simpan ID Lokal (Untuk WHERE Clause saat Update/Delete)
        isEdit.value = true                          // @no-DB Switch Route: Ubah status form jadi mode Edit
        jenisItem.value = entitas                  // @no-DB Tembak Data: Timpa jenisItem state dengan data mentah dari Tabel
        showListDialog.value = false                 // @no-DB Clean UI: Tutup dialog agar user langsung lihat hasil injeksi di form utama
        focusNama.requestFocus()
    }

    // @no-DB Logic saat input kode disubmit
    val enterKodeJenis: (KeyboardActionScope) -> Unit = {
        scope.launch {
            // A match switches the form to edit mode for that record and overwrites anything
            // already typed in Nama. With no match the form stays in add mode and keeps the typed
            // kode.
            val kodeJenis = viewModel.ambilKodeJenisByKode(jenisItem.value.kode)
            if (kodeJenis != null) {
                terapkanJenisKeForm(kodeJenis)
            } else {
                focusNama.requestFocus()
            }
        }
    }

    // Root Container: Menampung Konten Utama, Snackbar, & Dialog Agar bisa saling menutupi (Overlay)
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize().padding(16.dp), // Layout: Horizontal (Form Kiri | List Kanan)
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Scrolling belongs to the form column alone, so the list section beside it does not
            // move with it.
            val scrollState = rememberScrollState() // @no-DB Scroll State khusus form agar bisa gulir saat Keyboard muncul

            // Bagian Kiri: Formulir Input
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value) 0.4f else 1f) // Lebar Formulir 40% dari total layar
                    .fillMaxHeight() // Kunci tinggi agar full dari atas ke bawah
                    .verticalScroll(scrollState) // Tambahkan kemampuan gulir
                    .imePadding(), // Kunci: Biarkan padding keyboard menangani sisa ruang
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    // Judul Dinamis: Ganti Header Berdasarkan State isEdit
                    text = if (isEdit.value) "Edit Jenis" else "Tambah Jenis Baru",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                // The key handler is remembered once, but it reads showListDialog.value on every
                // event, so it always sees the current dialog state.
                CustomInput(
                    value = jenisItem.value.kode,
                    onValueChange = { teks -> jenisItem.value = jenisItem.value.copy(kode = teks) },
                    label = "Kode",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusKode)
                        .onKeyEvent(remember {
                            { event: KeyEvent ->
                                // [HARDWARE LOCK] cegah popup Dialog Preview tertutup tanpa sengaja
                                // akibat keyboard fisik (seperti tekan 'Enter') saat dialog daftar aktif
                                if (showListDialog.value) {
                                    when (event.key) {
                                        // Returning true consumes Enter and Escape while the list
                                        // dialog is open. Every other key returns false and is
                                        // handled as usual.
                                        Key.Enter, Key.Escape -> true // Tahan: Abaikan Enter/ESC saat Dialog aktif
                                        else -> false           // Izinkan Navigasi (Panah/Tab) dan Ketik Teks
                                    }
                                } else false
                            }
                        }),
                    // Icon Trailing: hanya ditampilkan saat layar sempit
                    trailingIcon = if (!isWideScreen.value) {
                        { JenisListDialog(showListDialog) }
                    } else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), // Lanjut ke kolom berikutnya
                    // Fungsi saat user input kode dan tekan Enter
                    keyboardActions = KeyboardActions(
                        onNext = remember<KeyboardActionScope.() -> Unit>(scope, enterKodeJenis) {
                            {
                                // The lookup runs in its own coroutine, and focus moves to Nama
                                // straight away without waiting for it. A later match only refills
                                // the form and requests the same focus again.
                                enterKodeJenis(this)
                                scope.launch { focusNama.requestFocus() }
                            }
                        }
                    ),
                    description = "Kode unik jenis barang"
                )
                Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing)) // Jarak antar field input

                CustomInput(
                    value = jenisItem.value.nama ?: "",
                    onValueChange = { teks -> jenisItem.value = jenisItem.value.copy(nama = teks) },
                    label = "Nama Jenis",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = remember<KeyboardActionScope.() -> Unit>(scope, saveJenis) {
                            { // Klik Enter mentrigger Logic Simpan secara otomatis
                                // Done on Nama runs the same saveJenis as the SIMPAN/UPDATE
                                // button.
                                scope.launch { saveJenis() }
                            }
                        }
                    ),
                    description = "Nama jenis atau kelompok barang"
                )
                Spacer(modifier = Modifier.height(24.dp)) // Jarak menuju ZONA BUTTONS

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), // Spasi konsisten di semua sudut target
                    verticalAlignment = Alignment.Top
                ) {
                    CustomButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        modifier = Modifier.weight(1f), // Bagi Baris: Mengambil ruang 50% | Responsif (Adaptive UI)
                        onClick = remember(scope, saveJenis) { { scope.launch { saveJenis() } } },
                        description = "Simpan data jenis ke database"
                    )

                    CustomButton(
                        text = "BATAL",
                        icon = Icons.Default.Cancel,
                        modifier = Modifier.weight(1f), // Bagi Baris: Mengambil ruang 50% | Responsif (Adaptive UI)
                        contentColor = MaterialTheme.colorScheme.error,
                        onClick = remember {
                            { // Reset Total form ke mode Tambah
                                // isEdit, idJenisForm and jenisItem are reset together so that
                                // nothing from the previously loaded record carries over into add
                                // mode.
                                isEdit.value = false
                                idJenisForm.value = null
                                jenisItem.value = JenisModel()
                                focusKode.requestFocus()
                            }
                        },
                        variant = CustomButtonVariant.Neutral,
                        description = "Batalkan dan reset form"
                    )
                }

                // isEdit only becomes true when a record is applied to the form, so HAPUS appears
                // only while idJenisForm holds that record's id.
                if (isEdit.value) { // Tampilkan tombol HAPUS hanya saat dalam mode Edit
                    Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                    CustomButton(
                        text = "HAPUS",
                        icon = Icons.Default.Delete,
                        modifier = Modifier.fillMaxWidth(), // Lebar penuh satu baris
                        contentColor = MaterialTheme.colorScheme.error,
                        onClick = remember { { showDeleteConfirm.value = true } },
                        variant = CustomButtonVariant.Danger,
                        description = "Hapus data jenis dari database"
                    )
                }
                if (showDeleteConfirm.value) {
                    CustomDialog(
                        title = "Hapus Jenis?",
                        message = "Yakin ingin menghapus jenis ini?",
                        confirmText = "HAPUS",
                        onConfirm = remember(scope, deleteJenis) { { // Aksi: Eksekusi Hapus & Tutup Dialog Konfirmasi
                                // The confirm dialog closes immediately. deleteJenis keeps running
                                // in scope and is not awaited.
                                scope.launch { deleteJenis() }
                                showDeleteConfirm.value = false
                            }
                        },
                        dismissText = "BATAL",
                        maxWidth = 2,
                        type = DialogType.QUESTION,
                        onDismiss = remember { { showDeleteConfirm.value = false } } // Aksi: Batalkan
                    )
                }
            } // Tanda kurung ini menutup blok Column Formulir

            // The spacer and list section exist only when isWideScreen is true. Otherwise the Kode
            // field shows JenisListDialog as its trailing icon instead.
            if (isWideScreen.value) {
                Spacer(modifier = Modifier.width(32.dp)) // Jarak antara Formulir dan daftar data

                JenisListSection(
                    modifier = Modifier
                        .weight(0.6f) // Lebar List 60% dari total layar
                        .fillMaxHeight() // kunci tinggi agar full dari atas ke bawah
                )
            }
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
        ) { data ->
            // @no-DB Tarik durasi dari bungkusan visuals dengan aman
            val customDuration = (data.visuals as? CustomSnackbarVisuals)?.duration
            // The colour is read from the single shared toastLevel at render time, so it always
            // follows the most recent message. WARNING has no branch of its own and shares the
            // secondary colour.
            val kodeWarna = when (toastLevel.value) {
                ToastLevel.ERROR -> MaterialTheme.colorScheme.error
                ToastLevel.SUCCESS -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.secondary
            }

            // Messages sent through showSnackbar(message = ...) carry the library's default
            // visuals, not CustomSnackbarVisuals, so they fall back to
            // CommonUiDimens.snackbarDismissDelay.
            CustomSnackbar(
                snackbarData = data,
                actionOnNewLine = true,
                duration = customDuration ?: CommonUiDimens.snackbarDismissDelay,
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = kodeWarna,
                onDismiss = remember(data) {
                    { data.dismiss() }
                }
            )
        }
    }
}
