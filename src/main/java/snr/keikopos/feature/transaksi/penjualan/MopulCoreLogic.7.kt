package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.hardware.PoleFormat
import snr.keikopos.shared.network.IAKResponse

fun PenjualanViewModel.doMopulInquiry(refId: String) {
    scope.launch {
        try {
            state = state.copy(mopulStatusText = "CEK STATUS $refId...", isCekStatusLoading = true)
            // Missing IAK credentials are sent as empty strings rather than stopping the inquiry.
            val response: IAKResponse = mopulPrepaidRepository.inquiry(sessionManager.getIakPhone() ?: "", sessionManager.getIakApiKey() ?: "", refId)
            // Top-level response fields win; nested iakData is only the fallback for message, rc,
            // status, sn and tr_id.
            val msg: String = response.message ?: (response.iakData?.message ?: "")
            val rc: String? = response.rc ?: response.iakData?.rc
            val status: String? = response.status ?: response.iakData?.status
            state = state.copy(mopulStatusText = msg)
            // "00" and "39" are the only codes treated as non-failure; "00" is final success,
            // while "39" saves the returned status and shows an info toast without printing or
            // touching the cart.
            if (rc == "00" || rc == "39") {
                // This branch only updates transactions still in prepaidList; a refId found only
                // in history is saved on the failure path alone.
                val trx = state.prepaidList.find { it.refId == refId }
                if (trx != null) {
                    val finalTrx = trx.copy(
                        status = status,
                        keterangan = msg,
                        sn = response.sn ?: (response.iakData?.sn),
                        iakTrId = response.tr_id ?: (response.iakData?.tr_id)
                    )
                    repositorySwitcher.getLocalMopulPrepaidRepository().saveTransaction(finalTrx)
                    if (rc == "00") {
                        // Only PLN products are added to the cart and get a printed receipt, with
                        // the formatted result replacing the status text.
                        if (finalTrx.code?.contains("pln", ignoreCase = true) == true) {
                            state = state.copy(mopulStatusText = response.formattedResult)
                            tambahKeKeranjangSekali(this@doMopulInquiry, finalTrx)
                            receiptService.printPlnPrepaidReceipt(finalTrx)
                        } else {
                            state = state.copy(mopulStatusText = msg.ifBlank { "Berhasil" })
                        }
                        // Showing the serial number on the pole display is optional; failures are ignored
                        try {
                            val sn = response.sn ?: response.iakData?.sn ?: finalTrx.sn
                            if (!sn.isNullOrBlank()) {
                                PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $sn"))
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                notify(this@doMopulInquiry, "Status: ${msg.ifBlank { "Berhasil" }}", if (rc == "00") ToastLevel.Success else ToastLevel.Info)
                return@launch
            }
            // A transaction not in prepaidList is looked up in local history so its failure is
            // still recorded.
            val trx = state.prepaidList.find { it.refId == refId } ?: repositorySwitcher.getLocalMopulPrepaidRepository().getHistory().find { it.refId == refId }
            // A null status is stored as "FAILED".
            val updatedTrx = trx?.copy(status = status ?: "FAILED", keterangan = msg, iakTrId = response.tr_id ?: (response.iakData?.tr_id))
            if (updatedTrx != null) {
                repositorySwitcher.getLocalMopulPrepaidRepository().saveTransaction(updatedTrx)
                if (state.prepaidList.any { it.refId == refId }) {
                    state = state.copy(prepaidList = state.prepaidList.map { if (it.refId == refId) updatedTrx else it })
                }
                buangPrepaidDariKeranjang(this@doMopulInquiry, updatedTrx)
            }
            notify(this@doMopulInquiry, "Status: ${pesanGalatRespons(rc, status, msg)}", ToastLevel.Danger)
        } catch (e: Exception) {
            // isCekStatusLoading is reset only here; the success and failure paths leave it true.
            state = state.copy(isCekStatusLoading = false)
            notify(this@doMopulInquiry, pesanGalatTransaksiPpob(e), ToastLevel.Danger)
        }
    }
}
