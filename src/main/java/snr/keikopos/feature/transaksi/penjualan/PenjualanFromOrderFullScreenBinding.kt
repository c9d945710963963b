/*
 * Wraps the sales screen as a navigable screen for an existing order, building its view model in
 * transaction mode seeded with the order number and drawing it over the shared gradient
 * background.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PenjualanFromOrderFullScreenBinding(
    @Transient private val noOrder: String
) : Screen {
    @Composable
    override fun Content() {
        // Fails here if no navigator is present in the composition, so this screen must be pushed
        // through one.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = rememberPenjualanViewModel(
            trxMode = PenjualanState.TrxMode.TRX,
            noOrder = noOrder
        )
        CommonGradientBackground {
            // The back action is remembered per navigator, so the same lambda survives
            // recompositions.
            PenjualanScreen(
                onNavigateBack = remember(navigator) { { navigator.pop() } },
                viewModel = viewModel
            )
        }
    }
}
