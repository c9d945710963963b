package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Pelanggan. [saldo] = piutang berjalan; [diskon] dan [charge_persen] berlaku per nota;
 * [nonPoint] = 1 berarti pelanggan tidak ikut program point.
 */
@Serializable
data class CustomerModel(
    val kode: String = "",
    val nama: String = "",
    val saldo: Double = 0.0,
    val tipeHarga: String? = null,
    val diskon: Double? = null,
    val charge_persen: Double? = null,
    val point: Double? = null,
    val nonPoint: Int? = null,
    val pointExpired: String? = null,
)
