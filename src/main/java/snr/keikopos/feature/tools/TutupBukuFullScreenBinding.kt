/*
 * A Voyager screen that draws TutupBukuScreen on the shared gradient background and pops itself
 * off the navigator when going back.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class TutupBukuFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided in the composition.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            TutupBukuScreen(onBack = { navigator.pop() })
        }
    }
}
