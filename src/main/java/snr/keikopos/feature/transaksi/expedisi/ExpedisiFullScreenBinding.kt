/*
 * Wraps `ExpedisiScreen` as a navigator screen on a gradient background, where back pops this
 * screen.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [ExpedisiScreen]; kembali menutup layar lewat navigator. */
class ExpedisiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // `currentOrThrow` throws without a navigator in scope.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { ExpedisiScreen(onBack = { navigator.pop() }) }
    }
}
