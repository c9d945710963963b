/*
 * Hosts SelisihStokScreen as a navigator screen on the shared gradient background, wiring its back
 * action to popping the navigator.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** [SelisihStokScreen] sebagai layar penuh navigator. */
class SelisihStokFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when composed without a navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            SelisihStokScreen(onBack = { navigator.pop() })
        }
    }
}
