/*
 * Shows BarcodePrintScreen's body as a full-screen Voyager destination over the gradient
 * background, and its back action pops this screen.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class BarcodePrintFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Only ContentBody is drawn here, so the BarcodePrintScreen instance is never pushed
            // as a screen of its own.
            BarcodePrintScreen().ContentBody(
                onBack = remember(navigator) {
                    { navigator.pop() }
                },
            )
        }
    }
}
