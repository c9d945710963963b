/*
 * Carries what the return/claim dialog collects, and splits a claim into the part covered by the
 * outstanding service debt and the excess.
 */
package snr.keikopos.feature.produksi

/** Isian dialog retur/klaim barang reject ke rekanan. */
data class ReturRekananResult(
    val tgl: String,
    val qty: Double,
    /** Nilai klaim total yang ditanggung rekanan. */
    val nilaiKlaim: Double,
    val hppKainPcs: Double = 0.0,
    val feePcs: Double = 0.0,
    val sebab: String = "",
    val keterangan: String = "",
)

/**
 * Bagi klaim [nilaiKlaim]: bagian yang diserap sisa utang jasa [sisaUtang], lalu sisanya (klaim
 * yang melebihi utang).
 */
internal fun bagiKlaimRetur(nilaiKlaim: Double, sisaUtang: Double): Pair<Double, Double> {
    /**
     * A negative debt counts as zero. Example: claim 150000 with debt 100000 gives (100000,
     * 50000); with debt −20000 it gives (0, 150000).
     */
    val serap = minOf(nilaiKlaim, sisaUtang.coerceAtLeast(0.0))
    return serap to (nilaiKlaim - serap)
}
