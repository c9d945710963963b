package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Satu baris view barang: data master barang digabung stoknya di satu [lokasi].
 * [status] 0 = nonaktif; [lastHpp] = HPP pembelian terakhir.
 */
@Serializable
data class v_BarangModel(
    val kode: String = "",
    val barcode: String? = null,
    val nama: String = "",
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val disc: Double? = null,
    val supplier: String? = null,
    val lokasi: String? = null,
    val stok: Double = 0.0,
    val bkp: Int = 1,
    val pointEnabled: Int = 1,
    val tipeProduk: String? = null,
    val status: Int? = null,
    val isDeleted: Int = 0,
    val idKategori: Long? = null,
    val type: String? = null,
    val img: String? = null,
    val multiPrices: List<BarangMultiPriceModel>? = null,
    val apiData: BarangModel? = null,
) {
    /** HPP yang dipakai saat membeli: HPP beli terakhir, lalu HPP master. */
    val effectiveHpp: Double get() = lastHpp ?: hpp ?: 0.0

    /** Satuan terkecil = satuan dasar barang. */
    val satuanKecil: String? get() = satuan

    /**
     * Salinan untuk baris PPOB di keranjang, dengan nama lain kolom: namaBarang = nama,
     * hargaJual = harga, realPrice = hpp, diskon = disc, aktif = status. [safety_stock] tidak
     * disimpan di view.
     */
    fun copy(
        nama: String = this.nama, namaBarang: String = nama, hpp: Double? = this.hpp, realPrice: Double? = hpp,
        harga: Double? = this.harga, hargaJual: Double? = harga, stok: Number = this.stok, diskon: Number? = disc,
        aktif: Int? = status, safety_stock: Int? = null,
    ): v_BarangModel = copy(
        kode = kode, nama = namaBarang, hpp = realPrice, harga = hargaJual, stok = stok.toDouble(),
        disc = diskon?.toDouble(), status = aktif,
    )
}
