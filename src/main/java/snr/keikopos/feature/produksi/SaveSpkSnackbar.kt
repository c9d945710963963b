/*
 * Shows a snackbar after saving an order: an "updated" message when editItem holds an order,
 * otherwise the label with the new number.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

internal suspend fun saveSpkSnackbar(
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    noSpk: String,
    editItem: MutableState<ProductionOrderEntity?>,
) {
    val msg = if (editItem.value != null) "${labels.spk} diupdate" else "${labels.spk}: $noSpk"
    snackbarHostState.showSnackbar(msg)
}
