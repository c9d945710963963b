package snr.keikopos.db.entities

import snr.keikopos.db.Tabel

/** Riwayat transaksi PPOB prabayar terminal ini (lihat `MopulPrepaidModel`). */
@Tabel("MopulPrepaid")
data class MopulPrepaidEntity(
    val id: String = "",
    val refId: String? = null,
    val tujuan: String? = null,
    val code: String? = null,
    val payTipe: String? = null,
    val status: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val trId: String? = null,
    val tglTrx: String? = null,
    val isDeleted: Int = 0,
)

/** Riwayat inquiry dan pembayaran tagihan PPOB pascabayar (lihat `MopulPostpaidModel`). */
@Tabel("MopulPostpaid")
data class MopulPostpaidEntity(
    val id: String = "",
    val refId: String? = null,
    val trId: String? = null,
    val code: String? = null,
    val hp: String? = null,
    val trName: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val denda: Double? = null,
    val price: Double? = null,
    val sellingPrice: Double? = null,
    val lembar: String? = null,
    val responseCode: String? = null,
    val message: String? = null,
    val noref: String? = null,
    val createdAt: String? = null,
    val tglBayar: String? = null,
)
