/*
 * Header and detail rows of a stock transfer between two locations, linked by noTrx. Each detail
 * row carries the moved quantity, its unit and any batch data.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Header transfer stok dari [lokasiAsal] ke [lokasiTujuan]; [totalItem] = jumlah baris. */
@Serializable
data class TransferStockHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val lokasiAsal: String = "",
    val lokasiTujuan: String = "",
    val totalItem: Int? = null,
    val total: Double? = null,
    val keterangan: String? = null,
    val userId: String = "",
    val isDeleted: Int = 0,
) {
    /**
     * createdBy reads userId, so the recording user is stored only once.
     */
    val createdBy: String get() = userId
}

/** Baris transfer stok: [qty] dalam [satuan], dengan batch bila barangnya berbatch. */
@Serializable
data class TransferStockDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
)
