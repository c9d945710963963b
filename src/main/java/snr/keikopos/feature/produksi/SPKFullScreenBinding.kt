package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * Screen pembungkus yang menampilkan [SPKScreen] di atas latar gradien;
 * aksi kembali menutup screen ini dari navigator.
 */
internal class SPKFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is shown outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Back pops only this screen off the navigator stack.
            SPKScreen(onBack = { navigator.pop() })
        }
    }
}
