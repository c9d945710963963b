/*
 * Saves the last successful online master login to a JSON file and reads it back. saveFallback
 * writes email, password, mode, user and token as one DataFallback record; loadFallback returns
 * that record, or null.
 */
package snr.keikopos.data

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.db.folderData
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.shared.repository.LoginMasterResponse

/**
 * Cadangan login master online terakhir (`<user.dir>/data/login-fallback.json`), dipakai untuk
 * masuk memakai data lokal saat server tidak terjangkau.
 */
object FallbackManager {
    @Serializable
    data class DataFallback(
        val email: String,
        val password: String,
        val mode: String,
        val user: UsersMasterModel? = null,
        val token: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private fun berkas() = File(folderData(), "login-fallback.json")

    fun saveFallback(email: String, password: String, response: LoginMasterResponse, mode: String) {
        val f = berkas()
        f.absoluteFile.parentFile?.mkdirs()
        if (!f.exists()) f.createNewFile()
        // Each pair of calls first clears the right for everyone, then grants it to the owner
        // only, before any data is written.
        f.setReadable(false, false)
        f.setReadable(true, true)
        f.setWritable(false, false)
        f.setWritable(true, true)
        // Every save replaces the whole file, so only the latest login is kept.
        f.writeText(json.encodeToString(DataFallback(email, password, mode, response.user, response.token)))
    }

    /**
     * A missing file or unreadable JSON gives null instead of an exception.
     */
    fun loadFallback(): DataFallback? =
        berkas().takeIf { it.isFile }?.let { runCatching { json.decodeFromString<DataFallback>(it.readText()) }.getOrNull() }
}
