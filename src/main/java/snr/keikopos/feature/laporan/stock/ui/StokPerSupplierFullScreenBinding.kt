/*
 * Voyager screen that draws StokPerSupplierScreen on the shared gradient background and gives it a
 * back callback that pops this screen off the current navigator.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class StokPerSupplierFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Remembered per navigator, so the callback keeps the same identity across
            // recompositions until the navigator changes.
            val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
            StokPerSupplierScreen(onBack)
        }
    }
}
