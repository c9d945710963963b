/*
 * Dashboard totals for a date range; the counts (countSales, itemBarang) are kept as Double like
 * the money amounts.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Ringkasan dashboard untuk satu rentang tanggal (biasanya satu hari). Nilai uang dalam rupiah. */
@Serializable
data class DashboardModel(
    val totalSales: Double = 0.0,
    val countSales: Double = 0.0,
    val cardSales: Double = 0.0,
    val labaKotor: Double = 0.0,
    val itemBarang: Double = 0.0,
    val jualKredit: Double = 0.0,
    val diskon: Double = 0.0,
    val retur: Double = 0.0,
    val totalPiutang: Double = 0.0,
    val totalHutang: Double = 0.0,
    val nilaiStok: Double = 0.0,
) {
    val totalTransaksiHariIni: Double get() = totalSales
    /**
     * toInt truncates, so a countSales of 12.9 gives 12.
     */
    val totalOrdersToday: Int get() = countSales.toInt()
}
