package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * # [LabelHargaPrintFullScreenBinding] — pembungkus standalone full-screen untuk
 * [LabelHargaPrintScreen].
 *
 * Sama seperti [KelolaDatabaseFullScreenBinding]: screen antrian cetak ini dipasang di atas
 * [CommonGradientBackground], dan kontennya diambil dari [LabelHargaPrintScreen.ContentBody] dengan
 * aksi kembali berupa `pop()` pada navigator saat ini.
 */
public class LabelHargaPrintFullScreenBinding : Screen {
    /** Render konten screen antrian cetak menggunakan background universal. */
    @Composable
    override fun Content() {
        // Reading the navigator here throws outside a Navigator, so this wrapper only works when
        // pushed onto one.
        val navigator = LocalNavigator.currentOrThrow

        // A new LabelHargaPrintScreen is created on each recomposition; only its ContentBody is
        // used, never its own Content.
        CommonGradientBackground {
            // Panggil langsung ke ContentBody; aksi kembali menutup screen ini lewat navigator.
            LabelHargaPrintScreen().ContentBody { navigator.pop() }
        }
    }
}
