/*
 * Voyager screen that shows UserScreen on a gradient background, with back wired to pop the
 * navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground

class UserFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided in the composition.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // The back lambda is remembered per navigator, so UserScreen keeps a stable callback
            // across recompositions.
            UserScreen(onBack = remember<() -> Unit>(navigator) { { navigator.pop() } })
        }
    }
}
