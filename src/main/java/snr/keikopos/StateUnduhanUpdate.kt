/*
 * Holds the background update download as one Compose state value and restarts the app to apply
 * it. The download thread drives it in order: mulai, then berkas and kemajuan per file, then
 * selesai or gagal. tandaiRestart sets the restart flag and tutup returns to the empty state. Each
 * call replaces data with a new copy, so the window reading rememberUpdateUnduhan recomposes on
 * every change.
 */
package snr.keikopos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Paths
import snr.keikopos.global.FaseUnduhan

/** Keadaan unduhan update di latar yang ditampilkan panel unduhan. */
data class DataUnduhanUpdate(
    val fase: FaseUnduhan = FaseUnduhan.TIDAK_ADA,
    val persen: Int = 0,
    val namaBerkas: String = "",
    val detailBerkas: String = "",
    val pesanGalat: String? = null,
    val sedangRestart: Boolean = false,
)

/** Diisi thread unduhan peluncur, dibaca jendela utama lewat [rememberUpdateUnduhan]. */
object StateUnduhanUpdate {
    var data by mutableStateOf(DataUnduhanUpdate())
        private set
    /**
     * Counts the files seen since mulai; used only for the "Berkas ke-N" detail text.
     */
    private var jumlahBerkas = 0

    fun mulai() {
        jumlahBerkas = 0
        data = DataUnduhanUpdate(fase = FaseUnduhan.MENGUNDUH)
    }

    fun berkas(nama: String) {
        jumlahBerkas++
        data = data.copy(namaBerkas = nama, detailBerkas = "Berkas ke-$jumlahBerkas")
    }

    fun kemajuan(pecahan: Float) {
        // Example: 0.456f becomes 45. Values outside 0..1 are held at 0 or 100.
        data = data.copy(persen = (pecahan * 100).toInt().coerceIn(0, 100))
    }

    fun selesai() {
        // Clears any earlier error, so a retried download that succeeds shows no leftover message.
        data = data.copy(fase = FaseUnduhan.SIAP, persen = 100, pesanGalat = null)
    }

    fun gagal(pesan: String) {
        data = data.copy(fase = FaseUnduhan.GAGAL, pesanGalat = pesan)
    }

    fun tandaiRestart() {
        data = data.copy(sedangRestart = true)
    }

    fun tutup() {
        data = DataUnduhanUpdate()
    }
}

@Composable
fun rememberUpdateUnduhan(): DataUnduhanUpdate = StateUnduhanUpdate.data

/**
 * Menghentikan unduhan latar, menjalankan proses aplikasi yang baru (exe peluncur bila ada,
 * bila tidak perintah java proses ini), lalu memanggil [keluar]. Update sementara dipasang
 * peluncur proses baru itu.
 */
fun restartUntukUpdate(keluar: () -> Unit) {
    // The background download is stopped before the new process starts.
    batalkanUnduhanLatar()
    try {
        val installDir = Paths.get(System.getProperty("user.dir") ?: ".")
        val exe = pathExeLauncher(installDir)
        // The native launcher is preferred; otherwise the current java command and its arguments
        // are run again. When neither is known, the list is empty and no process starts.
        val perintah = if (exe != null) {
            listOf(exe.toAbsolutePath().toString())
        } else {
            val info = ProcessHandle.current().info()
            listOfNotNull(info.command().orElse(null)) + info.arguments().map { it.toList() }.orElse(emptyList())
        }
        if (perintah.isNotEmpty()) ProcessBuilder(perintah).inheritIO().start()
    } catch (e: Exception) {
        println("restart: gagal menjalankan proses baru (${e.message})")
    }
    // keluar runs even when starting the new process failed, so the current app always closes.
    keluar()
}
