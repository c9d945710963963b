/*
 * Loads the item's variants into the manual distribution state and opens its dialog, but only when
 * at least one variant exists.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.formatInputNumber

private suspend fun loadManualDist(
    item: StockVarianDiscrepancy,
    manualDistVarianList: MutableState<List<BarangVarianEntity>>,
    manualDistValues: MutableState<Map<String, String>>,
    showManualDistDialog: MutableState<Boolean>,
) {
    val varianList = try {
        DatabaseHelper.sumberDataStok.varianBarang(item.kode)
    } catch (_: Exception) { emptyList() }
    // An empty result, including a failed query, leaves the dialog closed and the earlier state
    // unchanged.
    if (varianList.isNotEmpty()) {
        manualDistVarianList.value = varianList
        // Keys are variant ids, the same ids reloadDiscrepancies uses to look up edited values.
        manualDistValues.value = varianList.associate { it.id to formatInputNumber(it.stok) }
        showManualDistDialog.value = true
    }
}
