/*
 * Shows CekJurnalScreen full-screen over the shared gradient background, and its back action pops
 * this Voyager screen.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class CekJurnalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // This throws unless a Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            CekJurnalScreen(onBack = remember(navigator) { { navigator.pop() } })
        }
    }
}
