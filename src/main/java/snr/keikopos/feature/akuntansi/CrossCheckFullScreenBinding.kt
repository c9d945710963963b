/*
 * Wraps CrossCheckScreen as a Voyager screen on the shared gradient background, handing it a
 * callback bound to the current navigator.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * Binding full-screen untuk [CrossCheckScreen].
 *
 * Tombol kembali menutup layar lewat navigator.
 */
class CrossCheckFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager navigator is provided, so this screen must be
        // shown through one.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            val handleBack: () -> Unit = { navigator.pop() }
            CrossCheckScreen(handleBack)
        }
    }
}
