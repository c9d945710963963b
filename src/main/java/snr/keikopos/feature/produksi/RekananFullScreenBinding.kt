/*
 * Voyager Screen showing RekananScreen over CommonGradientBackground, whose back callback pops
 * this screen off the navigator.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class RekananFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless this screen is shown inside a Voyager Navigator.
        val navigator = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Keyed on navigator, so the same lambda is reused across recompositions.
            RekananScreen(
                onBackClick = remember(navigator) { { navigator.pop() } }
            )
        }
    }
}
