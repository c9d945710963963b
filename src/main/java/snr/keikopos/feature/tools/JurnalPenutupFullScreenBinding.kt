/*
 * Wraps JurnalPenutupScreen as a navigator screen on the common gradient background, and pops
 * itself off the stack when back is requested.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class JurnalPenutupFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Fails when no navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            JurnalPenutupScreen(onBack = { navigator.pop() })
        }
    }
}
