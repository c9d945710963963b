/*
 * Builds the journal list report. The screen reads all active journal heads, all active journal
 * lines and the account names, then hands them with the chosen date range to susunJurnalList. That
 * function groups lines per journal, sums debit and credit per journal, and adds a grand total.
 * All filtering and summing happens in memory over the full active lists each time the report is
 * built.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber

/** Daftar jurnal aktif pada periode terpilih, satu kelompok per jurnal dengan barisnya. */
@Composable
fun JurnalListScreen(onBack: () -> Unit = {}) {
    // TabelLaporanScreen supplies the date range to this lambda. Account names map kodeAkun to
    // nama; if a code repeats, associate keeps the last one.
    TabelLaporanScreen("Jurnal List", onBack) { dari, sampai ->
        val db = DatabaseHelper.database
        susunJurnalList(db.jurnalHeadDao().selectAktif(), db.jurnalDetailDao().selectAktif(), dari, sampai,
            db.akunDao().selectAllList().associate { it.kodeAkun to it.nama })
    }
}

/** Jurnal bertanggal [dari]..[sampai] (bagian tanggalnya) dengan total debet/kredit; nama akun dari baris atau [namaAkun]. */
fun susunJurnalList(
    heads: List<JurnalHeadEntity>,
    details: List<JurnalDetailEntity>,
    dari: String,
    sampai: String,
    namaAkun: Map<String, String> = emptyMap(),
): ListReportData {
    val f = ::formatReportNumber
    // Lines are grouped by jurnalNo once, so each head looks up its lines directly. A head with no
    // lines gets an empty group with zero totals.
    val baris = details.groupBy { it.jurnalNo }
    // Only the first ten characters are compared, as strings, so the range is inclusive by day.
    // For example, "2024-01-31 15:00" falls within "2024-01-01" to "2024-01-31".
    val jurnal = heads.filter { it.tanggal.take(10) in dari.take(10)..sampai.take(10) }
    // The grand total sums only the lines of journals that passed the date filter.
    val semua = jurnal.flatMap { baris[it.jurnalNo].orEmpty() }
    return ListReportData(
        title = "DAFTAR JURNAL",
        periode = "Periode: ${dari.take(10)} s/d ${sampai.take(10)} — ${jurnal.size} jurnal",
        groups = jurnal.map { h ->
            val b = baris[h.jurnalNo].orEmpty().sortedBy { it.urutan }
            ReportGroup(
                headerData = listOf(h.jurnalNo, h.tanggal, h.refType.orEmpty(), h.keterangan.orEmpty()).filter { it.isNotBlank() },
                columnHeaders = listOf("Akun", "Nama Akun", "Keterangan", "Debet", "Kredit"),
                rows = b.map { listOf(it.kodeAkun, it.namaAkun ?: namaAkun[it.kodeAkun].orEmpty(), it.keterangan.orEmpty(), f(it.debet), f(it.kredit)) },
                totalRow = listOf("", "", "Jumlah", f(b.sumOf { it.debet }), f(b.sumOf { it.kredit })),
            )
        },
        grandTotalRow = listOf("", "", "TOTAL", f(semua.sumOf { it.debet }), f(semua.sumOf { it.kredit })),
    )
}
