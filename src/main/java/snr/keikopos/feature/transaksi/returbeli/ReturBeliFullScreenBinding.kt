/*
 * A Voyager screen that draws ReturBeliScreen over the shared gradient background and pops itself
 * off the current navigator when onBack fires.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class ReturBeliFullScreenBinding : Screen {
    override val key: ScreenKey
        get() = super.key

    @Composable
    override fun Content() {
        // Throws if no navigator is in the composition, so this screen must be shown through a
        // Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            ReturBeliScreen(onBack = { navigator.pop() })
        }
    }
}
