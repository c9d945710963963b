/*
 * An EDC row. kode and copy(kode, nama) expose the form's names over noAccount and bank, while id
 * and rowVersion are carried over unchanged.
 */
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

    /** Salinan dengan nama lain kolom form EDC: kode = noAccount, nama = bank. */
    fun copy(kode: String = noAccount, nama: String = bank): EDCModel = EDCModel(id, kode, nama, rowVersion)
}
