/*
 * Click handler that records one production order as the one to start and then opens the start
 * dialog.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

internal class StartItemClick(
    private val item: ProductionOrderEntity,
    private val startItem: MutableState<ProductionOrderEntity?>,
    private val showStartDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        this.startItem.value = this.item
        this.showStartDialog.value = true
    }
}
