package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** TransferStockScreen sebagai layar penuh navigator; kembali = keluar dari layar ini. */
class TransferStockFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            TransferStockScreen(onBack = { navigator.pop() })
        }
    }
}
