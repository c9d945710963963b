/*
 * Wraps the connected-account editor as a navigator screen on the gradient background; its back
 * action pops this screen off the Voyager stack.
 */
package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [ConnectedAccountScreen]; kembali menutup layar lewat navigator. */
class ConnectedAccountFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow requires that this screen be pushed onto a navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { ConnectedAccountScreen(onBackButton = { navigator.pop() }) }
    }
}
