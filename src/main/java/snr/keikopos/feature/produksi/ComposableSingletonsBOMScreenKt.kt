/*
 * Stores two composable lambdas as internal top-level vars, so they are visible only inside this
 * module and can be reassigned.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

internal var lambda789266862: @Composable () -> Unit = {
    Text("— Default (ikuti SPK)")
}

/**
 * Callable only with a RowScope receiver, such as inside a Row.
 */
internal var lambda1167813977: @Composable RowScope.() -> Unit = {
    HelpButton("BOM")
}
