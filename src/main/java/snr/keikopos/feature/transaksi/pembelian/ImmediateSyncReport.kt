/*
 * Runs beliRepository.uploadUnsynced once; any exception is printed and reported to AppErrorLog
 * rather than rethrown, so the caller continues.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.shared.repository.AppErrorLog

internal suspend fun PembelianViewModel.reportImmediateSyncFailure() {
    try {
        beliRepository.uploadUnsynced()
    } catch (e: Exception) {
        println("Immediate sync failed: ${e.message}")
        AppErrorLog.lapor("UI", "saveTransaction", "Immediate sync failed: ${e.message}", e::class.simpleName)
    }
}
