/*
 * Zero-argument callback that records which production order the user chose to complete, then
 * opens the completion dialog through shared Compose state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

private class CompleteItemAction(
    private val item: ProductionOrderEntity,
    private val completeItem: MutableState<ProductionOrderEntity?>,
    private val showCompleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        completeItem.value = item
        showCompleteDialog.value = true
    }
}
