/*
 * Holds two composable lambdas, lambda1606426695 and lambdaNeg16788578. Each one draws the default
 * Search icon with no content description, so callers can reuse a single instance instead of
 * building a new lambda.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReturBeliModalsKt {
    internal val lambda1606426695: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val lambdaNeg16788578: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
}
