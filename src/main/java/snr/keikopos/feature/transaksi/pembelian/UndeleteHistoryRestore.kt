/*
 * Restores a soft-deleted transaction in a coroutine: its deleted BarangUnit rows are revived and
 * flagged unsynced, then the repository undeletes the transaction, the state shows success and the
 * history reloads. A unit failure is only logged, a later failure shows a danger message, and
 * isLoading is cleared either way.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel

fun PembelianViewModel.undeleteHistoryRestore(item: snr.keikopos.models.BeliHeadModel) {
    viewModelScope.launch {
        try {
            // Recover BarangUnit tombstones belonging to this transaction
            try {
                val unitDao = snr.keikopos.db.DatabaseHelper.getDatabase().barangUnitDao()
                val now = System.currentTimeMillis()
                // Only tombstoned rows (isDeleted == 1) are revived; a null noTrx is looked up as
                // an empty string.
                val beliUnits = unitDao.selectByNoTrxBeliIncludeDeleted(item.noTrx ?: "").filter { it.isDeleted == 1 }
                for (unit in beliUnits) {
                    // rowVersion always increases: rowVersion 1500 with now 1000 gives 1501,
                    // otherwise now wins; isSynced 0 queues the row for upload.
                    val updated = unit.copy(
                        isDeleted = 0,
                        isSynced = 0,
                        rowVersion = maxOf(now, unit.rowVersion + 1)
                    )
                    unitDao.upsert(updated)
                }
            } catch (unitEx: Exception) {
                println("[undeleteHistory] Failed to restore units: ${unitEx.message}")
                snr.keikopos.shared.repository.AppErrorLog.lapor(
                    screen = "UI",
                    action = "undeleteHistory",
                    message = "[undeleteHistory] Failed to restore units: ${unitEx.message}",
                    errorCode = unitEx::class.simpleName
                )
            }

            beliRepository.undeleteTransaction(item.noTrx ?: "")
            // Dropping the cached details for item.id keeps stale detail data from showing after
            // the reload.
            state = state.copy(
                infoMessage = "Transaksi berhasil dipulihkan",
                infoMessageLevel = ToastLevel.Success,
                historyDetails = state.historyDetails - item.id
            )
            loadHistory()
        } catch (e: Exception) {
            state = state.copy(infoMessage = "Gagal memulihkan: ${e.message}", infoMessageLevel = ToastLevel.Danger)
        } finally {
            // Always clear the loading flag
            state = state.copy(isLoading = false)
        }
    }
}
