/*
 * Tracks the single resto order window. openWindowIds is the Compose state list the host draws
 * from, and jendelaHidup is the AWT window the host registers once it exists.
 */
package snr.keikopos.desktop

import androidx.compose.runtime.mutableStateListOf
import java.awt.Window

/**
 * Jendela order resto yang terbuka: paling banyak satu. Bila sudah terbuka, [openWindow] hanya
 * menaikkannya ke depan.
 */
object RestoOrderWindowManager {
    val openWindowIds = mutableStateListOf<Int>()
    private var nextId = 1
    private var jendelaHidup: Window? = null

    fun daftarkanJendela(window: Window?) {
        jendelaHidup = window
    }

    fun lupakanJendela(window: Window?) {
        if (jendelaHidup === window) jendelaHidup = null
    }

    fun openWindow() {
        val hidup = jendelaHidup
        // There are three cases. An id with a displayable registered window is raised. An id
        // without one means the window is still being created, so nothing happens. No id at all
        // adds a fresh id from nextId.
        if (harusFokuskanJendelaKerja(openWindowIds.size, hidup?.isDisplayable == true)) {
            naikkanKeDepan(hidup!!)
            return
        }
        // Jendela baru sedang dibuat tetapi belum terdaftar.
        if (openWindowIds.isNotEmpty()) return
        openWindowIds += nextId++
    }

    fun closeWindow(windowId: Int) {
        openWindowIds.remove(windowId)
    }
}
