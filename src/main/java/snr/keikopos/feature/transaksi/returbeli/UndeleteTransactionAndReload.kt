/*
 * Restores a deleted transaction by noTrx through the repository, posts a toast message to state,
 * and reloads history only when the restore succeeds.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel

suspend fun ReturBeliViewModel.undeleteTransactionAndReload(item: ReturBeliHeadModel) {
    try {
        val ok = returBeliRepository.undeleteTransaction(item.noTrx)
        if (!ok) {
            state =
                state.copy(info = "Gagal memulihkan transaksi", infoLevel = ToastLevel.Danger)
            return
        }

        state = state.copy(info = "Transaksi berhasil dipulihkan", infoLevel = ToastLevel.Success)
        loadHistory()
    } catch (e: Exception) {
        state = state.copy(info = "Error: ${e.message}", infoLevel = ToastLevel.Danger)
    } finally {
        // Runs on every path, including the early return, so isLoading always ends false.
        state = state.copy(isLoading = false)
    }
}
