package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import kotlin.math.max

suspend fun PembelianViewModel.deleteHistory(item: BeliHeadModel) {
    try {
        try {
            // 1. Soft-delete the available units linked to this transaction
            try {
                // Rows are soft-deleted with a row version never below the current time and always
                // above the old one, and marked unsynced so the change is pushed.
                val db = DatabaseHelper.database
                val unitDao = db.barangUnitDao()
                val nowTs = System.currentTimeMillis()

                // A null transaction number becomes an empty string lookup rather than a crash.
                val unitsByTrx = unitDao.selectByNoTrxBeli(item.noTrx ?: "")
                // Units in any other status are left untouched, so sold or moved stock survives
                // the delete.
                unitsByTrx.filter { it.status == "TERSEDIA" }.forEach { u ->
                    unitDao.upsert(
                        u.copy(
                            isDeleted = 1,
                            rowVersion = max(nowTs, u.rowVersion + 1),
                            syncStatus = 0
                        )
                    )
                }

                // Units recorded only by delivery order are removed when no other purchase uses that DO
                if (!item.noDo.isNullOrBlank()) {
                    val doCount = DatabaseHelper.database.beliDao().countByNoDo(item.noDo!!)
                    // Count includes this purchase itself, so 1 or less means no other purchase
                    // shares the DO and its units may go.
                    if (doCount <= 1) {
                        val unitsByDo = unitDao.selectByNoDo(item.noDo!!)
                        // Only units with no purchase number are taken here; units tied to a
                        // transaction were handled by number above.
                        unitsByDo.filter { it.noTrxBeli == null && it.status == "TERSEDIA" }.forEach { u ->
                            unitDao.upsert(
                                u.copy(
                                    isDeleted = 1,
                                    rowVersion = max(nowTs, u.rowVersion + 1),
                                    syncStatus = 0
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Unit cleanup failure is logged and swallowed, so the transaction is still
                // deleted afterwards.
                val msg = "[deleteHistory] Failed to soft-delete units: ${e.message}"
                println(msg)
                snr.keikopos.shared.repository.AppErrorLog.lapor(
                    context = "UI",
                    operasi = "deleteHistory",
                    pesan = "[deleteHistory] Failed to soft-delete units: ${e.message}",
                    tipe = e::class.simpleName
                )
            }

            // 2. Delete the transaction from the database
            beliRepository.deleteTransaction(item.noTrx ?: "")

            // 3. Update UI state and reload the history
            state = state.copy(
                historyDetails = state.historyDetails - item.id,
                toastMessage = "Transaksi berhasil dihapus",
                toastLevel = ToastLevel.Success
            )

            loadHistory()
        } catch (e: Exception) {
            val msg = "Exception saat menghapus transaksi pembelian: ${e.message}, NoTrx=${item.noTrx}"
            println(msg)
            state = state.copy(toastMessage = "Gagal menghapus: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    } finally {
        // Clears loading on every path, including failures.
        state = state.copy(isLoading = false)
    }
}
