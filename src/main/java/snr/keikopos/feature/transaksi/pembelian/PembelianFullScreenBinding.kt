/*
 * Voyager screen that draws PembelianScreen on the common gradient background, whose back action
 * pops this screen from the navigator in the composition.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Binding untuk full screen Pembelian. */
class PembelianFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground(
            content = { PembelianScreen(onBack = { navigator.pop() }) }
        )
    }
}
