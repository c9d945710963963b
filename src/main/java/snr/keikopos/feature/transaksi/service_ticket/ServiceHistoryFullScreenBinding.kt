/*
 * Voyager screen that shows the service history over the shared gradient background, closing
 * itself through the navigator on back.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class ServiceHistoryFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow fails unless this screen is composed inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            ServiceHistoryScreen(
                onBack = { navigator.pop() } // kembali
            )
        }
    }
}
