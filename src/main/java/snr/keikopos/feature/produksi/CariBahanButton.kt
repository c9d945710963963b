/*
 * A composable icon button with a search icon and a tooltip; clicking it sets showCariBahan to
 * true through OpenCariBahanAction.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.global.CustomIconButton

internal class CariBahanButton(private val showCariBahan: MutableState<Boolean>) : @Composable () -> Unit {
    /**
     * remember keeps the same click handler across recompositions.
     */
    @Composable
    override fun invoke() { val searchIcon = Icons.Default.Search; val onCariBahan = remember { OpenCariBahanAction(showCariBahan) }; CustomIconButton(icon = searchIcon, onClick = onCariBahan, contentDescription = "Cari bahan", tooltip = "Cari bahan baku") }
}
