/*
 * Opens the sales screen in ORDER mode, optionally for an existing order number, on the shared
 * gradient background. The view model is built here and passed down with an optional faktur
 * callback. Pressing back pops the navigator.
 */
package snr.keikopos.feature.transaksi.penjualan_android

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.rememberPenjualanViewModel
import snr.keikopos.global.CommonGradientBackground

class SalesOrderAndroidFullScreenBinding(
    @Transient private val orderNo: String? = null,
    @Transient private val onCreateFaktur: (() -> Unit)? = null
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val vm = rememberPenjualanViewModel(PenjualanState.TrxMode.ORDER, orderNo = orderNo)
        CommonGradientBackground {
            PenjualanAndroidScreen(
                onBack = navigator::pop, 
                viewModel = vm,
                onCreateFaktur = onCreateFaktur
            )
        }
    }
}
