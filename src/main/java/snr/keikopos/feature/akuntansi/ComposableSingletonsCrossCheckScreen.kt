package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

/**
 * Aksi top app bar layar Cross-Check: tombol bantuan.
 */
internal object ComposableSingletonsCrossCheckScreen {
    @JvmField
    val helpAction: @Composable (RowScope.() -> Unit) = {
        HelpButton("Cross-Check")
    }
}
