/*
 * Holds a cross-section navigation request in two Compose state fields that recomposition
 * observes. `open` records both the target section and a pending menu name, while `bukaBagian`
 * records only the section. The main screen reacts to `bagian`, and the target section then calls
 * `ambil` to consume its menu exactly once. Only one pending request exists at a time, so a second
 * `open` before the first is taken replaces it.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.feature.NavigationItem

/**
 * Permintaan membuka section lain (dan menu di dalamnya) dari Home, pencarian, atau tempat lain.
 * Layar utama membaca [bagian] lalu pindah section; section tujuan mengambil menu [pending] miliknya.
 */
object MenuRequest {
    /** Satu permintaan: menu [name] di section [item]. */
    data class Permintaan(val item: NavigationItem, val name: String)

    /** Menu yang menunggu dibuka oleh section tujuannya; null bila tidak ada. */
    var pending: Permintaan? by mutableStateOf(null)
        /**
         * Only `open` and `ambil` change `pending`, and `ambil` clears it only when called with
         * the matching section.
         */
        private set

    /** Section yang diminta tampil; layar utama mengosongkannya sesudah pindah. */
    var bagian: NavigationItem? by mutableStateOf(null)

    /** Pindah ke section [item] lalu buka menu [panelLaporan] di sana. */
    fun open(item: NavigationItem, panelLaporan: String) {
        // The menu name and the section switch are recorded together. A new call overwrites any
        // earlier request that no section has claimed yet.
        pending = Permintaan(item, panelLaporan)
        bagian = item
    }

    /** Pindah ke section [item] tanpa membuka menu. */
    fun bukaBagian(item: NavigationItem) {
        // `pending` is left alone here, so a menu still waiting from an earlier `open` stays
        // claimable by its section.
        bagian = item
    }

    /** Nama menu yang menunggu untuk [item], tanpa mengambilnya. */
    fun intip(item: NavigationItem): String? = pending?.takeIf { it.item == item }?.name

    /** Ambil (dan hapus) nama menu yang menunggu untuk [item]; null bila tak ada. */
    fun ambil(item: NavigationItem): String? = intip(item)?.also { pending = null }
}
