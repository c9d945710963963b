package snr.keikopos.desktop

import androidx.compose.runtime.mutableStateListOf
import java.awt.Window
import snr.keikopos.feature.transaksi.penjualan.FokusBarcodePenjualan

/**
 * Menyimpan siapa saja jendela Kasir yang masih terbuka.
 *
 * Memakai **satu** jendela kerja — bukan jendela baru setiap kasir menekan
 * **Penjualan**. Jika Kasir sudah terbuka, jendelanya dinaikkan ke depan dan
 * fokus barcode dikembalikan.
 */
object PenjualanWindowManager {
    /**
     * The list holds at most one id at a time, because openWindow adds a new id only when no
     * registered window can be refocused and no new window is still pending.
     */
    val openWindowIds = mutableStateListOf<Int>()
    private var nextId = 1
    private var jendelaHidup: Window? = null
    private var sedangLahir = false

    /**
     * Mencatat jendela Kasir yang hidup supaya [openWindow] mengenali bahwa
     * Kasir sudah terbuka.
     */
    fun daftarkanJendela(window: Window?) {
        jendelaHidup = window
        sedangLahir = false
    }

    /**
     * The reference is cleared only when it is this same window, so a stale close cannot erase a
     * newer registration.
     */
    fun lupakanJendela(window: Window?) {
        if (jendelaHidup === window) {
            jendelaHidup = null
        }
        if (openWindowIds.isEmpty()) {
            sedangLahir = false
        }
    }

    fun openWindow() {
        val hidup = jendelaHidup

        // Kasir sudah terbuka: jangan buat jendela kedua; naikkan ke depan dan
        // minta fokus barcode hanya bila jendela belum terfokus.
        if (harusFokuskanJendelaKerja(openWindowIds.size, hidup?.isDisplayable == true)) {
            // Raising the window and requesting barcode focus is skipped when it already has
            // focus, so the current input is not interrupted.
            if (!hidup!!.isFocused) {
                naikkanKeDepan(hidup)
                FokusBarcodePenjualan.minta()
            }
            return
        }

        // Jendela baru sedang dibuat tetapi belum terdaftar.
        if (sedangLahir && openWindowIds.isNotEmpty()) return

        sedangLahir = true
        val id = nextId++
        openWindowIds += id
    }

    fun closeWindow(windowId: Int) {
        openWindowIds.remove(windowId)
        if (openWindowIds.isEmpty()) sedangLahir = false
    }
}
