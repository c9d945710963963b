package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.util.DateTimeUtils

class ReturBeliViewModel {
    private val scope = CoroutineScope(Dispatchers.Default)

    fun saveTransaction() {
        // An empty cart returns before the loading flag is set, so no spinner is left running with
        // nothing to save.
        if (state.cartItems.isEmpty()) return

        // Aktifkan loading saat klik Simpan
        state = state.copy(isLoading = true)

        // The timestamp is read once, so the header and the save call share the same value.
        val tanggalSekarang = DateTimeUtils.getCurrentDateTimeString()
        val noTrxBaru = state.returHead.noTrx

        // PERHITUNGAN TUNAI
        val totalNonTunai = state.returHead.nonTunai ?: 0.0
        val totalTunai = state.grandTotal - totalNonTunai

        val headToSave = state.returHead.copy(
            tgl = tanggalSekarang,
            subTotal = state.totalBayar,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppn = state.ppnAmount,
            grandTotal = state.totalBayar,
            hpp = state.totalBayar - totalNonTunai,
            nonTunai = totalNonTunai,
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG,
            tipePpn = state.inputTipePpn,
            noTrxPotong = if (state.metodeBayar == "potong_nota") state.fakturPotong?.noTrx else null,
        )

        // Every detail line is stamped with the header's noTrx, read before the coroutine starts.
        val detailsToSave = state.cartItems.map { item ->
            item.copy(noTrx = noTrxBaru)
        }

        scope.launch {
            performSaveTransaction(headToSave, detailsToSave, tanggalSekarang, noTrxBaru)
        }
    }

    fun deleteHistory(item: ReturBeliHeadModel) {
        // Loading is switched on only inside the authorization callback, so a refused check leaves
        // the state untouched.
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch { deleteHistoryEntry(item) }
        }
    }

    fun undeleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)

            scope.launch { undeleteHistoryEntry(item) }
        }
    }

    fun onHistoryExpand(noTrx: String) {
        // Tapping the expanded row again collapses it. Tapping another row replaces it, so at most
        // one row is open.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }

        state = state.copy(expandedNoTrx = noTrx)

        // Details are cached per noTrx and kept after collapsing, so re-expanding does not reload.
        // A failed load stores nothing, so the next expand tries again.
        if (!state.expandedDetails.containsKey(noTrx)) {
            scope.launch {
                try {
                    val repo = getLocalReturBeliRepository()
                    val details = repo.getDetails(noTrx)

                    state = state.copy(
                        expandedDetails = state.expandedDetails + (noTrx to (details ?: emptyList())),
                    )

                    // Jika data trx kosong, beri tahu user lewat toast.
                    if (details.isNullOrEmpty()) {
                        state = state.copy(
                            message = "Nota $noTrx tidak punya item",
                            toastLevel = ToastLevel.Warning,
                        )
                    }
                } catch (e: Exception) {
                    println("Error loading details: ${e.message}")
                    state = state.copy(
                        message = "Gagal memuat detail nota $noTrx: ${e.message}",
                        toastLevel = ToastLevel.Danger,
                    )
                }
            }
        }
    }

    fun consumeToast() {
        state = state.copy(message = null)
    }

    fun resetFocus() {
        state = state.copy(focusTarget = ReturBeliState.FocusTarget.None)
    }

    fun updateFocusTarget(target: ReturBeliState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun toggleSupplierInfo() {
        state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded)
    }

    // --- FITUR FIND ITEM LOGIC ---
    fun openFindBarang() {
        state = state.copy(showFindBarangDialog = true)
    }

    fun closeFindBarang() {
        state = state.copy(showFindBarangDialog = false)
    }

    fun onBankChange(bank: String) {
        state = state.copy(
            returHead = state.returHead.copy(bankPelanggan = bank.substringBefore(" - ").trim()),
        )
    }
}
