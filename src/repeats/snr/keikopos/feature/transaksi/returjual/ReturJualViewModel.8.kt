/*
 * Drives the sales-return screen by holding a ReturJualState and replacing it with a changed copy
 * on each event. The public methods are the entry points. The longer ones set isSaving, launch a
 * coroutine on the main-dispatcher scope, run a private suspend action against
 * localReturJualRepository, and clear isSaving in a finally block whatever the outcome. Saving
 * writes the head and cart lines and then resets the form to a fresh transaction number. Deleting
 * and restoring history only change the head's flag and reread the history list. Toasts stay in
 * state until consumeToast clears them, and payment-method changes rewrite the cash and non-cash
 * split on the head.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.util.DateTimeUtils

class ReturJualViewModel(
    private val userSession: UserSession,
) {
    /**
     * Coroutines run on Dispatchers.Main, so state writes after each suspend call happen on the
     * main thread. SupervisorJob keeps one failed launch from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * The helper is built from the same session, and saveTransactionAction asks it whether the
     * user is in authoriser mode to choose the saved status.
     */
    private val aksesHelper = AksesHelper(userSession)

    /**
     * Every call asks ReturJualTransactionHandler.prepareNewTransaction for a number and keeps
     * only the first element of the pair it returns. The date and time come from the clock at call
     * time, so two calls can give different heads.
     */
    private fun getInitializingState(): ReturJualState {
        return ReturJualState(
            returHead = ReturJualHeadModel(
                noTrx = ReturJualTransactionHandler.prepareNewTransaction().first,
                tglTrx = DateTimeUtils.getCurrentDateString(),
                jamTrx = DateTimeUtils.getCurrentTimeString(),
                ppn = Helper.resolveDefaultSalesPpn(),
                kurs = 13000,
            ),
            isInitializing = true,
        )
    }

    /**
     * Runs inside the coroutine launched by saveTransaction, with a head whose totals were already
     * computed there. The order matters: the status and stamps are added, the local save runs, and
     * only then is the form cleared and the summary head kept for display.
     */
    private suspend fun saveTransactionAction(
        head: ReturJualHeadModel,
        viewModel: ReturJualViewModel,
        pendingItems: List<ReturJualModel>,
        trxTimestamp: String,
        originalNoTrx: String
    ) {
        // Records saved in authoriser mode are stored as APPROVED; all others wait as PENDING.
        val finalStatus = if (aksesHelper.isOtorisatorMode()) "APPROVED" else "PENDING"
        println("returjual-save-start noTrx=$originalNoTrx status=$finalStatus items=${pendingItems.size}")
        // Saved records always start unsynced with a fresh sync timestamp, and the saving user's
        // name falls back to an empty string when the session has none.
        val finalHead = head.copy(
            userApp = userSession.userData.strName ?: "",
            status = finalStatus,
            syncAt = DateTimeUtils.getCurrentUnixTimestamp(),
            isSynced = false
        )

        // The state is reset only after this call returns; if the local save throws, the cart and
        // head stay as they were.
        localReturJualRepository.saveTransaction(finalHead, pendingItems)
        println("returjual-save-local-success noTrx=$originalNoTrx")

        // The new head comes from getInitializingState, which asks the transaction handler for the
        // next number and takes the current date and time.
        state = state.copy(
            cartItems = emptyList(),
            returHead = getInitializingState().returHead,
            metodeBayar = snr.keikopos.global.GlobalConfig.normalizePaymentMethodKey(
                Helper.resolveDefaultPaymentMethod()
            ),
            noBG = "",
            tglBG = DateTimeUtils.getCurrentDateString(),
            jatuhTempoBG = DateTimeUtils.getCurrentDateString(),
            bankBG = "",
            fakturPotong = null,
            isCustomerInfoExpanded = false, // Auto-collapse after success
            isSaveSuccess = true,
            saveSummaryHead = finalHead.copy(strJenisHarga = Helper.normalizePriceType(finalHead.strJenisHarga)),
        )
    }

    /**
     * Returns early without touching storage or showing a toast when noTrx is null. The caller's
     * finally block still clears isSaving.
     */
    private suspend fun deleteHistoryAction(viewModel: ReturJualViewModel, item: ReturJualHeadModel) {
        val noTrx = item.noTrx ?: return
        // Deleting is soft: flag "0" marks the head as removed locally, and clearing isSynced
        // queues the change for the next sync.
        val updatedHead = item.copy(
            flag = "0", 
            isSynced = false, 
            syncAt = DateTimeUtils.getCurrentUnixTimestamp()
        )
        localReturJualRepository.updateHeadStatus(updatedHead)

        // After a delete, displayNextTrxNo is set and the return note number on the existing sales
        // payment is blanked.
        state = state.copy(
            displayNextTrxNo = true,
            existingSalesPayment = state.existingSalesPayment.copy(strNotaRetur = ""),
        )


        // The history list is reread from the repository so the changed flag shows without
        // patching the list in memory.
        state = state.copy(
            historyList = localReturJualRepository.getAllHeads(),
        )
        // The toast is written through the passed view model, which the shown caller passes as
        // this same instance, so it lands on the same state as the lines above.
        viewModel.state = viewModel.state.copy(
            toastMessage = "Data " + noTrx + " berhasil dihapus lokal",
            toastLevel = ToastLevel.Success
        )
    }

    /**
     * Mirrors deleteHistoryAction, including the early return on a null noTrx, but leaves
     * displayNextTrxNo and the sales payment untouched.
     */
    private suspend fun undeleteHistoryAction(viewModel: ReturJualViewModel, item: ReturJualHeadModel) {
        val noTrx = item.noTrx ?: return
        // Restoring sets flag back to "1" and, as with deleting, marks the head unsynced so the
        // change is sent again.
        val updatedHead = item.copy(
            flag = "1", 
            isSynced = false, 
            syncAt = DateTimeUtils.getCurrentUnixTimestamp()
        )
        localReturJualRepository.updateHeadStatus(updatedHead)
        state = state.copy(historyList = localReturJualRepository.getAllHeads())
        viewModel.state = viewModel.state.copy(
            toastMessage = "Data " + noTrx + " berhasil dipulihkan lokal",
            toastLevel = ToastLevel.Success
        )
    }

    /**
     * Builds the final head and lines synchronously from the current state, then hands them to
     * saveTransactionAction in a coroutine.
     */
    fun saveTransaction() {
        // An empty cart is ignored before isSaving is set, so no save starts and the busy state is
        // not entered.
        if (state.cartItems.isEmpty()) return


        state = state.copy(isSaving = true)

        // This date-time string replaces tglTrx on the head, so the saved head carries the moment
        // of saving rather than the date set when the form was opened.
        val now = DateTimeUtils.getCurrentDateTimeString()
        // The number is read before launching, so the lines and the log use the number the form
        // showed even if state changes while saving.
        val originalNoTrx = state.returHead.noTrx

        // Prepare head data
        val nonTunaiAmount = state.returHead.nonTunai?.toDouble() ?: 0.0
        val actualTunai = state.grandTotal - nonTunaiAmount
        // Totals come from values derived on the state (totalBayar, dpp, ppnRate, ppnAmount).
        // selectedInvoiceNo is filled only when the method is "potong_nota", taken from the chosen
        // invoice's number or left null if none is chosen.
        val hCurrent = state.returHead.copy(
            tglTrx = now,
            totalTrx = state.totalBayar,
            totalDPP = state.dpp,
            persenPPn = state.ppnRate,
            totalPPN = state.ppnAmount,
            totalTunai = state.totalBayar - nonTunaiAmount,
            nonTunai = nonTunaiAmount,
            totalBayar = state.totalBayar,

            metodeBayar = state.metodeBayar,
            noBg = state.noBG,
            tglBg = state.tglBG,
            jatuhTempoBg = state.jatuhTempoBG,
            bankBg = state.bankBG,

            selectedInvoiceNo = (if (state.metodeBayar == "potong_nota") state.fakturPotong?.noTrx else null)
        )

        // Every cart line is stamped with the head's number, so the repository receives lines that
        // match the head.
        val finalItems = state.cartItems.map { it.copy(noTrx = originalNoTrx) }

        // The finally block clears isSaving after success or after an exception from the
        // repository, but the exception itself is not caught here.
        scope.launch { try { saveTransactionAction(hCurrent, this@ReturJualViewModel, finalItems, now, originalNoTrx) } finally { state = state.copy(isSaving = false) } }
    }


    /**
     * The busy flag and the coroutine are set up only inside the block given to
     * checkAuthorization, so nothing changes unless that block runs.
     */
    fun deleteHistory(item: ReturJualHeadModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch { try { deleteHistoryAction(this@ReturJualViewModel, item) } finally { state = state.copy(isSaving = false) } }
        }
    }

    /**
     * Follows the same pattern as deleteHistory, with the busy flag and the coroutine started only
     * inside the block given to checkAuthorization.
     */
    fun undeleteHistory(item: ReturJualHeadModel) {
        checkAuthorization {

            state = state.copy(isSaving = true)
            scope.launch { try { undeleteHistoryAction(this@ReturJualViewModel, item) } finally { state = state.copy(isSaving = false) } }
        }
    }

    /**
     * Tapping the expanded number collapses it, and tapping another number switches to that one,
     * so only one note is expanded at a time.
     */
    fun onHistoryExpand(noTrx: String) {
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
        } else {
            state = state.copy(expandedNoTrx = noTrx)
            // Details already loaded for this number are reused; only the first expand reads the
            // repository.
            if (state.expandedDetails.containsKey(noTrx)) return

            scope.launch {
                try {
                    // A null result is stored as an empty list. Because the key then exists, a
                    // note without items is not read again on later expands.
                    val items = localReturJualRepository.getDetails(noTrx)
                    state = state.copy(
                        expandedDetails = state.expandedDetails + (noTrx to (items ?: emptyList()))
                    )
                    if (items.isNullOrEmpty()) {
                        state = state.copy(
                            toastMessage = "Nota $noTrx tidak punya item",
                            toastLevel = ToastLevel.Warning
                        )
                    }
                } catch (e: Exception) {
                    // On failure nothing is added to expandedDetails, so the next expand of that
                    // note tries the repository again.
                    println("Error loading details: ${e.message}")
                    state = state.copy(
                        toastMessage = "Gagal memuat detail nota $noTrx: ${e.message}",
                        toastLevel = ToastLevel.Danger
                    )
                }
            }
        }
    }

    /**
     * Only the message is cleared. toastLevel keeps its last value until the next toast sets it.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun resetFocus() {
        state = state.copy(focusTarget = ReturJualState.FocusTarget.None)
    }

    /**
     * Unlike resetFocus, this accepts null, so focusTarget can end up null rather than
     * FocusTarget.None.
     */
    fun updateFocusTarget(target: ReturJualState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun toggleCustomerInfo() {
        state = state.copy(isCustomerInfoExpanded = !state.isCustomerInfoExpanded)
    }

    fun openFindBarang() { state = state.copy(isFindBarangVisible = true) }
    fun closeFindBarang() { state = state.copy(isFindBarangVisible = false) }

    /**
     * Only the part before the first " - " is kept, then trimmed, so "K01 - Kas" stores "K01".
     * Text without " - " is stored whole after trimming.
     */
    fun onBankChange(bank: String) {
        state = state.copy(
            returHead = state.returHead.copy(bank = bank.substringBefore(" - ").trim())
        )
    }

    /**
     * The key is stored as given. The two copies run in order, so the head is rewritten after
     * metodeBayar is set, using the current totalBayar. With totalBayar 50000, "tunai" gives
     * totalTunai 50000 and nonTunai 0, "bg" and "non_tunai" give nonTunai 50000, and "kredit" and
     * "potong_nota" zero both. Every known key except "non_tunai" clears bank. An unknown key
     * leaves the head unchanged, and usePartialPayment is true only for "non_tunai".
     */
    fun onMetodeBayarChange(key: String) {
        val normalizedMetode = key
        state = state.copy(
            metodeBayar = normalizedMetode,
            usePartialPayment = normalizedMetode == "non_tunai",
        )
        state = state.copy(
            returHead = when (normalizedMetode) {
                "potong_nota" -> state.returHead.copy(totalTunai = 0.0, nonTunai = 0.0, bank = null)
                "kredit" -> state.returHead.copy(totalTunai = 0.0, nonTunai = 0.0, bank = null)
                "bg" -> state.returHead.copy(totalTunai = 0.0, nonTunai = state.totalBayar, bank = null)
                "tunai" -> state.returHead.copy(totalTunai = state.totalBayar, nonTunai = 0.0, bank = null)
                "non_tunai" -> state.returHead.copy(totalTunai = 0.0, nonTunai = state.totalBayar)
                else -> state.returHead
            },
        )

        // Unpaid invoices are requested only while the list is empty, so a later switch back to
        // "potong_nota" reuses the list already loaded.
        if (normalizedMetode == "potong_nota") {
            // Load unpaid invoices if none are loaded yet
            if (state.listFakturBelumLunas.isEmpty()) {
                muatFakturBelumLunas()
            }
        }
    }

}
