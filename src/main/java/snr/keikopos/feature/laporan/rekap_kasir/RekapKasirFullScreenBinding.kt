/*
 * Shows the cashier recap screen as a Voyager Screen. It uses the injected view model if there is
 * one, or builds one from the session manager and repository switcher. The recap is drawn inside
 * the shared gradient background, and back pops the navigator.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CommonGradientBackground

class RekapKasirFullScreenBinding(
    private val viewModel: RekapKasirViewModel? = null
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val repositorySwitcher = LocalRepositorySwitcher.current
        
        // When no view model is passed in, remember keeps the created one across recompositions,
        // so the recap state is not rebuilt on every redraw.
        val vm = viewModel ?: remember { 
            RekapKasirViewModel(sessionManager, repositorySwitcher)
        }

        CommonGradientBackground {
            RekapKasirScreen(
                viewModel = vm,
                onBackClick = { navigator.pop() }
            )
        }
    }
}
