/*
 * Voyager screen that shows the service ticket screen over the shared gradient background, popping
 * itself on back.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class ServiceTicketFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Needs an enclosing Voyager Navigator, else currentOrThrow fails.
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            // Screen Service Ticket
            ServiceTicketScreen(
                onBack = { navigator.pop() }
            )
        }
    }
}
