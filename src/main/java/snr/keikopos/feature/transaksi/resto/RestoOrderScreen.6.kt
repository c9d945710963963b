package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

// Loading and filtering order history and history details, plus the
// cart actions for sending to the kitchen, printing bills, and item notes.
private fun loadHistory(
    scope: CoroutineScope,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
    snackbarHostState: SnackbarHostState
) {
    scope.launch {
        val dateFilter = mapLabelToDateFilter(historyPeriodOf(historyPeriod))
        // Explicit dates are only passed for the "Custom" period
        val range = resolveDateRange(
            dateFilter,
            dari   = if (historyPeriodOf(historyPeriod) == "Custom") historyDariOf(historyDari) else null,
            sampai = if (historyPeriodOf(historyPeriod) == "Custom") historySampaiOf(historySampai) else null
        )
        // The resolved range is written back, so a preset period such as today shows the actual
        // dates it covered.
        setHistoryDari(historyDari, range.from)
        setHistorySampai(historySampai, range.to)
        RestoOrderAction.loadHistory(range.from, range.to)
            .onSuccess { result ->
                setHistoryItems(historyItems, if (historySearchQueryOf(historySearchQuery).isBlank()) result
                else result.filter { h ->
                    h.noTrx.contains(historySearchQueryOf(historySearchQuery), ignoreCase = true) ||
                            h.namaPelayan.contains(historySearchQueryOf(historySearchQuery), ignoreCase = true) ||
                            (h.noMeja ?: "").contains(historySearchQueryOf(historySearchQuery), ignoreCase = true)
                })
            }
            .onFailure { snackbarHostState.showSnackbar("Gagal load history: ${it.message}") }
    }
}

private fun loadHistoryDetail(
    scope: CoroutineScope,
    historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>,
    showHistoryDetail: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    noTrx: String
) {
    // The transaction number is set before loading, but the dialog opens only when the detail
    // loads successfully.
    setHistoryDetailNoTrx(historyDetailNoTrx, noTrx)
    scope.launch {
        RestoOrderAction.loadHistoryDetail(noTrx)
            .onSuccess { detail ->
                setHistoryDetailItems(historyDetailItems, detail)
                setShowHistoryDetail(showHistoryDetail, true)
            }
            .onFailure { snackbarHostState.showSnackbar("Gagal load detail: ${it.message}") }
    }
}

private fun namaPelayanChanged(namaPelayan: MutableState<String>, it: String) {
    setNamaPelayan(namaPelayan, it)
}

private fun sendKitchenOrder(
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    selectedMeja: MutableState<MejaEntity?>,
    tipeOrder: MutableState<String>,
    namaPelayan: MutableState<String>,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState
) {
    // Only items not yet sent to the kitchen
    val toOrder = currentCart(cartPerMeja, currentMejaId).filter { it.sentToKitchen != 1 }
    // With nothing new, nothing is printed or marked.
    if (toOrder.isNotEmpty()) {
        // Null when no table is selected.
        val nomorMeja = selectedMejaOf(selectedMeja)?.nomor
        printKitchenOrder(toOrder, nomorMeja, tipeOrderOf(tipeOrder), namaPelayanOf(namaPelayan))
        // Marking happens after printing, so an exception from printKitchenOrder leaves the items
        // unsent and they are retried next time.
        markAllOrdered(cartPerMeja, currentMejaId, scope, restoCartDao)
        scope.launch { snackbarHostState.showSnackbar("Pesanan dikirim ke dapur") }
    } else {
        scope.launch { snackbarHostState.showSnackbar("Tidak ada item baru untuk dipesan") }
    }
}

private fun printBillClicked(
    printedBillIds: MutableState<Set<String>>,
    tax: TaxResult,
    scope: CoroutineScope,
    currentMejaId: String,
    tipeOrder: MutableState<String>,
    pendingReprintId: MutableState<String?>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    pendingReprintItems: MutableState<List<CartItem>?>,
    pendingReprintTax: MutableState<TaxResult?>,
    sessionManager: SessionManager,
    receiptService: ReceiptService,
    customerNama: MutableState<String>,
    snackbarHostState: SnackbarHostState
) {
    val printId = currentPrintId(currentMejaId, tipeOrder)
    // A bill already printed for this id goes through the reprint confirmation
    if (printedBillIds.value.contains(printId)) {
        // Cart and tax are captured at click time, so a confirmed reprint uses these values even
        // if the cart changes meanwhile.
        setPendingReprintId(pendingReprintId, printId)
        setPendingReprintItems(pendingReprintItems, currentCart(cartPerMeja, currentMejaId))
        setPendingReprintTax(pendingReprintTax, tax)
    } else {
        printRestoBill(sessionManager, receiptService, customerNama,
            currentCart(cartPerMeja, currentMejaId), tax)
        // The id is recorded only after printRestoBill returns; if it throws, the next click
        // prints again without confirmation.
        printedBillIds.value = printedBillIds.value + printId
        scope.launch { snackbarHostState.showSnackbar("Bill dicetak") }
    }
}

private fun noteItemClicked(
    noteTarget: MutableState<CartItem?>,
    noteInput: MutableState<String>,
    item: CartItem
) {
    setNoteTarget(noteTarget, item)
    // Prefills the input with the item's existing note for editing.
    setNoteInput(noteInput, item.catatan)
}
