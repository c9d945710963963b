/*
 * Click handler that opens or closes an order's overhead section and loads its overhead detail
 * rows in the background the first time it opens with an empty list.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

/**
 * Toggle [overheadExpandedDelegate] dan, jika baru dibuka dan daftar detail overhead
 * masih kosong, launch [loadOverheadDisplay] ke [scope].
 *
 * Kelas biasa dengan delegasi snapshot-state.
 */
internal class OverheadToggleAction(
    private val scope: CoroutineScope,
    private val overheadExpandedDelegate: MutableState<Boolean>,
    private val overheadDisplayItemsDelegate: MutableState<List<OverheadItem>>,
    private val item: ProductionOrderEntity,
    private val sumberProduksi: SumberDataProduksi,
) : () -> Unit {
    override fun invoke() {
        setOverheadExpanded(overheadExpandedDelegate, !getOverheadExpanded(overheadExpandedDelegate))
        // Reads the flag after the flip, so loading happens only on opening, and an already filled
        // list is reused.
        if (getOverheadExpanded(overheadExpandedDelegate) && getOverheadDisplayItems(overheadDisplayItemsDelegate).isEmpty()) {
            // The load runs in the given scope, so invoke returns at once and the list fills when
            // loadOverheadDisplay finishes.
            scope.launch { loadOverheadDisplay(item, sumberProduksi, overheadDisplayItemsDelegate) }
        }
    }
}
