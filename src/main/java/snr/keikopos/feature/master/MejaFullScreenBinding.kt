/*
 * Wraps the table master screen as a navigator screen over the gradient background; back pops it
 * from the navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh master meja; kembali mengeluarkan layar ini dari navigator. */
class MejaFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if no navigator is present, and pop() returns to the previous screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { MejaScreen(onBack = { navigator.pop() }) }
    }
}
