/*
 * Keeps two composable lambdas as internal top-level vars: a search icon fixed at 18 dp and a help
 * button passed "Rekanan".
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

/**
 * A null content description marks the icon as decorative.
 */
internal var lambda695530706: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        null,
        Modifier.size(18.dp)
    )
}

/**
 * Needs a RowScope receiver, so it runs only inside a Row-like scope.
 */
internal var lambda669723762: @Composable RowScope.() -> Unit = {
    HelpButton("Rekanan")
}
