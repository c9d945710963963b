/*
 * Deletes a retur beli transaction by its noTrx through the repository and reports the result as a
 * toast. History is reloaded only after a successful delete, and any exception becomes an error
 * toast.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel

// ─── Delete History Transaction ──────────────────────────────────────────────

internal suspend fun ReturBeliViewModel.deleteHistoryTransaction(item: ReturBeliHeadModel) {
    try {
        val success = returBeliRepository.deleteTransaction(item.noTrx);
        if (!success) {
            state = state.copy(toastMessage = "Gagal menghapus transaksi", toastLevel = ToastLevel.Danger);
        } else {
            state = state.copy(toastMessage = "Transaksi berhasil dihapus", toastLevel = ToastLevel.Success);
            loadHistory();
        }
    } catch (e: java.lang.Exception) {
        state = state.copy(toastMessage = "Error: " + e.message, toastLevel = ToastLevel.Danger);
    } finally {
        // Runs on every path, including failure, so the loading flag is always cleared.
        state = state.copy(isLoading = false);
    }
}
