/*
 * Builds the sales-note list reports on top of `TabelLaporanScreen`. Each screen passes a builder
 * lambda that reads sale headers from `RepositoryHelper.sumberDataLaporan` for the chosen dates.
 * The lambda hands them to `susunDaftarNota`, which sorts the headers and turns each one into a
 * row of formatted amounts plus a totals footer. The daily screen uses the start date as both ends
 * of the range.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber

/** Nota penjualan satu hari. */
@Composable
fun PenjualanHarianScreen(onBack: () -> Unit) {
    // The second date is ignored and the query runs from `dari` to `dari`, so only that one day's
    // notes are listed.
    TabelLaporanScreen("Penjualan Harian", onBack, satuHari = true) { dari, _ ->
        susunDaftarNota("PENJUALAN HARIAN", RepositoryHelper.sumberDataLaporan.jualHeads(dari, dari), "Tanggal: $dari")
    }
}

/** Nota penjualan pada rentang tanggal. */
@Composable
fun TransaksiRentangScreen(onBack: () -> Unit) {
    // Both picked dates bound the query, and the period line echoes them.
    TabelLaporanScreen("Transaksi Rentang Tanggal", onBack) { dari, sampai ->
        susunDaftarNota("TRANSAKSI RENTANG TANGGAL", RepositoryHelper.sumberDataLaporan.jualHeads(dari, sampai), "Periode: $dari s/d $sampai")
    }
}

/** Daftar nota (urut tanggal) dengan total, bayar, tunai, non tunai dan sisa. */
fun susunDaftarNota(judul: String, heads: List<JualHeadEntity>, periode: String): ListReportData {
    // Short alias so the many formatting calls below fit on one line.
    val f = ::formatReportNumber
    // Sorted by date, then by note number, so notes on the same day keep a fixed order.
    val nota = heads.sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
    // Nine headers, and every row and the footer hold nine cells in the same order. Adding a
    // column means changing all three.
    return ListReportData(
        title = judul, periode = periode,
        headers = listOf("Tanggal", "No. Nota", "Customer", "Kasir", "Total", "Bayar", "Tunai", "Non Tunai", "Sisa"),
        rows = nota.map {
            // A missing customer shows "UMUM". Missing `bayar`, `tunai`, `nonTunai` and `sisa`
            // count as 0.0 both here and in the footer sums, so each footer cell equals its column
            // total. Example: two notes with totals 10000 and 5000 give a footer of `f(15000.0)`
            // and "2 nota".
            listOf(it.tanggal.orEmpty(), it.noTrx, it.namaCustomer ?: "UMUM", it.userId.orEmpty(), f(it.total), f(it.bayar ?: 0.0),
                f(it.tunai ?: 0.0), f(it.nonTunai ?: 0.0), f(it.sisa ?: 0.0))
        },
        footerRow = listOf("TOTAL", "${nota.size} nota", "", "", f(nota.sumOf { it.total }), f(nota.sumOf { it.bayar ?: 0.0 }),
            f(nota.sumOf { it.tunai ?: 0.0 }), f(nota.sumOf { it.nonTunai ?: 0.0 }), f(nota.sumOf { it.sisa ?: 0.0 })),
    )
}
