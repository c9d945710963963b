/*
 * Restores a deleted sales return by its noTrx and reports the result through state.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel

internal suspend fun ReturJualViewModel.undeleteHistoryBody(item: ReturJualHeadModel) {
        try {
            val success = returJualRepository.undeleteTransaction(item.noTrx)

            // The history is reloaded only when the repository reports success. A false result
            // shows a Danger message and leaves the list as it is.
            if (success) {
                state = state.copy(messageText = "Transaksi berhasil dipulihkan", messageLevel = ToastLevel.Success)
                loadHistory()
            } else {
                state = state.copy(messageText = "Gagal memulihkan transaksi", messageLevel = ToastLevel.Danger)
            }
        } catch (e: Exception) {
            state = state.copy(messageText = "Error: ${e.message}", messageLevel = ToastLevel.Danger)
        } finally {
            // The confirmation flag is cleared on every path.
            state = state.copy(confirmSave = false)
        }
}
