/*
 * Holds two stored composable lambdas that each draw the Material search icon with no content
 * description, so accessibility services skip it.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val historySearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null)
}

/**
 * Renders the same icon as historySearchIcon; only the argument style differs.
 */
internal val historySearchIconSecondary: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}
