/*
 * Voyager Screen that displays ReturJualScreen over the common gradient background, wiring its
 * back action to pop the current navigator.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class ReturJualFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            // Keyed on navigator, so the same callback instance is reused across recompositions.
            val onBackClick = remember(navigator) { { navigator.pop() } }
            ReturJualScreen(onBackClick = onBackClick)
        }
    }
}
