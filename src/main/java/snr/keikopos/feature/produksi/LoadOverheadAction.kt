/*
 * Zero-argument callback that launches a coroutine on the given scope to fetch overhead entries
 * for the order's noSpk. It maps each entry for display, records the order being edited, toggles
 * the overhead panel and closes the bahan panel.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.laporan.SumberDataProduksi

private class LoadOverheadAction(
    private val scope: CoroutineScope,
    private val item: ProductionOrderEntity,
    private val sumberProduksi: SumberDataProduksi?,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showAddOverhead: MutableState<Boolean>,
    private val showAddBahan: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // sumberProduksi may be null here and is passed to overheadSpk unchanged.
            val overheadData = overheadSpk(sumberProduksi, item.noSpk)
            overheadItems.value = overheadData.map {
                OverheadItem(
                    id = it.id,
                    nama = it.nama,
                    biaya = formatThousandSeparator(it.biaya),
                    kodeAkun = it.kodeAkunBayar
                )
            }
            editOverheadItem.value = item
            // This toggles rather than sets, so a second call hides the panel again; the bahan
            // panel is closed either way.
            showAddOverhead.value = !showAddOverhead.value
            showAddBahan.value = false
        }
    }
}
