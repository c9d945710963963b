/*
 * Wraps the receivable payment screen as a Voyager `Screen` on the gradient background. Back pops
 * the navigator instead of using the screen's default of closing the active tab.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [PenerimaanPiutangScreen]; kembali menutup layar lewat navigator. */
class PenerimaanPiutangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // `currentOrThrow` throws when no navigator is provided around this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { PenerimaanPiutangScreen(onBack = { navigator.pop() }) }
    }
}
