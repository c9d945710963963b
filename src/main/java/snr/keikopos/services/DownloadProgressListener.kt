package snr.keikopos.services

import io.ktor.client.content.ProgressListener

/**
 * Meneruskan progres unduhan Ktor ke callback; total bernilai -1 bila
 * ukuran body tidak diketahui.
 */
internal class DownloadProgressListener(
    private val onUnduh: (dibaca: Long, total: Long) -> Unit
) : ProgressListener {
    override suspend fun onProgress(diterima: Long, total: Long?) {
        // Ktor gives null when the body size is unknown, and it is mapped to -1.
        onUnduh(diterima, total ?: -1L)
    }
}
