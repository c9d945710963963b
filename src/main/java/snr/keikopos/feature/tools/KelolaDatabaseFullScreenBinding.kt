package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * # [KelolaDatabaseFullScreenBinding] — pembungkus standalone full-screen.
 *
 * Menampilkan [KelolaDatabaseScreen] sebagai screen mandiri; tombol kembali memanggil `pop()` pada
 * navigator saat ini.
 */
public class KelolaDatabaseFullScreenBinding : Screen {
    /** Render konten screen menggunakan background universal. */
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager navigator is provided, so this screen must be
        // pushed inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        // The back action pops only this screen; the gradient background wraps the whole content.
        CommonGradientBackground { KelolaDatabaseScreen { navigator.pop() } }
    }
}
