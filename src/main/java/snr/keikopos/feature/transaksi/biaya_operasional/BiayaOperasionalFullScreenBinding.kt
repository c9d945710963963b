/*
 * Wraps `BiayaOperasionalScreen` as a navigator screen on a gradient background, where back pops
 * this screen.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [BiayaOperasionalScreen]; kembali menutup layar lewat navigator. */
class BiayaOperasionalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // `currentOrThrow` throws if no Voyager navigator is provided above this content.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { BiayaOperasionalScreen(onBack = { navigator.pop() }) }
    }
}
