package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * Voyager screen that shows DeviceScreen full screen over the shared gradient background.
 */
class DeviceFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Navigator didapat otomatis dari Voyager
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground() {
            DeviceScreen(
                // onBack memicu 'pop' untuk kembali ke layar sebelumnya
                onBack = { navigator.pop() }
            )
        }
    }
}
