/*
 * Voyager screen that draws BarangScreen on the shared gradient background, with back handled by
 * popping the current navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class BarangFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator has been provided higher up in the
        // composition.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
            BarangScreen(onBack)
        }
    }
}
