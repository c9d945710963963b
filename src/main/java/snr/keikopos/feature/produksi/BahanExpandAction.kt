/*
 * Toggles the material panel of one production order when invoked as a click handler. When the
 * panel opens it fetches that order's materials in a coroutine on the given scope.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

internal class BahanExpandAction(
    private val scope: CoroutineScope,
    private val bahanExpanded: MutableState<Boolean>,
    private val bahanItems: MutableState<List<ProductionMaterialUseEntity>>,
    private val item: ProductionOrderEntity,
    private val sumberProduksi: SumberDataProduksi
) : () -> Unit {
    override fun invoke() {
        setBahanExpanded(bahanExpanded, !getBahanExpanded(bahanExpanded))
        // This loads only when the panel has just opened and the list is still empty, so a filled
        // list is reused. A failed load leaves the list empty, so the next open tries again.
        if (getBahanExpanded(bahanExpanded) && getBahanItems(bahanItems).isEmpty()) {
            scope.launch {
                loadBahanItems(item, sumberProduksi, bahanItems)
            }
        }
    }
}
