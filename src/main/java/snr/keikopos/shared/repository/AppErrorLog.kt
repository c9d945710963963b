/*
 * Appends timestamped lines to logs/error.log under the process working directory. Both entry
 * points format one line and pass it to a single synchronized writer. lapor accepts many alias
 * parameters and takes the first non-null value from each group. Callers using any of the names
 * get the same "[modul] fungsi: pesan (jenis)" shape, and a missing part prints as null.
 */
package snr.keikopos.shared.repository

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

/**
 * Catatan galat aplikasi: satu baris per kejadian di `logs/error.log` di folder kerja,
 * diikuti jejak stack bila ada.
 */
object AppErrorLog {
    private val berkas: File
        get() = File(System.getProperty("user.dir") ?: ".", "logs/error.log")

    /** Galat yang menghentikan aplikasi (crash), dicatat langsung tanpa menunggu apa pun. */
    fun catatDarurat(t: Throwable, jenis: String, jejak: String? = null) {
        // A blank jejak is ignored, and the throwable's own stack trace is printed instead.
        val stack = jejak?.takeIf { it.isNotBlank() } ?: StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
        tulis("[$jenis] ${t.javaClass.name}: ${t.message}\n$stack")
    }

    /**
     * Galat yang tertangani: modul, fungsi, pesan dan jenis galatnya. Nama lain argumen: modul =
     * layer/context/screen, fungsi = namaFungsi/operasi/action, pesan = message,
     * jenis = kelas/tipe/namaException/errorCode.
     */
    fun lapor(
        modul: String? = null, fungsi: String? = null, pesan: String? = null, jenis: String? = null,
        layer: String? = null, context: String? = null, screen: String? = null, namaFungsi: String? = null,
        operasi: String? = null, action: String? = null, message: String? = null, kelas: String? = null,
        tipe: String? = null, namaException: String? = null, errorCode: String? = null,
    ) {
        val j = jenis ?: kelas ?: tipe ?: namaException ?: errorCode
        tulis("[${modul ?: layer ?: context ?: screen}] ${fungsi ?: namaFungsi ?: operasi ?: action}: ${pesan ?: message}" + (j?.let { " ($it)" } ?: ""))
    }

    @Synchronized
    private fun tulis(isi: String) {
        // If writing throws an exception, it is printed to standard output instead of being passed
        // back to the caller. The parent folder is created first.
        try {
            val f = berkas
            f.parentFile?.mkdirs()
            f.appendText("${LocalDateTime.now()} $isi\n")
        } catch (e: Exception) {
            println("AppErrorLog gagal menulis: ${e.message}")
        }
    }
}
