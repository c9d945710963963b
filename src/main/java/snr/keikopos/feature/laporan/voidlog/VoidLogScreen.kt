/*
 * Shows the void log for a chosen period. The screen widens the chosen days to whole-day
 * timestamps, fetches the records from the repository, and hands them to susunLogVoid.
 * susunLogVoid builds a summary per void type, a table sorted by date, and a total row.
 */
package snr.keikopos.feature.laporan.voidlog

import androidx.compose.runtime.Composable
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.shared.repository.JualVoidRepository

/** Log void: nota batal, keranjang ditinggal dan item dihapus kasir pada periode terpilih. */
@Composable
fun VoidLogScreen(onBack: () -> Unit = {}) {
    // The range is widened from the start of dari to the last second of sampai, so both end days
    // are fully included.
    TabelLaporanScreen("Log Void", onBack) { dari, sampai ->
        susunLogVoid(JualVoidRepository().getByPeriod("$dari 00:00:00", "$sampai 23:59:59"), "Periode: $dari s/d $sampai")
    }
}

/** Tabel catatan void dengan ringkasan jumlah dan nilai per jenis. */
fun susunLogVoid(catatan: List<JualVoidEntity>, periode: String): ListReportData {
    val f = ::formatReportNumber
    // Records without a type are grouped as "-". Groups appear in the subtitle in the order their
    // first record appears in the list given.
    val perJenis = catatan.groupBy { it.voidType ?: "-" }
    return ListReportData(
        title = "LOG VOID",
        periode = periode,
        subtitle = perJenis.entries.joinToString(" | ") { (j, l) -> "$j: ${l.size} catatan, ${f(l.sumOf { it.total })}" },
        headers = listOf("Tanggal", "No. Nota", "Jenis", "Alasan", "Item", "Nilai", "User"),
        rows = catatan.sortedBy { it.tanggal }.map {
            // The total row sums item count and value over all records, across every void type.
            listOf(it.tanggal.orEmpty(), it.noTrx, it.voidType ?: "-", it.alasan.orEmpty(), it.jumlahItem.toString(), f(it.total), it.userId.orEmpty())
        },
        footerRow = listOf("TOTAL", "", "", "", catatan.sumOf { it.jumlahItem }.toString(), f(catatan.sumOf { it.total }), ""),
    )
}
