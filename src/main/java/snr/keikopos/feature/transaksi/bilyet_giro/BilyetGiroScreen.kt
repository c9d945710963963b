/*
 * Lists every giro from the DAO and filters it in memory by status and by a case-insensitive
 * search over number, bank and reference. Giros still "BEREDAR" get buttons that change their
 * status. Every change bumps `muat`, which reloads the full list.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.KonfirmasiHapus
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency

/**
 * Status values stored on giros. The filter dropdown adds "SEMUA" in front to mean no status
 * filter.
 */
private val STATUS = listOf("BEREDAR", "CAIR", "TOLAK")

/**
 * Bilyet giro yang lahir dari penjualan, pembelian dan retur: cari, saring status, tandai giro
 * beredar sebagai cair atau ditolak, hapus.
 */
@Composable
fun BilyetGiroScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val dao = DatabaseHelper.database.bilyetGiroDao()
    var cari by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("BEREDAR") }
    var muat by remember { mutableIntStateOf(0) }
    var hapus by remember { mutableStateOf<BilyetGiroEntity?>(null) }
    // Loads all giros once per `muat` value. Typing in the search or changing the status only
    // re-filters this list.
    val daftar = remember(muat) { dao.selectAll() }

    LayarAkuntansi("Bilyet Giro", onBack, pesan) {
        CustomExposedDropdown(status, "Status", listOf("SEMUA") + STATUS, { status = it })
        CustomInput(cari, { cari = it }, "Cari nomor / bank / referensi", Modifier.fillMaxWidth())
        // An empty search matches every row with at least one non-null field, because
        // `contains("")` is true. A row with number, bank and reference all null never shows.
        val tampil = daftar.filter { (status == "SEMUA" || it.status == status) &&
            listOf(it.noBG, it.bank, it.kaitanNoRef).any { v -> v?.contains(cari, true) == true } }
        if (tampil.isEmpty()) CommonEmptyStateCard("Tidak ada bilyet giro")
        tampil.forEach { bg ->
            BarisDaftar(
                listOf(bg.noBG, "${bg.tipeTransaksi.orEmpty()} ${bg.kaitanTipe.orEmpty()} ${bg.kaitanNoRef.orEmpty()}", bg.bank.orEmpty(),
                    "JT ${bg.jatuhTempo.orEmpty().take(10)}", formatCurrency(bg.nominal), bg.status),
                onHapus = { hapus = bg },
            ) {
                // Only an outstanding giro offers CAIR and TOLAK, so a settled or rejected one
                // cannot change status from here.
                if (bg.status == "BEREDAR") listOf("CAIR", "TOLAK").forEach { s ->
                    CustomButton(s, onClick = {
                        pesan.coba("Giro ${bg.noBG} $s") { dao.setStatus(bg.id, s, System.currentTimeMillis()) }
                        muat++
                    })
                }
            }
        }
    }
    // Soft-deletes with a timestamp, then clears the pending item and reloads whether or not the
    // delete succeeded.
    KonfirmasiHapus(hapus?.noBG, onYa = {
        hapus?.let { bg -> pesan.coba("Giro ${bg.noBG} dihapus") { dao.softDelete(bg.id, System.currentTimeMillis()) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
