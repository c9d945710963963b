package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Hak akses satu level user; [hakAkses] = daftar kunci izin dalam JSON. */
@Serializable
data class HakAksesModel(
    val id: String = "",
    val level: String = "",
    val hakAkses: String = "[]",
)
