/*
 * Shows the Laporan section as its own Voyager screen for one `perusahaan`. A gradient background
 * holds a top bar with `perusahaan.naPer` as its subtitle. Below the bar sits the shared
 * `LaporanSection`, which gets the session from `LocalSessionManager`. Both the back arrow and the
 * section's `onNavigate` callback pop this screen off the navigator stack.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.models.PerusahaanModel

/** Layar penuh bagian Laporan untuk toko [perusahaan] (dibuka dari menu transaksi). */
class LaporanScreen(val perusahaan: PerusahaanModel) : Screen {
    @Composable
    override fun Content() {
        // `currentOrThrow` throws when no Voyager navigator encloses this screen, so the screen
        // must be pushed through a `Navigator`.
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        CommonGradientBackground {
            Column(Modifier.fillMaxSize()) {
                CommonTopAppBar(title = "Laporan", subtitle = perusahaan.naPer, onBack = { navigator.pop() })
                // Any navigation request raised inside the section pops this screen, returning to
                // whatever pushed it.
                Column(Modifier.padding(horizontal = 12.dp)) { LaporanSection(sessionManager, onNavigate = { navigator.pop() }) }
            }
        }
    }
}
