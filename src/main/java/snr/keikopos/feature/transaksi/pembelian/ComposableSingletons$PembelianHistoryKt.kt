/*
 * Provides three shared composable lambdas that each draw the default Material search icon. Each
 * passes a null content description, so accessibility services treat the icon as decorative. Each
 * lambda is created once when the object loads and reused wherever a search icon slot needs one.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPembelianHistoryKt {
    internal val ikonCari: @Composable () -> Unit =
        composableLambdaInstance(1442058593, false, @Composable {
            Icon(Icons.Default.Search, contentDescription = null)
        }) as @Composable () -> Unit

    /**
     * Draws the same icon as ikonCari, but is registered under a different integer key, so it is a
     * separate lambda instance.
     */
    internal val ikonCariKedua: @Composable () -> Unit =
        composableLambdaInstance(1402715429, false, @Composable {
            Icon(Icons.Default.Search, contentDescription = null)
        }) as @Composable () -> Unit

    internal val ikonCariKetiga: @Composable () -> Unit =
        composableLambdaInstance(-1287557449, false, @Composable {
            Icon(Icons.Default.Search, contentDescription = null)
        }) as @Composable () -> Unit
}
