/*
 * Zero-argument callback that records which production order the user chose to cancel, then opens
 * the cancel dialog through shared Compose state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

private class CancelItemAction(
    private val item: ProductionOrderEntity,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cancelItem.value = item
        showCancelDialog.value = true
    }
}
