/*
 * Shows the sales screen as a full-screen Voyager destination on the shared gradient background.
 * It builds a view model in TRX mode from the given order number and passes it to
 * PenjualanAndroidScreen. Pressing back pops this screen off the navigator.
 */
package snr.keikopos.feature.transaksi.penjualan_android

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.rememberPenjualanViewModel
import snr.keikopos.global.CommonGradientBackground

class PenjualanAndroidFromOrderFullScreenBinding(@Transient private val noOrder: String) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Both TRX mode and the order number go to the view model, so the sale screen is driven by
        // that order.
        val vm = rememberPenjualanViewModel(PenjualanState.TrxMode.TRX, noOrder)
        
        CommonGradientBackground {
            PenjualanAndroidScreen(
                onBack = navigator::pop,
                viewModel = vm
            )
        }
    }
}
