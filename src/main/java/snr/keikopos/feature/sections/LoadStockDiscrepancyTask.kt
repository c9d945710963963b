/*
 * Syncs one item's stock from its variants, then reloads the variant discrepancy list and clears
 * the dialog state held in Compose MutableState objects. The sync runs before the reload, so the
 * new list reflects the synced stock.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.dao.syncStockFromVariants

/**
 * Menyinkronkan stok barang dari variannya, lalu memuat ulang daftar
 * selisih stok varian dan menutup dialog selisih.
 */
private class LoadStockDiscrepancyTask(
    private val item                  : StockVarianDiscrepancy,
    private val stockDiscrepancyItems : MutableState<List<StockVarianDiscrepancy>>,
    private val showDiscrepancyDialog : MutableState<Boolean>,
    private val selectedDiscrepancy   : MutableState<StockVarianDiscrepancy?>
) {

    suspend fun run() {

        // A sync failure is not caught here, so it propagates and none of the state below changes.
        syncStockFromVariants(item.kode, DatabaseHelper.database.stockDao())

        val discrepancies =
            try {
                DatabaseHelper.sumberDataStok.stockVarianDiscrepancy()
            } catch (_: Exception) {
                // A failed query yields an empty list, so the dialog still closes.
                emptyList()
            }

        stockDiscrepancyItems.value = discrepancies
        showDiscrepancyDialog.value = false // Tutup dialog
        selectedDiscrepancy.value = null
    }
}
