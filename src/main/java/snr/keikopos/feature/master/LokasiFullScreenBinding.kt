/*
 * Hosts LokasiScreen as a Voyager Screen over the shared gradient background.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class LokasiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if no Navigator is in scope; onBack pops this screen off its stack.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            LokasiScreen(onBack = { navigator.pop() })
        }
    }
}
