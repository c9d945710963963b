/*
 * Wraps the sales screen as a navigable screen, drawn over the shared gradient background, passing
 * through the cart-change and close hooks received from its creator.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * All three hooks are optional: a no-op and two nulls by default. Unlike the order-based variant,
 * it passes no view model to the sales screen.
 */
class PenjualanFullScreenBinding(
    @Transient private val onCartChanged: (Boolean) -> Unit = {},
    @Transient private val requestClose: MutableState<Boolean>? = null,
    @Transient private val onCloseCompleted: (() -> Unit)? = null
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Back pops the navigator through a lambda remembered per navigator. The close hooks
            // are forwarded unchanged.
            PenjualanScreen(
                onNavigateBack = remember(navigator) { { navigator.pop() } },
                onCartChanged = onCartChanged,
                requestClose = requestClose,
                onCloseCompleted = onCloseCompleted
            )
        }
    }
}
