/*
 * Shows the access-rights screen full screen on the shared gradient background, taking the current
 * navigator and popping it when that screen asks to go back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class HakAksesFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            HakAksesScreen {
                // Back Logic
                navigator.pop()
            }
        }
    }
}
