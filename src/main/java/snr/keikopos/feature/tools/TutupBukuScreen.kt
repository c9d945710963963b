/*
 * Lets the user close an accounting period chosen by month and year, and reopen the most recently
 * closed one. The period list and the latest closed period are both read again whenever the
 * counter `muat` is bumped. Closing goes through a confirmation dialog before
 * `JurnalRepository.tutupPeriode` runs. Reopening starts in the row content built by
 * `TutupBukuItemContent`, which is handed the shared `periodToReopen` and `showReopenDialog`
 * holders, and ends in `KonfirmasiBukaKembali`.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.hariIni
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import snr.keikopos.shared.repository.JurnalRepository

/** Tutup Buku: kunci periode (bulan) agar jurnalnya tidak bisa diubah; periode tertutup terakhir bisa dibuka kembali. */
@Composable
fun TutupBukuScreen(onBack: () -> Unit) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val repo = remember { JurnalRepository() }
    // Takes the month from characters 5–6 of `hariIni()`, so it assumes year-month-day text.
    // `toInt` drops a leading zero, so "07" becomes 7, which matches the "1".."12" dropdown
    // options.
    var bulan by remember { mutableStateOf(hariIni().substring(5, 7).toInt()) }
    var tahun by remember { mutableStateOf(hariIni().take(4)) }
    // This is a reload counter. Every successful or failed close or reopen increments it, which
    // invalidates the two `remember(muat)` reads below.
    var muat by remember { mutableIntStateOf(0) }
    // Reads the period statuses synchronously during composition. The read is repeated only when
    // `muat` changes.
    val items = remember(muat) { DatabaseHelper.database.periodStatusDao().selectAll() }
    val lastClosed = remember(muat) { mutableStateOf(repo.periodeTutupTerakhir()) }
    val periodToReopen = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val showReopenDialog = remember { mutableStateOf(false) }
    var konfirmasiTutup by remember { mutableStateOf(false) }
    // Passes the state holders themselves, not their values, so a row can mark a period for
    // reopening and the dialog below sees it on the next recomposition.
    val itemContent = TutupBukuItemContent(items, lastClosed, periodToReopen, showReopenDialog)

    LayarAkuntansi("Tutup Buku", onBack, pesan, gulir = false) {
        CommonSurfaceCard {
            Text("Periode yang ditutup terkunci: jurnal bertanggal di periode itu tidak bisa ditambah, diubah atau dihapus.")
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomExposedDropdown(bulan.toString(), "Bulan", (1..12).map { it.toString() }, { bulan = it.toInt() }, Modifier.weight(1f))
                // Keeps only digits and at most four of them, so `tahun.toInt()` in the confirm
                // handler cannot fail on text.
                CustomInput(tahun, { tahun = it.filter(Char::isDigit).take(4) }, "Tahun", Modifier.weight(1f))
                // A year shorter than four digits sets the flag to false, so the click does
                // nothing rather than asking to close an incomplete year.
                CustomButton("TUTUP BUKU", onClick = { konfirmasiTutup = tahun.length == 4 })
            }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(items.size) { i -> itemContent(this, i) }
        }
    }
    // The dialog is hidden before the close is attempted. `muat` is bumped whether `pesan.coba`
    // succeeds or not, so the list always reflects the database afterwards.
    if (konfirmasiTutup) CustomDialog(
        title = "Tutup Buku", message = "Tutup periode $bulan/$tahun?", type = DialogType.WARNING,
        confirmText = "TUTUP", dismissText = "BATAL", onDismiss = { konfirmasiTutup = false },
        onConfirm = {
            konfirmasiTutup = false
            pesan.coba("Periode $bulan/$tahun ditutup") { repo.tutupPeriode(bulan, tahun.toInt(), sesi.userId.orEmpty()) }
            muat++
        },
    )
    val buka = periodToReopen.value
    // The dialog appears only when the flag is set and a period is stored. Both outcomes clear
    // both holders, so a stale period cannot reopen the dialog later.
    KonfirmasiBukaKembali(if (showReopenDialog.value && buka != null) "${buka.first}/${buka.second}" else null, onYa = {
        buka?.let { (b, t) -> pesan.coba("Periode $b/$t dibuka kembali") { repo.bukaPeriode(b, t) } }
        showReopenDialog.value = false; periodToReopen.value = null; muat++
    }, onBatal = { showReopenDialog.value = false; periodToReopen.value = null })
}

@Composable
private fun KonfirmasiBukaKembali(periode: String?, onYa: () -> Unit, onBatal: () -> Unit) {
    // A null period means no dialog is composed at all.
    if (periode != null) CustomDialog(
        title = "Buka Kembali", message = "Buka kembali periode $periode?", onConfirm = onYa, onDismiss = onBatal,
        confirmText = "BUKA", dismissText = "BATAL", type = DialogType.WARNING,
    )
}
