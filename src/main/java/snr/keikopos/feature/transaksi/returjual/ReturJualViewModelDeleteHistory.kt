/*
 * Deletes a sales-return transaction by its number and reports the result through the toast fields
 * of the view state.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel

internal suspend fun ReturJualViewModel.deleteHistoryBody(item: ReturJualHeadModel) {
    // Any exception becomes a danger toast with its message. This function only clears isLoading
    // and never sets it.
    try {
        val ok = returJualRepository.deleteTransaction(item.noTrx)
        // History reloads only after a successful delete.
        if (ok) { state = state.copy(toastMsg = "Transaksi berhasil dihapus", toastLevel = ToastLevel.Success); loadHistory() }
        else { state = state.copy(toastMsg = "Gagal menghapus transaksi", toastLevel = ToastLevel.Danger) }
    } catch (e: Exception) { state = state.copy(toastMsg = "Error: ${e.message}", toastLevel = ToastLevel.Danger) }
    finally { state = state.copy(isLoading = false) }
}
