/*
 * Navigator screen that shows the warranty screen over the shared gradient background, with the
 * back action popping the navigation stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Entry: baca Navigator dari CompositionLocal lalu panggil [WarrantyScreen]. */
class WarrantyFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if no navigator is provided above this screen.
        val nav = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Keyed on nav, so the same back lambda is reused until the navigator changes.
            WarrantyScreen(onBack = remember(nav) { { nav.pop() } })
        }
    }
}
