/*
 * Holds four Double values together, with data-class equality, copy and component functions.
 */
package snr.keikopos.feature.produksi

internal data class SisaTutupSpk(
    val sisaNilaiSerah: Double,
    val sisaHppKain: Double,
    val totalFee: Double,
    val qtyDiterima: Double
)
