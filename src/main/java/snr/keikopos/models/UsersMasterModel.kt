package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Akun master (pemilik lisensi) seperti dikirim server saat refresh lisensi. */
@Serializable
data class UsersMasterModel(
    val email: String = "",
    val expired: String? = null,
    val type: String? = null,
    val licenseToken: String? = null,
)
