/*
 * Hosts JenisScreen as a Voyager screen over the common gradient background, and pops the
 * navigator when it requests back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class JenisFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator encloses this screen.
        val nav = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            JenisScreen(
                onBack = { nav.pop() }
            )
        }
    }
}
