/*
 * Re-checks one prepaid transaction, identified by refId, against the provider inquiry call inside
 * coroutines on the view model's scope. Each round reads the local history, calls inquiry, merges
 * top-level and nested iakData fields, and classifies the answer. A final answer saves the record,
 * swaps it into state.prepaidList, and then either prints, shows on the pole display and clears
 * the form, or removes the item from the cart, before notifying. pollStatusPrabayar keys its job
 * in mopulStatusJobs to block duplicates, while cekCepatIakPrabayar has no such guard.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.hardware.PoleFormat
import snr.keikopos.shared.repository.AppErrorLog

// Starts a background job that polls the provider status of one prepaid transaction
// and updates the local record and the screen state.
internal fun PenjualanViewModel.pollStatusPrabayar(refId: String) {
    // A blank refId starts nothing and registers no job.
    if (refId.isBlank()) return
    // Only one poll runs per refId; the finally block removes the entry, so a later call can poll
    // again.
    if (mopulStatusJobs.containsKey(refId)) return
    mopulStatusJobs[refId] = scope.launch {
        try {
            // Polling bergantian 5 dtk / 10 dtk, maksimal 8 putaran (~1 menit).
            // Jika masih PENDING saat habis, pengguna diberi tahu.
            var putaran = 0
            val batasPutaran = 8

            // Cancellation also ends the loop; a cancel during delay throws, and finally still
            // clears the job entry.
            while (currentCoroutineContext().isActive && putaran < batasPutaran) {
                // Even rounds wait 5 s and odd rounds wait 10 s, so 4×5 + 4×10 = 60 s pass before
                // the eighth check, and the first check comes after 5 s.
                val jedaDetik = if (putaran % 2 == 0) 5L else 10L
                delay(jedaDetik * 1000L)
                putaran++

                val lokal = try {
                    // A failed history read gives null, so polling goes on but nothing can be
                    // saved, because copy on null yields null.
                    repositorySwitcher.localMopulPrepaidRepository.getHistory()
                        .find { it.refId == refId }
                } catch (e: Exception) {
                    null
                }

                // Sudah final → hentikan polling tanpa memanggil API.
                val statusLokal = lokal?.status?.uppercase().orEmpty()
                // This is a substring test on the uppercased status, so any status containing
                // SUCCESS or FAILED ends the job.
                if ("SUCCESS" in statusLokal || "FAILED" in statusLokal) return@launch

                val response = try {
                    mopulPrepaidRepository.inquiry(
                        iakPhone = sessionManager.getIakPhone() ?: "",
                        iakApiKey = sessionManager.getIakApiKey() ?: "",
                        refId = refId
                    )
                } catch (e: Exception) {
                    // A failed inquiry still uses up its round.
                    println("polling check-status PPOB gagal (refId=$refId): ${e.message}")
                    continue
                }
                // Top-level fields win, and iakData is only the fallback for each of the four
                // values.
                val respMsg = response.message ?: response.iakData?.message ?: ""
                val rcVal = response.rc ?: response.iakData?.rc
                val statusVal = response.status ?: response.iakData?.status
                val sn = response.sn ?: response.iakData?.sn

                // Success means rc "00", or a status of "success" in any case, or "1".
                val sukses = rcVal == "00" ||
                    statusVal.equals("success", true) || statusVal == "1"
                // Failure needs a non-null rc other than "00" and "39" and a status that is not
                // pending; for example, rc "14" with a null status fails, while rc "39" or a null
                // rc keeps polling.
                val gagal = rcVal != null && rcVal != "00" && rcVal != "39" &&
                    !statusVal.equals("pending", true)

                if (sukses || gagal) {
                    // The provider's status text is kept when present; otherwise SUCCESS or FAILED
                    // is filled in from the classification.
                    val updated = lokal?.copy(
                        status = statusVal ?: if (sukses) "SUCCESS" else "FAILED",
                        message = respMsg,
                        sn = sn ?: lokal.sn,
                        tr_id = response.tr_id ?: response.iakData?.tr_id
                    )
                    if (updated != null) {
                        repositorySwitcher.localMopulPrepaidRepository.saveTransaction(updated)
                        // The record is only replaced in the list, never added to it.
                        if (state.prepaidList.any { it.refId == refId }) {
                            state = state.copy(
                                prepaidList = state.prepaidList.map { if (it.refId == refId) updated else it }
                            )
                        }
                    }

                    if (!sukses) {
                        state = state.copy(mopulStatusMessage = respMsg.ifBlank { "GAGAL" })
                        // The argument can be null when no local record was found.
                        buangPrepaidDariKeranjang(updated ?: lokal)
                        notify(pesanGalatRespons(rcVal, statusVal, respMsg), ToastLevel.Danger)
                    } else {
                        state = state.copy(mopulStatusMessage = respMsg.ifBlank { "BERHASIL" })
                        if (updated != null) {
                            val snTampil = sn ?: updated.sn
                            // A receipt prints only when an SN is known and the product code
                            // contains "pln", ignoring case.
                            if (!snTampil.isNullOrBlank() && updated.code?.contains("pln", true) == true) {
                                receiptService.printPlnPrepaidReceipt(updated)
                            }
                            try {
                                if (!snTampil.isNullOrBlank()) {
                                    PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $snTampil"))
                                }
                            } catch (e: Exception) {
                                // Tampilan pole display bersifat opsional.
                            }
                        }
                        bersihkanFormPpob(updated?.tujuan ?: lokal?.tujuan)
                        notify(respMsg.ifBlank { "Transaksi Berhasil" }, ToastLevel.Success)
                    }

                    // The check keeps a newer transaction's refId on screen from being cleared by
                    // this older job.
                    if (state.mopulRefId == refId) {
                        state = state.copy(mopulRefId = "")
                    }
                    return@launch
                }
                // Masih pending → lanjut putaran berikutnya.
            }

            // This is reached only after all eight rounds end without a final answer.
            println("polling check-status habis ~60 dtk tanpa hasil final (refId=$refId) — status PENDING")
            // The warning shows only if the screen still tracks this refId.
            if (state.mopulRefId == refId) {
                notify("Transaksi masih diproses penyedia — tekan Cek Status untuk menanyakan lagi", ToastLevel.Warning)
            }
        } finally {
            mopulStatusJobs.remove(refId)
        }
    }
}

// Polls a prepaid IAK transaction in the background and updates the sale
// state with the final result.
internal fun PenjualanViewModel.cekCepatIakPrabayar(refId: String) {
    // Nothing stops repeated calls for the same refId from running side by side.
    scope.launch {
        // Komentar Bilingual — Cek ulang IAK cepat: 10 percobaan x 1 detik (≈10 detik total).
        // ID: Cek ulang IAK cepat: 10 percobaan; jika masih PENDING setelah 10 detik, hentikan (bukti menyusul via callback).
        // EN: Fast IAK re-check: 10 attempts x 1 second (~10 seconds total).
        val maxAttempts = 10
        val delayMs = 1_000L

        // There are ten attempts, and each one waits one second before checking.
        repeat(maxAttempts) { attemptIndex ->
            val attempt = attemptIndex + 1
            delay(delayMs)

            try {
                val existing = repositorySwitcher
                    .getLocalMopulPrepaidRepository()
                    .getHistory()
                    .firstOrNull { it.refId == refId }

                // A non-blank SN counts as final here; the status is not checked.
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
                // Success takes precedence, so rc "14" with status "success" still goes to the
                // success branch.
                val isFinal = rc == "00" || status?.uppercase() == "1" || status.equals("success", ignoreCase = true)
                // Unlike the slower poll, a pending status does not block failure here.
                val isFailed = rc != null && rc != "00" && rc != "39"

                if (!isFinal && !isFailed) {
                    // Neither final nor failed moves on to the next attempt.
                    return@repeat
                }

                val updated = existing?.copy(
                    status = status ?: if (isFinal) "SUCCESS" else "FAILED",
                    message = message,
                    sn = sn ?: existing.sn,
                    trId = response.tr_id ?: response.iakData?.tr_id,
                )
                // With no local record, nothing is saved or swapped, but the result messages below
                // still run.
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
                        if (!(sn ?: it.sn).isNullOrBlank() && it.code?.contains("pln", true) == true) {
                            receiptService.printPlnPrepaidReceipt(it)
                        }
                        // Komentar Bilingual — tampilkan SN di tiang (pole display). Aman: try/catch.
                        // EN: Show the SN on the pole display; errors are ignored.
                        try {
                            val snTampil = sn ?: it.sn
                            if (!snTampil.isNullOrBlank()) {
                                PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $snTampil"))
                            }
                        } catch (_: Exception) {}
                    }
                    // The view model is passed explicitly to these helpers.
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

                // mopulBusyRefId is cleared only while mopulRefId still equals this refId.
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

        // This runs only when all ten attempts end without a final result.
        println("cek cepat IAK habis $maxAttempts detik tanpa hasil final (refId=$refId) — bukti menyusul via callback")
    }
}
