/*
 * Logs the Compose render API. Before Compose starts, siapkanSebelumCompose records where the log
 * goes and prints the requested API; each window later reports the API it actually got through
 * catatApiRender. folderLog is set once up front, and apiTerakhir drops repeated reports.
 */
package snr.keikopos

import java.io.File
import java.nio.file.Path
import java.time.LocalDateTime
import org.jetbrains.skiko.GraphicsApi

/**
 * Pengaturan render Compose: menetapkan API render dari properti `skiko.renderApi` sebelum
 * jendela pertama dibuat, lalu mencatat API yang benar-benar dipakai jendela ke
 * `logs/render.log` (hanya saat berubah).
 */
object RenderGuard {
    private var folderLog: File? = null
    private var apiTerakhir: String? = null

    /** Dipanggil sebelum Compose dimulai. [catatKeBerkas] false: catatan hanya ke konsol. */
    fun siapkanSebelumCompose(installDir: Path, catatKeBerkas: Boolean = true) {
        // With catatKeBerkas false, folderLog stays null, so catatApiRender later prints to the
        // console only.
        folderLog = if (catatKeBerkas) installDir.resolve("logs").toFile() else null
        val diminta = System.getProperty("skiko.renderApi")
        println("[Render] API render: ${diminta ?: "otomatis"}")
    }

    fun catatApiRender(api: GraphicsApi?, saat: String) {
        val nama = api?.name ?: "tidak terbaca"
        // Only a change is logged: when two windows report the same API, the second report is
        // dropped. A null API is recorded once, under its own label.
        if (nama == apiTerakhir) return
        apiTerakhir = nama
        val baris = "[Render] $saat: $nama"
        println(baris)
        // Without a log folder the line goes to the console only. Write errors are swallowed so
        // logging can never interrupt rendering.
        val folder = folderLog ?: return
        try {
            folder.mkdirs()
            File(folder, "render.log").appendText("${LocalDateTime.now()} $baris\n")
        } catch (_: Exception) {
        }
    }
}
