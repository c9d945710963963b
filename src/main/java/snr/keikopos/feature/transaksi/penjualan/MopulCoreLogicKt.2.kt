package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.hardware.PoleFormat
import snr.keikopos.shared.repository.AppErrorLog

// Polls a prepaid IAK transaction in the background and updates the sale
// state with the final result.
private fun PenjualanViewModel.cekCepatIakPrabayar(refId: String) {
    scope.launch {
        // Komentar Bilingual — Cek ulang IAK cepat: 10 percobaan x 1 detik (≈10 detik total).
        // ID: Cek ulang IAK cepat: 10 percobaan; jika masih PENDING setelah 10 detik, hentikan (bukti menyusul via callback).
        // EN: Fast IAK re-check: 10 attempts x 1 second (~10 seconds total).
        val maxAttempts = 10
        val delayMs = 1_000L

        repeat(maxAttempts) { attemptIndex ->
            val attempt = attemptIndex + 1
            // The wait comes before each check, so the first inquiry runs one second after launch
            // and the last after about ten.
            delay(delayMs)

            try {
                val existing = repositorySwitcher
                    .getLocalMopulPrepaidRepository()
                    .getHistory()
                    .firstOrNull { it.refId == refId }

                // A non-blank SN in local history means the result is already recorded, so polling
                // ends without notifying the user again.
                if (existing?.sn?.isNotBlank() == true) {
                    // Komentar Bilingual — Sudah final (callback lebih dulu masuk) → stop diam-diam.
                    // ID: Sudah final (callback lebih dulu masuk) → stop diam-diam.
                    // EN: Already final (callback arrived first) → stop silently.
                    return@launch
                }

                val response = mopulPrepaidRepository.inquiry(
                    iakPhone = sessionManager.getIakPhone() ?: "",
                    iakApiKey = sessionManager.getIakApiKey() ?: "",
                    refId = refId,
                )

                val message = response.message ?: response.iakData?.message ?: ""
                val rc = response.rc ?: response.iakData?.rc
                val status = response.status ?: response.iakData?.status
                val sn = response.sn ?: response.iakData?.sn
                // A response counts as final on rc "00", status "1" or status "success" (any
                // case); rc and status fall back to iakData when the top level lacks them.
                val isFinal = rc == "00" || status?.uppercase() == "1" || status.equals("success", ignoreCase = true)
                // Any rc other than "00" or "39" is a failure; a null rc or "39" with no final
                // status is treated as still pending.
                val isFailed = rc != null && rc != "00" && rc != "39"

                if (!isFinal && !isFailed) {
                    // Pending: skip to the next attempt without touching local history or state.
                    return@repeat
                }

                // Only an entry already in local history is updated; with no match, updated is
                // null and nothing is saved or printed, but the message and notification still
                // run.
                val updated = existing?.copy(
                    status = status ?: if (isFinal) "SUCCESS" else "FAILED",
                    message = message,
                    sn = sn ?: existing.sn,
                    trId = response.tr_id ?: response.iakData?.tr_id,
                )
                if (updated != null) {
                    repositorySwitcher.getLocalMopulPrepaidRepository().saveTransaction(updated)
                    val exists = state.prepaidList.any { it.refId == refId }
                    if (exists) {
                        state = state.copy(
                            prepaidList = state.prepaidList.map { if (it.refId == refId) updated else it },
                        )
                    }
                }

                if (isFinal) {
                    val userMessage = message.ifBlank { "BERHASIL" }
                    state = state.copy(
                        iakResultMessage = userMessage,
                    )
                    updated?.let {
                        receiptService.printPlnPrepaidReceipt(it)
                        // Komentar Bilingual — tampilkan SN di tiang (pole display). Aman: try/catch.
                        // EN: Show the SN on the pole display; errors are ignored.
                        try {
                            val snTampil = sn ?: it.sn
                            if (!snTampil.isNullOrBlank()) {
                                PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $snTampil"))
                            }
                        } catch (_: Exception) {}
                    }
                    bersihkanFormPpob(this@cekCepatIakPrabayar, updated?.tujuan ?: existing?.tujuan)
                    notify(this@cekCepatIakPrabayar, message.ifBlank { "Transaksi Berhasil" }, ToastLevel.Success)
                } else {
                    val userMessage = message.ifBlank { "GAGAL" }
                    state = state.copy(
                        iakResultMessage = userMessage,
                    )
                    buangPrepaidDariKeranjang(this@cekCepatIakPrabayar, updated ?: existing)
                    notify(this@cekCepatIakPrabayar, message.ifBlank { "Transaksi Gagal" }, ToastLevel.Danger)
                }

                // Clear the busy marker only when this refId is still the active one, so a newer
                // transaction keeps its busy state.
                if (state.mopulRefId == refId) {
                    state = state.copy(
                        mopulBusyRefId = "",
                    )
                }
                return@launch
            } catch (error: Exception) {
                val detail = "cek cepat IAK gagal (refId=$refId): ${error.message}"
                println(detail)
                AppErrorLog.lapor("UI", "cekCepatIakPrabayar", detail, error::class.simpleName)
            }
        }

        // Reached only when every attempt stayed pending or errored; the final result is left to
        // the callback.
        println("cek cepat IAK habis $maxAttempts detik tanpa hasil final (refId=$refId) — bukti menyusul via callback")
    }
}
