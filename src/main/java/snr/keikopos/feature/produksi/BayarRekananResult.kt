/*
 * Holds one payment entry as an immutable value; netto is recomputed on each read, e.g. jumlah
 * 1000 with pph23 20 gives 980.
 */
package snr.keikopos.feature.produksi

data class BayarRekananResult(
    val tgl:        String,
    val jumlah:     Double,
    val kodeAkun:   String,
    val noRef:      String,
    val keterangan: String,
    val pph23:      Double = 0.0,
    val pphRate:    Double = 0.0,
    val jenis:      String = "CICILAN"
) {
    // Amount after PPh 23 withholding
    val netto get() = jumlah - pph23
}
