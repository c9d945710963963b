/*
 * Shows SalesOrderScreen full screen as a Voyager screen on the gradient background, handing it
 * the optional order number and invoice callback; going back pops this screen.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * Wrapper Voyager-Screen untuk membuka [SalesOrderScreen] layar penuh.
 */
class SalesOrderFullScreenBinding(
    @Transient private val orderNo: String? = null,
    @Transient private val onCreateFaktur: (() -> Unit)? = null,
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator is in the composition, so this screen
        // only works when pushed inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // orderNo is passed on as bayarOrderNo, and a null order number or callback goes
            // through unchanged.
            SalesOrderScreen(
                onBackClick   = { navigator.pop() },
                bayarOrderNo  = orderNo,
                onCreateFaktur = onCreateFaktur
            )
        }
    }
}
