/*
 * Provides shared building blocks for the accounting and cash screens. PesanLayar shows snackbar
 * messages and wraps actions so that any exception becomes an error toast. LayarAkuntansi gives
 * each screen the same frame of top bar, body and snackbar host, and the smaller composables draw
 * account pickers, money fields, list rows and delete confirmations. A screen creates one
 * PesanLayar with rememberPesanLayar, hands it to LayarAkuntansi so its host is displayed, and
 * calls coba or tampil from its handlers.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ingatTeksAngka
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils

/** Pesan snackbar sebuah layar akuntansi/kas beserta tingkatnya. */
class PesanLayar(val scope: CoroutineScope) {
    /**
     * Messages appear only while this host is composed by the SnackbarHost in LayarAkuntansi.
     */
    val host = SnackbarHostState()
    /**
     * This is Compose state, so the snackbar drawn in LayarAkuntansi picks up the level set by the
     * latest tampil call.
     */
    var level by mutableStateOf(ToastLevel.Info)

    fun tampil(teks: String, level: ToastLevel = ToastLevel.Success) {
        // The level is written before the snackbar is launched, so the new message is drawn in its
        // own color.
        this.level = level
        // A snackbar that is still showing is dismissed first. Without this, the new message would
        // wait in the host's queue until the old one timed out.
        scope.launch { host.currentSnackbarData?.dismiss(); host.showSnackbar(teks) }
    }

    /** Jalankan [aksi]: pesan [sukses] bila berhasil, pesan galatnya bila gagal; hasilnya berhasil atau tidak. */
    fun coba(sukses: String, aksi: () -> Unit): Boolean = try {
        // aksi runs synchronously on the caller's thread, and the success toast appears only if it
        // returns without throwing. For example, a failing check() inside aksi throws
        // IllegalStateException with its message, which becomes a Danger toast and makes the
        // result false.
        aksi(); tampil(sukses); true
    } catch (e: Exception) {
        // When the exception has no message, its class's simple name is shown instead, or an empty
        // string if there is none.
        tampil(e.message ?: e::class.simpleName.orEmpty(), ToastLevel.Danger); false
    }
}

@Composable
fun rememberPesanLayar(): PesanLayar {
    // The scope belongs to the composition, so pending snackbar launches end when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // remember keeps one PesanLayar for the composition, so its host and level survive
    // recomposition.
    return remember { PesanLayar(scope) }
}

/** Kerangka layar: bilah atas dengan tombol kembali, isi (bergulir bila [gulir]) dan snackbar [pesan]. */
@Composable
fun LayarAkuntansi(
    judul: String, onBack: () -> Unit, pesan: PesanLayar, actions: @Composable RowScope.() -> Unit = {},
    gulir: Boolean = true, content: @Composable ColumnScope.() -> Unit,
) {
    // The system back action triggers the same onBack as the top bar button.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(judul, onBack = onBack, actions = actions)
            // Scrolling can be turned off because a screen holding a LazyColumn needs gulir =
            // false. A lazy list inside a vertical scroll gets unbounded height, and Compose
            // refuses to measure it.
            Column(
                Modifier.fillMaxSize().then(if (gulir) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), content = content,
            )
        }
        // Placed in the outer Box after the Column, so the snackbar overlays the content at the
        // bottom.
        SnackbarHost(pesan.host, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, pesan.level) }
    }
}

/** Pilihan akun CoA tampil "kode - nama", bisa diketik untuk menyaring; yang dilaporkan kode akunnya. */
@Composable
fun PilihAkun(
    label: String, kodeAkun: String, akun: List<AkunEntity>, onPilih: (String) -> Unit, modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) =
    CustomExposedDropdown(
        value = kodeAkun, label = label, options = akun.map { "${it.kodeAkun} - ${it.nama}" },
        optionValues = akun.map { it.kodeAkun }, onValueChange = onPilih, onTextChange = {}, modifier = modifier,
        focusRequester = focusRequester,
    )

/** Isian angka (uang). */
@Composable
fun IsianAngka(label: String, nilai: Double, onChange: (Double) -> Unit, modifier: Modifier = Modifier, focusRequester: FocusRequester? = null) {
    // ingatTeksAngka takes the current nilai and onChange and returns the text and its change
    // handler as a pair, which feed the input's value and onValueChange.
    val (teks, ubah) = ingatTeksAngka(nilai, onChange)
    CustomInput(teks, ubah, label, modifier, focusRequester = focusRequester)
}

/** Satu baris daftar: kolom teks, klik memilih baris, tombol hapus bila [onHapus] ada. */
@Composable
fun BarisDaftar(kolom: List<String>, onClick: (() -> Unit)? = null, onHapus: (() -> Unit)? = null, aksi: @Composable RowScope.() -> Unit = {}) {
    CommonSurfaceCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // The first column has weight 1.5 and each other column has weight 1. With four
            // columns the first takes 1.5 of 4.5, which is one third of the row width. Long text
            // wraps to at most two lines.
            kolom.forEachIndexed { i, t -> Text(t, Modifier.weight(if (i == 0) 1.5f else 1f), maxLines = 2) }
            // Extra controls from aksi sit between the text columns and the delete button.
            aksi()
            // No delete button is drawn when onHapus is null.
            if (onHapus != null) CustomIconButton(Icons.Default.Delete, onHapus, contentDescription = "Hapus", tooltip = "Hapus")
        }
    }
}

/** Konfirmasi hapus [judul]; dialog tampil selama [judul] tidak null. */
@Composable
fun KonfirmasiHapus(judul: String?, onYa: () -> Unit, onBatal: () -> Unit) {
    // Nothing is drawn while judul is null. Callers close the dialog by setting their state back
    // to null in both onYa and onBatal.
    if (judul != null) CustomDialog(
        title = "Hapus", message = "Hapus $judul?", onConfirm = onYa, onDismiss = onBatal,
        confirmText = "HAPUS", dismissText = "BATAL", type = DialogType.WARNING,
    )
}

/** Tanggal hari ini "yyyy-MM-dd". */
fun hariIni(): String = DateTimeUtils.getCurrentDateString()

/** Tanggal "yyyy-MM-dd" menjadi tanggal-jam database dengan jam sekarang. */
fun tanggalJam(tanggal: String): String = if (tanggal.length == 10) "$tanggal ${DateTimeUtils.getCurrentTimeString()}" else tanggal
