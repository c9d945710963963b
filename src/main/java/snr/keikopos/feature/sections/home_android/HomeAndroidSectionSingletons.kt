/*
 * Shares one composable lambda that renders a small success-colored message for days with nothing
 * pending.
 */
package snr.keikopos.feature.sections.home_android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import snr.keikopos.theme.successSoft

internal object HomeAndroidSectionSingletons {
    /**
     * Its receiver is ColumnScope, so it fits column content slots.
     */
    val noPendingToday: @Composable ColumnScope.() -> Unit = {
        Text("Tidak ada yang tertunda hari ini", color = successSoft, fontSize = 12.sp)
    }
}
