package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Pemasok; [saldo] = hutang berjalan kepadanya. */
@Serializable
data class SupplierModel(
    val kode: String = "",
    val nama: String = "",
    val saldo: Double = 0.0,
)
