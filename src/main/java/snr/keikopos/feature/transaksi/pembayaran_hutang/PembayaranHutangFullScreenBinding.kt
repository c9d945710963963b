/*
 * Shows PembayaranHutangScreen as a Voyager Screen on the gradient background. Its back action
 * pops this screen from the navigator in composition, and currentOrThrow throws if there is none.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [PembayaranHutangScreen]; kembali menutup layar lewat navigator. */
class PembayaranHutangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { PembayaranHutangScreen(onBack = { navigator.pop() }) }
    }
}
