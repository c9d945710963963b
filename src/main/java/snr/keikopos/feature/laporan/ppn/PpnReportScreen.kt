/*
 * Shows the output or input PPN table for a period the user picks. `TabelLaporanScreen` hands the
 * chosen range to the builder lambda, which reads sales or purchase headers from the report data
 * source and turns them into rows. Each builder keeps only documents with a non-zero PPN amount
 * and adds a totals footer. The two `Screen` classes wrap the same screen for the navigator and
 * pop on back.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.CommonGradientBackground

/** Jenis laporan PPN: keluaran (penjualan) atau masukan (pembelian). */
enum class PpnReportType { KELUARAN, MASUKAN }

/** Laporan PPN Keluaran/Masukan per nota pada periode terpilih. */
@Composable
fun PpnReportScreen(type: PpnReportType, onBack: () -> Unit) {
    val judul = if (type == PpnReportType.KELUARAN) "PPN Keluaran" else "PPN Masukan"
    // The lambda receives the selected start and end and must return the finished table.
    TabelLaporanScreen(judul, onBack) { dari, sampai ->
        val sumber = RepositoryHelper.sumberDataLaporan
        val periode = "Periode: $dari s/d $sampai"
        // The report type decides both the data source and the builder.
        if (type == PpnReportType.KELUARAN) susunPpnKeluaran(sumber.jualHeads(dari, sampai), periode)
        else susunPpnMasukan(sumber.beliHeads(dari, sampai), periode)
    }
}

/** Nota jual ber-PPN: DPP, tarif dan nilai PPN per nota dengan totalnya. */
fun susunPpnKeluaran(heads: List<JualHeadEntity>, periode: String): ListReportData {
    val f = ::formatReportNumber
    // A null PPN amount counts as 0 and the invoice is dropped. Negative amounts are kept. Null
    // dates sort first.
    val nota = heads.filter { (it.ppnAmount ?: 0.0) != 0.0 }.sortedBy { it.tanggal }
    // The Tarif column is left blank in the footer, because rates cannot be summed.
    return ListReportData(
        title = "LAPORAN PPN KELUARAN", periode = periode,
        headers = listOf("Tanggal", "No. Nota", "Customer", "DPP", "Tarif %", "PPN", "Total Nota"),
        rows = nota.map { listOf(it.tanggal.orEmpty(), it.noTrx, it.namaCustomer ?: "UMUM", f(it.dpp ?: 0.0), f(it.ppnRate ?: 0.0), f(it.ppnAmount ?: 0.0), f(it.total)) },
        footerRow = listOf("TOTAL", "${nota.size} nota", "", f(nota.sumOf { it.dpp ?: 0.0 }), "", f(nota.sumOf { it.ppnAmount ?: 0.0 }), f(nota.sumOf { it.total })),
    )
}

/** Faktur beli ber-PPN: DPP, tarif dan nilai PPN per faktur dengan totalnya. */
fun susunPpnMasukan(heads: List<BeliHeadEntity>, periode: String): ListReportData {
    val f = ::formatReportNumber
    // Same rule as the output report: only documents with a non-zero PPN amount appear.
    val nota = heads.filter { it.ppnAmount != 0.0 }.sortedBy { it.tanggal }
    // The supplier column falls back to the supplier code when the name is null.
    return ListReportData(
        title = "LAPORAN PPN MASUKAN", periode = periode,
        headers = listOf("Tanggal", "No. Trx", "No. Faktur", "Supplier", "DPP", "Tarif %", "PPN"),
        rows = nota.map { listOf(it.tanggal.orEmpty(), it.noTrx, it.noFaktur.orEmpty(), (it.namaSupplier ?: it.supplier).orEmpty(), f(it.dpp), f(it.ppnRate), f(it.ppnAmount)) },
        footerRow = listOf("TOTAL", "${nota.size} faktur", "", "", f(nota.sumOf { it.dpp }), "", f(nota.sumOf { it.ppnAmount })),
    )
}

/** Layar penuh PPN Keluaran (navigator). */
class PpnKeluaranScreenBinding : Screen {
    @Composable
    override fun Content() {
        // `currentOrThrow` throws if this screen is shown outside a navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Going back removes this screen from the navigator stack.
        CommonGradientBackground { PpnReportScreen(PpnReportType.KELUARAN) { navigator.pop() } }
    }
}

/** Layar penuh PPN Masukan (navigator). */
class PpnMasukanScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when there is no navigator, the same as the output screen.
        val navigator = LocalNavigator.currentOrThrow
        // Same wrapper as the output screen, but for the input PPN report.
        CommonGradientBackground { PpnReportScreen(PpnReportType.MASUKAN) { navigator.pop() } }
    }
}
