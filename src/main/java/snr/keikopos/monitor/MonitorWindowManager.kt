/*
 * Holds the monitor window's open flag as Compose state and forwards show-app and exit requests to
 * callbacks that the main window registers.
 */
package snr.keikopos.monitor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Buka/tutup jendela monitor dan aksi jendela utama yang didaftarkan jendela utama. */
object MonitorWindowManager {
    var terbuka by mutableStateOf(false)
        private set
    /**
     * These are no-ops until registered, so tray or monitor actions taken before registration do
     * nothing.
     */
    private var tampilkanJendelaUtama: () -> Unit = {}
    private var keluarAplikasi: () -> Unit = {}

    fun setTampilkanJendelaUtama(aksi: () -> Unit) {
        tampilkanJendelaUtama = aksi
    }

    fun setKeluarAplikasi(aksi: () -> Unit) {
        keluarAplikasi = aksi
    }

    fun buka() {
        terbuka = true
    }

    fun tutup() {
        terbuka = false
    }

    fun tampilkanAplikasi() = tampilkanJendelaUtama()

    fun keluar() = keluarAplikasi()
}
