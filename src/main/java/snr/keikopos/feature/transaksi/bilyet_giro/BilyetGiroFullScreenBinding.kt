/*
 * Wraps `BilyetGiroScreen` as a navigator screen on a gradient background, where back pops this
 * screen.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [BilyetGiroScreen]; kembali menutup layar lewat navigator. */
class BilyetGiroFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // `currentOrThrow` throws when no Voyager navigator is available.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { BilyetGiroScreen(onBack = { navigator.pop() }) }
    }
}
