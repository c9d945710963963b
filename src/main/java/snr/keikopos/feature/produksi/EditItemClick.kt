/*
 * Click handler that puts one production order into the edit slot and then shows the form for it.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

internal class EditItemClick(
    private val item: ProductionOrderEntity,
    private val editItem: MutableState<ProductionOrderEntity?>,
    private val showForm: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        this.editItem.value = this.item
        this.showForm.value = true
    }
}
