/*
 * Lets the navigator open the reservation screen full-screen.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/** Binding full-screen untuk [ReservasiScreen]; kembali dengan pop navigator. */
class ReservasiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Remembering the lambda per navigator keeps the same onBack across recompositions.
        ReservasiScreen(onBack = remember(navigator) { { navigator.pop() } })
    }
}
