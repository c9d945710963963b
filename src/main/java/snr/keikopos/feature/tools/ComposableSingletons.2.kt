/*
 * Supplies the row contents for a gallery sheet that previews desktop chrome. One lambda shows a
 * sample sidebar, and another shows a sample menu bar. The menu bar's right slot reuses the third
 * lambda, a settings icon button. Each lambda expects a RowScope receiver, so it must be called
 * inside a Row.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.desktop.DesktopMenuBar
import snr.keikopos.global.desktop.DesktopSidebar

// Row contents of the galeri sheet: the sidebar row, the menu bar row and the
// settings button that the menu bar shows.
object `ComposableSingletons$GaleriKomponenSheetKt` {
    /**
     * weight(1f) needs the RowScope receiver, and it makes this box share the row's width with any
     * other weighted siblings.
     */
    val `lambda$220271250`: @Composable RowScope.() -> Unit =
        {
            // Sidebar contoh, setinggi lima item sidebar
            Box(modifier = Modifier.Companion.weight(1f)
                .height(DesktopMetrics.sidebarItemH * 5),
                contentAlignment = Alignment.Companion.TopStart) {
                DesktopSidebar(grupList = grupContohGaleri(),
                    currentRoute = "Transaksi",
                    collapsed = false)
            }
        }

    val `lambda$-1475752109`: @Composable RowScope.() -> Unit =
        {
            // Menu bar contoh dengan kontrol kanan custom
            Box(modifier = Modifier.Companion.weight(1f),
                contentAlignment = Alignment.Companion.TopStart) {
                // rightSlot refers to a property declared further down. The lambda reads that
                // property only when it runs during composition, and by then the object has
                // initialized all three fields.
                DesktopMenuBar(
                    title = "KeikoPOS",
                    rightSlot = `lambda$-787542210`)
            }
        }

    val `lambda$-787542210`: @Composable RowScope.() -> Unit =
        {
            CustomIconButton(
                    icon = Icons.Default.Settings,
                    onClick = {  }, iconContentDescription = "Contoh kontrol kanan menu bar",
                    tooltip = "Kontrol kanan menu bar"
            )
        }
}
