package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Master biaya operasional (juga dicatat sebagai akun CoA). */
@Serializable
data class BiayaModel(
    val kode: String = "",
    val nama: String? = null,
    val id: String = "",
)
