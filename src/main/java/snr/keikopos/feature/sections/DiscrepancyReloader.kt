/*
 * Saves manually entered variant stock, syncs the item's stock through syncStockFromVariants, then
 * reloads the discrepancy list. On success it closes both dialogs and clears the selection. If the
 * save or sync throws, it returns early, so the UI state is left as it was.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity

private suspend fun reloadDiscrepancies(
    item: StockVarianDiscrepancy,
    manualDistVarianList: MutableState<List<BarangVarianEntity>>,
    manualValues: MutableState<Map<String, String>>,
    stockDiscrepancyItems: MutableState<List<StockVarianDiscrepancy>>,
    showManualDistDialog: MutableState<Boolean>,
    showDiscrepancyDialog: MutableState<Boolean>,
    selectedDiscrepancy: MutableState<StockVarianDiscrepancy?>,
) {
    try {
        val varianDao = DatabaseHelper.database.barangVarianDao()
        // One timestamp is shared by every variant updated in this pass.
        val now = Clock.System.now().toEpochMilliseconds()
        manualDistVarianList.value.forEach { v ->
            val newStok = manualValues.value[v.id]?.toDoubleOrNull() ?: 0.0
            // Variants whose parsed value equals the stored stok are skipped and keep their old
            // timestamp.
            if (newStok != v.stok) varianDao.updateStok(v.id, newStok, now)
        }
        syncStockFromVariants(item.kode, DatabaseHelper.database.stockDao())
    } catch (_: Exception) {
        // An early return leaves both dialogs open and the selection set.
        return
    }
    val discrepancies = try {
        DatabaseHelper.sumberDataStok.stockVarianDiscrepancy()
    } catch (_: Exception) { emptyList() }
    try {
        stockDiscrepancyItems.value = discrepancies
        showManualDistDialog.value = false
        showDiscrepancyDialog.value = false
        selectedDiscrepancy.value = null
    } catch (_: Exception) { }
}
