/*
 * Appends timestamped lines to a log file under the working folder and never throws to the caller.
 */
package snr.keikopos.util

import java.io.File
import java.time.LocalDateTime

/** Menambah satu baris `waktu [tag] pesan` ke `logs/app.log` di folder kerja; gagal tulis diabaikan. */
fun logToFile(tag: String, message: String) {
    runCatching {
        val berkas = File(System.getProperty("user.dir") ?: ".", "logs/app.log")
        berkas.parentFile?.mkdirs()
        // One shared lock keeps lines from concurrent threads whole.
        synchronized(LOG_KUNCI) { berkas.appendText("${LocalDateTime.now()} [$tag] $message\n") }
    }
}

private val LOG_KUNCI = Any()
