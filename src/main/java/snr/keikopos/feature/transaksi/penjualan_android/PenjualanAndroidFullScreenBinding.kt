/*
 * Shows the sales screen full-screen on the gradient background without passing a view model, so
 * PenjualanAndroidScreen falls back to its own default. Cart changes are reported to the caller
 * through onCartChanged.
 */
package snr.keikopos.feature.transaksi.penjualan_android

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PenjualanAndroidFullScreenBinding(
    @Transient private val onCartChanged: (Boolean) -> Unit = {}
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            PenjualanAndroidScreen(
                onBack = navigator::pop,
                onCartChanged = onCartChanged
            )
        }
    }
}
