/*
 * Defines two reusable composable lambdas: a decorative payments icon tinted with the theme
 * primary color, and a small Reset label in the theme error color.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Padding is applied before size, so the glyph keeps a 20dp square while the whole element takes
 * 28dp of width (8 + 20).
 */
internal val paymentsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Payments,
        contentDescription = null,
        modifier = Modifier.padding(start = 8.dp).size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * The RowScope receiver lets this lambda be passed wherever row content is expected.
 */
internal val resetButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Reset",
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.labelSmall) }
