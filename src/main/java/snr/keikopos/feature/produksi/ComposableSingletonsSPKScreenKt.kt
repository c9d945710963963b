/*
 * Holds one internal composable lambda as a top-level var that draws the default search icon at 18
 * dp.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null content description marks the icon as decorative.
 */
internal var lambda780315315: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        null,
        Modifier.size(18.dp)
    )
}
