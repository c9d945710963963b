/*
 * Shows TransaksiPendingScreen as a Voyager screen over the shared gradient background, and its
 * back action pops this screen off the navigator.
 */
package snr.keikopos.feature.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class TransaksiPendingFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Keying remember on navigator keeps one back callback across recompositions and makes
            // a new one only when the navigator changes.
            TransaksiPendingScreen(onBack = remember(navigator) { { navigator.pop() } })
        }
    }
}
