/*
 * A click handler that records which production order was picked for return and then raises the
 * flag that shows the retur dialog.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

class ReturItemAction(
    private val item: ProductionOrderEntity,
    private val returItem: MutableState<ProductionOrderEntity?>,
    private val showReturDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setReturItem(returItem, item)
        setShowReturDialog(showReturDialog, true)
    }
}
