/*
 * Wraps PerbaikiStokScreen as a Voyager Screen drawn over the shared gradient background, with
 * back popping this screen off the navigator stack.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PerbaikiStokFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            PerbaikiStokScreen(
                onBack = { navigator.pop() }
            )
        }
    }
}
