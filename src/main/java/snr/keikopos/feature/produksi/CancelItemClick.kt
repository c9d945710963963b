/*
 * Click handler that marks one production order as the one to cancel and then opens the cancel
 * dialog, setting the item before the flag.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

internal class CancelItemClick(
    private val item: ProductionOrderEntity,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        this.cancelItem.value = this.item
        this.showCancelDialog.value = true
    }
}
