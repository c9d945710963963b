/*
 * Gives the word used for barang_unit counts; it is always "Unit", whatever tipeUsaha holds.
 */
package snr.keikopos.feature.shared

/** Sebutan untuk barang unit (barang_unit) pada label jumlah unit. */
object UnitLabelHelper {
    fun getUnitLabel(tipeUsaha: String): String = "Unit"
}
