/*
 * Header and detail rows of a stock split, linked by noTrx. The header keeps the location, the
 * totals and the recording user, and each detail row holds one source or result item.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Header pecah stok di satu [lokasi]: satu barang sumber dipecah menjadi barang hasil. */
@Serializable
data class PecahStockHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasi: String? = null,
    val totalItem: Int? = null,
    val totalNilai: Double? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
) {
    /**
     * idLokasi and total only read lokasi and totalNilai, so they always match the stored columns.
     */
    val idLokasi: String? get() = lokasi
    val total: Double? get() = totalNilai
    val idUser: String? get() = userId
    /**
     * namaUser looks up no name: it returns the userId text, or "" when userId is null.
     */
    val namaUser: String get() = userId.orEmpty()
}

/** Baris pecah stok; [jenis] "SUMBER" = barang yang dipecah (stok berkurang), lainnya hasil. */
@Serializable
data class PecahStockDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val jenis: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
)
