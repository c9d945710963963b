package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Master barang seperti disimpan dan dikirim saat sinkron (satu baris per [kode]).
 * [harga] = harga jual, [h_beli] = harga beli terakhir; [created]/[modified]/[updatedAt]
 * berformat "yyyy-MM-dd HH:mm:ss", [created_ms] dan [rowVersion] dalam milidetik.
 */
@Serializable
data class BarangModel(
    val id_barang: String = "",
    val kode: String = "",
    val barcode: String? = null,
    val nama: String = "",
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val h_beli: Double? = null,
    val supplier: String? = null,
    val aktif: Int = 1,
    val bkp: Int = 1,
    val pointEnabled: Int = 1,
    val created: String? = null,
    val modified: String? = null,
    val updatedAt: String? = null,
    val user_id: String? = null,
    val created_ms: Long? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    /** Jenis produk (mis. BARANG_JADI hasil produksi) bila dibawa dari baris view barang. */
    val tipeProduk: String? = null,
) {
    /** Salinan setelah ubah harga dari layar beli: [hargaUtama] = harga jual. */
    fun copy(hpp: Double?, hargaUtama: Double?, updatedAt: String?): BarangModel =
        copy(hpp = hpp, harga = hargaUtama, updatedAt = updatedAt, kode = kode)
}
