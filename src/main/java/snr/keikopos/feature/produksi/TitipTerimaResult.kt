package snr.keikopos.feature.produksi

/**
 * Hasil dari dialog Titip Terima Barang Jadi.
 */
data class TitipTerimaResult(
    val kodeProduk: String,
    val qty: Double,
    val qtyGagal: Double,
    val hargaKesepakatan: Double,
    /** Komponen upah jahit rekanan. */
    val feeJasa: Double,
    /** Komponen ongkos kirim rekanan. */
    val feeKirim: Double,
    /** Komponen biaya admin rekanan. */
    val feeAdmin: Double,
    /** Nomor tahap, default 1. */
    val tahap: Int = 1,
    /** true = SPK ditutup saat disimpan. */
    val tutupSpk: Boolean = true,
    /** Nilai serah untuk tahap ini. */
    val nilaiSerahTahap: Double = 0.0,
    /** HPP kain yang dibawa tahap ini. */
    val hppKainTahap: Double = 0.0
) {
    /** Total fee rekanan: jasa + kirim + admin. */
    val feeRekanan: Double get() = feeJasa + feeKirim + feeAdmin
}
