/*
 * Holds the desktop document tabs as app-wide Compose state: an ordered list of open tabs plus the
 * id of the active one, which the tab bar and the main screen read. Opening by key either adds a
 * tab or just activates the existing one. Closing goes through an optional per-tab interceptor
 * that decides whether the removal happens, and removing the active tab moves focus to its left
 * neighbour. Keyboard shortcuts cycle through the same list. The tab list is always replaced by a
 * new list, never changed in place, so every change reaches Compose as a new value.
 */
package snr.keikopos.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Dokumen yang terbuka sebagai tab di layar utama desktop. Satu tab per kunci; membuka kunci
 * yang sudah ada hanya mengaktifkannya. Isi tab menerima id tabnya.
 */
object DocTabs {
    /**
     * One open document. id is also the open-by key and is handed to content, so a screen can call
     * setDirty or setCloseInterceptor for itself, and dirty only drives the bullet in the tab bar.
     */
    data class Tab(
        val id: String,
        val title: String,
        val content: @Composable (String) -> Unit,
        val dirty: Boolean = false,
    )

    /** Daftar tab terbuka, urut sesuai waktu dibuka. */
    val tabs = mutableStateOf<List<Tab>>(emptyList())

    /**
     * Null means no tab is shown even when tabs are open; code outside this object changes it only
     * through this object's methods.
     */
    var activeTabId by mutableStateOf<String?>(null)
        private set

    /** Desktop membuka dokumen sebagai tab, bukan layar penuh. */
    val pakaiTab: Boolean = true

    /**
     * Close interceptors by tab id, kept in a plain map rather than state because they never drive
     * UI; entries are dropped when their tab is removed or on reset.
     */
    private val penahanTutup = mutableMapOf<String, (proceed: () -> Unit) -> Unit>()

    /**
     * Looked up on every read; it is null when no tab is active.
     */
    val activeTab: Tab? get() = tabs.value.firstOrNull { it.id == activeTabId }

    fun openScreen(tabKey: String, tabTitle: String, content: @Composable (String) -> Unit) {
        // An already open key is only activated: its title and content are kept and are not
        // replaced by the new arguments.
        if (tabs.value.none { it.id == tabKey }) tabs.value = tabs.value + Tab(tabKey, tabTitle, content)
        activeTabId = tabKey
    }

    fun activate(tabId: String) {
        // Unknown ids are ignored, so activate never selects a tab that isn't open.
        if (tabs.value.any { it.id == tabId }) activeTabId = tabId
    }

    /** Tidak ada tab aktif: layar utama menampilkan menu bagian; tab tetap terbuka. */
    fun tampilkanMenu() {
        activeTabId = null
    }

    /** Menutup tab; bila tab memasang penahan, penahan itu yang memutuskan lewat `proceed`. */
    fun closeScreen(tabId: String) {
        val penahan = penahanTutup[tabId]
        // With an interceptor, the removal happens only if it calls proceed, possibly later after
        // a confirmation; if it never does, the tab stays open and keeps its interceptor.
        if (penahan != null) penahan { hapus(tabId) } else hapus(tabId)
    }

    fun closeActive() {
        // Does nothing when no tab is active.
        activeTabId?.let(::closeScreen)
    }

    fun setDirty(tabId: String, dirty: Boolean) {
        // The list is replaced even when nothing changes, and an unknown id leaves every tab as it
        // was.
        tabs.value = tabs.value.map { if (it.id == tabId) it.copy(dirty = dirty) else it }
    }

    fun setCloseInterceptor(tabId: String, interceptor: (proceed: () -> Unit) -> Unit) {
        // A later call for the same tab replaces the earlier interceptor, and the tab is not
        // checked for being open.
        penahanTutup[tabId] = interceptor
    }

    /** Menutup semua tab tanpa bertanya (dipakai saat keluar sesi). */
    fun reset() {
        // Interceptors are cleared together with the tabs, so none from the old session can run
        // later.
        tabs.value = emptyList()
        penahanTutup.clear()
        activeTabId = null
    }

    /** Ctrl+W menutup tab aktif, Ctrl+Tab / Ctrl+Shift+Tab berpindah tab. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only Ctrl key-down events are handled; returning false leaves the event for other
        // handlers.
        if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return false
        val daftar = tabs.value
        return when (event.key) {
            // With no active tab, Ctrl+W is not consumed; otherwise it counts as handled even if
            // an interceptor holds the close back.
            Key.W -> activeTabId != null && run { closeActive(); true }
            Key.Tab -> {
                // With no tabs open, Ctrl+Tab is left unhandled, which also keeps the modulo below
                // from dividing by zero.
                if (daftar.isEmpty()) return false
                val i = daftar.indexOfFirst { it.id == activeTabId }
                val arah = if (event.isShiftPressed) -1 else 1
                // Adding size before the modulo keeps the index non-negative. With three tabs,
                // forward from index 2 gives (3 + 3) % 3 = 0, and back from index 0 gives (−1 + 3)
                // % 3 = 2. When no tab is active (i = −1), either direction lands on the first
                // tab.
                activeTabId = daftar[((if (i < 0) 0 else i + arah) + daftar.size) % daftar.size].id
                true
            }
            else -> false
        }
    }

    /**
     * Does the actual removal, for both the immediate path and the proceed path of closeScreen.
     */
    private fun hapus(tabId: String) {
        val daftar = tabs.value
        val i = daftar.indexOfFirst { it.id == tabId }
        // An id that is already gone makes a repeated proceed call a no-op.
        if (i < 0) return
        tabs.value = daftar.filterNot { it.id == tabId }
        penahanTutup.remove(tabId)
        // Focus moves to the tab left of the removed one: closing index 2 of [a, b, c] activates
        // b, closing index 0 activates the new first tab, and closing the only tab leaves null.
        // Closing an inactive tab keeps the current active id.
        if (activeTabId == tabId) activeTabId = tabs.value.getOrNull((i - 1).coerceAtLeast(0))?.id
    }

    /** Bilah tab dokumen; tanda • pada tab yang punya pekerjaan belum disimpan. */
    @Composable
    fun SectionTabBar(accentColor: Color, toggleWidth: Dp, toggleHeight: Dp) {
        val daftar = tabs.value
        // With no open tabs, the bar takes no space.
        if (daftar.isEmpty()) return
        // The bar scrolls sideways when the tabs overflow; each tab is capped at toggleWidth and
        // its title is ellipsized.
        Row(
            modifier = Modifier.fillMaxWidth().height(toggleHeight).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            daftar.forEach { tab ->
                val aktif = tab.id == activeTabId
                Row(
                    modifier = Modifier
                        .widthIn(max = toggleWidth)
                        .background(
                            if (aktif) accentColor else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(8.dp),
                        )
                        .clickable { activate(tab.id) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Text and close icon share this colour, chosen to match the active or
                    // inactive background.
                    val warnaTeks = if (aktif) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                    Text(
                        (if (tab.dirty) "• " else "") + tab.title,
                        color = warnaTeks,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The icon has its own click handler, so tapping it goes to closeScreen, with
                    // any interceptor, instead of activating the tab.
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Tutup ${tab.title}",
                        tint = warnaTeks,
                        modifier = Modifier.padding(start = 6.dp).clickable { closeScreen(tab.id) },
                    )
                }
            }
        }
    }
}
