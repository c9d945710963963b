/*
 * Shows ProsesJurnalScreen on the shared gradient background as a Voyager screen whose back action
 * pops the navigator stack.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class ProsesJurnalFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws when no navigator is provided, so this screen must be pushed inside a Voyager
        // Navigator.
        val nav = LocalNavigator.currentOrThrow

        CommonGradientBackground {

            // remember(nav) keeps one back callback across recompositions until the navigator
            // instance changes.
            ProsesJurnalScreen(
                onBack = remember(nav) {
                    {
                        nav.pop() // 🔥 ini yang “ke menu sebelumnya”
                    }
                }
            )
        }
    }
}
