/*
 * Wraps StockUsageScreen as a Voyager Screen so it can be pushed full-screen; its back action pops
 * the current navigator.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * Binding full-screen (`Screen`) untuk [StockUsageScreen]; kembali dengan pop navigator.
 */
class StockUsageFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        // remember keyed on the navigator keeps the same back lambda across recompositions until
        // the navigator changes.
        StockUsageScreen(onBack = remember(navigator) { { navigator.pop() } })
    }
}
