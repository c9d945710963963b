/*
 * Wraps the default uncaught-exception handler with an emergency log write.
 */
package snr.keikopos.util

import snr.keikopos.shared.repository.AppErrorLog

/**
 * Memasang penangkap galat tak tertangani: galat dicatat ke log darurat,
 * lalu diteruskan ke penangkap sebelumnya (bila ada).
 */
fun pasangPenangkapCrash() {
    // Captured first, so calling this twice logs each crash twice.
    val sebelumnya = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, t ->
        try {
            // A logging failure is swallowed so that forwarding still runs.
            AppErrorLog.catatDarurat(t, "CRASH")
        } catch (_: Throwable) {
        }
        if (sebelumnya != null) sebelumnya.uncaughtException(thread, t)
        else System.err.println("Galat tak tertangani di thread ${thread.name}: $t")
    }
}
