package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Produk PPOB prabayar di daftar harga: [harga] jual, [hpp] modal bila diketahui. */
@Serializable
data class MoPulPricelistModel(
    val kode: String = "",
    val nama: String? = null,
    val tipe: String = "",
    val brand: String? = null,
    val harga: Double = 0.0,
    val hpp: Double? = null,
    val status: String? = null,
)
