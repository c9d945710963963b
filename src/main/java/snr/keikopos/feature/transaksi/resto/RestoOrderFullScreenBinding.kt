/*
 * Lets the navigator open the resto order screen full-screen; @Transient keeps the close callback
 * out of Java serialization of the screen.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * Binding full-screen untuk [RestoOrderScreen]; kembali dengan pop navigator, atau [onClose] bila
 * diberikan (jendela order resto menutup dirinya).
 */
class RestoOrderFullScreenBinding(@Transient private val onClose: (() -> Unit)? = null) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // A given onClose replaces the pop entirely, and the chosen lambda is remembered per
        // navigator.
        val onBack: () -> Unit = remember(navigator) { onClose ?: { navigator.pop(); Unit } }
        RestoOrderScreen(onBack = onBack)
    }
}
