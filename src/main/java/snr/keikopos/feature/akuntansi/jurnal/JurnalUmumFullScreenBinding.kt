/*
 * Voyager screen showing the journal transaction screen over the common gradient background, with
 * its back action popping this screen off the current navigator.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground

class JurnalUmumFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if no navigator is provided in composition.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Remembered per navigator, so recompositions pass the same back lambda.
            val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }
            JurnalTransaksiScreen(onBack = onBack)
        }
    }
}
