package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Mesin EDC: [noAccount] adalah kode akun CoA-nya (awalan 111102). */
@Serializable
data class EDCModel(
    val id: String = "",
    val noAccount: String = "",
    val bank: String = "",
    val rowVersion: Long? = null,
) {
    val kode: String get() = noAccount
}
