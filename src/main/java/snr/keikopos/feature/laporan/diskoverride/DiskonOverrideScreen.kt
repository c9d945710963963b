/*
 * Builds the cashier price audit report, which lists sale lines that carry a discount or whose
 * price differs from the item's master price. The screen gets a period from TabelLaporanScreen and
 * loads that period's sale heads and details. It also maps each item code to its master price and
 * hands everything to susunDiskonOverride, which filters the lines and builds the rows and totals.
 */
package snr.keikopos.feature.laporan.diskoverride

import androidx.compose.runtime.Composable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber

/**
 * Audit harga kasir: baris jual pada periode yang diberi diskon atau dijual dengan harga berbeda
 * dari harga master barangnya.
 */
@Composable
fun DiskonOverrideScreen(onBack: () -> Unit = {}) {
    TabelLaporanScreen("Diskon Override", onBack) { dari, sampai ->
        val db = DatabaseHelper.database
        // Sale data comes from the report data source, while master prices are read from the local
        // item table.
        val sumber = snr.keikopos.db.RepositoryHelper.sumberDataLaporan
        susunDiskonOverride(
            sumber.jualHeads(dari, sampai), sumber.jualDetailsPeriode(dari, sampai),
            db.barangDao().selectAllList().associate { it.kode to it.h_jual }, "Periode: $dari s/d $sampai",
        )
    }
}

/** Baris override: harga jual ≠ harga master (satuan dasar) atau ada diskon baris. */
fun susunDiskonOverride(
    heads: List<JualHeadEntity>,
    details: List<JualDetailEntity>,
    hargaMaster: Map<String, Double?>,
    periode: String,
): ListReportData {
    val f = ::formatReportNumber
    val head = heads.associateBy { it.noTrx }
    // An item code that is missing or has a null master price falls back to the line's own price,
    // so its price gap is always 0.
    fun master(d: JualDetailEntity): Double = hargaMaster[d.kodeBarang] ?: d.harga
    // Harga master berlaku untuk satuan dasar; baris bersatuan lain hanya dinilai dari diskonnya.
    fun selisih(d: JualDetailEntity): Double = if (d.konversi == 1.0) d.harga - master(d) else 0.0
    // Lines whose nota is not among the heads are dropped. The 0.5 threshold ignores tiny price
    // gaps: a price of 10000.3 against a master of 10000 is listed only if the line has a
    // discount. The last column is gap × qty, so a price of 9500 against 10000 at qty 3 gives
    // -1500.
    val baris = details.filter { d -> d.noTrx in head && (d.subDiscount > 0.0 || kotlin.math.abs(selisih(d)) >= 0.5) }
    return ListReportData(
        title = "DISKON & OVERRIDE HARGA",
        periode = periode,
        headers = listOf("Tanggal", "No. Nota", "Kasir", "Kode", "Nama", "Harga Master", "Harga Jual", "Qty", "Diskon", "Selisih Harga"),
        rows = baris.map { d ->
            listOf(head[d.noTrx]?.tanggal.orEmpty(), d.noTrx, head[d.noTrx]?.userId.orEmpty(), d.kodeBarang.orEmpty(), d.namaBarang.orEmpty(),
                f(master(d)), f(d.harga), f(d.qty), f(d.subDiscount), f(selisih(d) * d.qty))
        },
        footerRow = listOf("TOTAL", "", "", "", "", "", "", "", f(baris.sumOf { it.subDiscount }),
            f(baris.sumOf { selisih(it) * it.qty })),
    )
}
