/*
 * Holds the supplier stock screen's composable lambdas as values on one object, so each use shares
 * a single lambda instance instead of making a new one. One value shows a success snackbar, and
 * the rest draw small Material icons.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

/**
 * The backticked name contains a dollar sign, so Kotlin code has to quote it to refer to it.
 */
object `ComposableSingletons$StokPerSupplierScreenKt` {

    /**
     * Takes the SnackbarData handed over by a snackbar host and always shows it at Success level,
     * whatever the message says.
     */
    internal val snackbarSukses: @Composable (SnackbarData) -> Unit = { data ->
        CustomToastSnackbar(data, ToastLevel.Success)
    }

    internal val ikonSupplier: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Unlike the plain search icons, this one has a content description for accessibility and uses
     * the theme's primary tint.
     */
    internal val ikonBukaDaftarSupplier: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Buka daftar supplier",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Same as the other two search icons, but each is kept as a separate value.
     */
    internal val ikonCari: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    internal val ikonCariKedua: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * At 16 dp it is smaller than the 18 dp icons elsewhere here, and its description lets screen
     * readers announce the remove action.
     */
    internal val ikonHapusDariPo: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Hapus dari PO",
            modifier = Modifier.size(16.dp),
        )
    }

    internal val ikonCariKetiga: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}
