package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Hak akses satu level user; [hakAkses] = daftar kunci izin dalam JSON. */
@Serializable
data class HakAksesModel(
    val id: String = "",
    val level: String = "",
    val hakAkses: String = "[]",
) {
    /** True bila daftar izin [hakAkses] memuat [permission]. */
    fun hasPermission(permission: String): Boolean =
        runCatching { kotlinx.serialization.json.Json.decodeFromString<List<String>>(hakAkses) }.getOrDefault(emptyList()).contains(permission)
}
