package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Satu baris stock opname: stok sistem [sebelum], hasil hitung fisik [sekarang],
 * [selisih] = sekarang - sebelum, [subTotal] = selisih x [hpp].
 */
@Serializable
data class StockOpnameModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val sebelum: Double? = null,
    val sekarang: Double? = null,
    val selisih: Double? = null,
    val hpp: Double? = null,
    val subTotal: Double? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false,
)
