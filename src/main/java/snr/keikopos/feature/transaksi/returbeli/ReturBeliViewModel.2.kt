package snr.keikopos.feature.transaksi.returbeli

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

class ReturBeliViewModel(
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope
) {

    private suspend fun loadSuppliers() {
        try {
            val list = supplierRepository.getSupplierFlow().first()
            state = state.copy(suppliers = list)
        } catch (e: Exception) {
            println("Error load suppliers: ${e.message}")
            AppErrorLog.lapor("UI", "loadSuppliers", "Error load suppliers: ${e.message}", e::class.simpleName)
        }
    }

    private suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()
            // An empty result leaves the current location list and selection untouched.
            if (list.isNotEmpty()) {
                // Preselect the first location, falling back to "TK" when it has no code
                state = state.copy(
                    lokasiList = list,
                    selectedLokasiId = list.firstOrNull()?.kode ?: "TK"
                )
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
            AppErrorLog.lapor("UI", "loadLokasi", "Error load lokasi: ${e.message}", e::class.simpleName)
        }
    }

    fun toggleView() {
        state = state.copy(showList = !state.showList)
        // Reads the state just flipped above: showing the list reloads history, switching back
        // starts a fresh transaction.
        if (state.showList) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    fun newTransaction() {
        scope.launch {
            val newId = UUID.randomUUID().toString()
            // The return number comes from the shared generator for the purchase-return type,
            // while the id is a separate random UUID.
            val autoNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PEMBELIAN)
            
            // Resets every entry field along with the header, so nothing from the previous return
            // (items, batch choice, existing-return dialog, PPN mode) carries over; the default
            // quantity is 1, not 0.
            state = state.copy(
                retur = ReturBeliHeadModel(
                    id = newId,
                    noRetur = autoNo,
                    date = "000",
                    status = "RESERVED",
                    total = 0.0,
                    diskon = 0.0,
                    grandTotal = 0.0,
                    userId = sessionManager.getUserId()
                ),
                items = emptyList(),
                barcode = "",
                qty = 1.0,
                price = 0.0,
                error = null,
                showReturExisting = false,
                returExisting = emptyList(),
                selectedProduk = null,
                showBatchDialog = false,
                batchList = emptyList(),
                selectedBatch = null,
                batchSearchTerm = "",
                ppnMode = "EXCLUDED"
            )
            // Runs after the new state is set, so the barcode field gets focus on a fully reset
            // transaction rather than the previous one.
            updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
        }
    }

    fun onSearchTermChange(value: String) {
        state = state.copy(historySearchTerm = value)
    }

    fun onDateFilterChange(filter: String) {
        // A filter change always goes back to page 1 before reloading, since earlier page numbers
        // may not exist in the new result.
        state = state.copy(historyDateFilter = filter, historyCurrentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(startDate = date, historyCurrentPage = 1)
        // Date edits only trigger a reload under the "Custom" filter; otherwise they are stored
        // and the page is reset to 1.
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(endDate = date, historyCurrentPage = 1)
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

}
