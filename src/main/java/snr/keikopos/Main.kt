/*
 * Entry points for the Compose application. The launcher reaches it through the JVM name startApp,
 * and main runs the same application directly. Before starting, main only turns the --monitor
 * argument into a system property.
 */
package snr.keikopos

import androidx.compose.ui.window.application
import snr.keikopos.monitor.apakahArgumenMonitor

/**
 * Menjalankan aplikasi Compose dengan jendela utama [mainApplicationContent]; kembali saat
 * aplikasi ditutup. Peluncur memanggilnya lewat refleksi sebagai `MainKt.startApp()` (nama JVM),
 * sehingga `startApp()` milik peluncur tetap yang dipanggil kode Kotlin paket ini.
 */
@JvmName("startApp")
fun jalankanAplikasi() = application(content = mainApplicationContent)

/** Jalan langsung tanpa peluncur; `--monitor` membuka Monitor Server Lokal. */
fun main(args: Array<String>) {
    // The property is set before jalankanAplikasi, so it is already in place when the application
    // starts.
    if (apakahArgumenMonitor(args)) System.setProperty("keikopos.monitor", "1")
    jalankanAplikasi()
}
