/*
 * Holds two composable icon lambdas for the prescription screen: an add icon tinted with the
 * theme's primary color and a delete icon tinted with the error color. Because they are
 * object-level vals, each lambda is built once and the same instance is shared by every caller
 * instead of being rebuilt per recomposition.
 */
package snr.keikopos.feature.transaksi.resep

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {

    @JvmField
    val `item_icon_AddCircle`: @Composable () -> Unit = 
        @Composable {
            Icon(
                imageVector = Icons.Default.AddCircle,
                contentDescription = "Tambah Obat",
                tint = MaterialTheme.colorScheme.primary
            )
        }


    /**
     * Unlike the add icon, the delete icon is forced to 18dp rather than Icon's default size.
     */
    @JvmField
    val `param_icon_Delete`: @Composable () -> Unit = 
        @Composable {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Hapus",
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(18.dp)
            )
        }

}
