package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Harga jual barang [kodeBarang] untuk satu tipe customer, dikirim bersama simpan pembelian. */
@Serializable
data class BarangHargaCustomerModel(
    val id: String = "",
    val kodeBarang: String = "",
    val customerTypeId: String = "",
    val harga: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
