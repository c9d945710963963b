package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Akun master (pemilik lisensi) seperti dikirim server saat login dan refresh lisensi. */
@Serializable
data class UsersMasterModel(
    val uid: String = "",
    val email: String = "",
    val nama: String? = null,
    val registered: String? = null,
    val expired: String? = null,
    val type: String? = null,
    val licenseToken: String? = null,
)
