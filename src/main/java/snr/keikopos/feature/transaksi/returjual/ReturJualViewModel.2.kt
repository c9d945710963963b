package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

class ReturJualViewModel {

    private val sessionManager = SessionManager

    /**
     * SupervisorJob keeps one failed launch from cancelling the other loads started on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private suspend fun loadCustomers() {
        try {
            // Only the first emission is taken, so later customer changes are not reflected until
            // this runs again.
            val customers = customerRepository.getCustomerFlow().first()
            state = state.copy(customers = customers)
        } catch (e: Exception) {
            println("Error load customers: ${e.message}")
            AppErrorLog.lapor("UI", "loadCustomers", "Error load customers: ${e.message}", e::class.simpleName)
        }
    }

    private suspend fun loadLokasi() {
        try {
            val result = lokasiRepository.getLokasiList()
            // An empty result leaves the previous location list and selection untouched instead of
            // clearing them.
            if (result.isNotEmpty()) {
                state = state.copy(
                    lokasiList = result,
                    selectedLokasi = result.firstOrNull()?.kode ?: "TK" // Default to first or TK
                )
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
            AppErrorLog.lapor("UI", "loadLokasi", "Error load lokasi: ${e.message}", e::class.simpleName)
        }
    }

    fun toggleView() {
        // Switching to the list reloads history; switching back to the form always opens a fresh
        // transaction rather than resuming the previous one.
        state = state.copy(showList = !state.showList)
        if (state.showList) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    fun newTransaction() {
        scope.launch {
            // The header id is a random UUID, separate from the readable transaction number
            // generated next.
            val newId = java.util.UUID.randomUUID().toString()
            val newTrxNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PENJUALAN)
            
            val header = ReturJualHeadModel(
                id = newId,
                trxNo = newTrxNo,
                kodeGudang = "000",
                status = "RESERVED",
                total = 0.0,
                diskon = 0.0,
                pajak = 0.0,
                userId = sessionManager.userId
            )
            
            // Every transient field of the previous transaction is reset here, so a stale search
            // result, payment or pending unit choice cannot carry over into the new header.
            state = state.copy(
                currentHeader = header,
                items = emptyList(),
                barcodeInput = "",
                exchangeRate = 1.0,
                originalPrice = 0.0,
                tempVarianSatuan = null,
                showPaymentDialog = false,
                payments = emptyList(),
                selectedPayment = null,
                showSalesSearch = false,
                salesSearchResults = emptyList(),
                selectedSale = null,
                salesSearchQuery = "",
                showProductSearch = false,
                productSearchResults = emptyList(),
                selectedProduct = null,
                productSearchQuery = ""
            )
            updateFocusTarget(ReturJualState.FocusTarget.Barcode)
        }
    }

    fun onSearchTermChange(value: String) {
        state = state.copy(searchQuery = value)
    }
    
    fun onDateFilterChange(filter: String) {
        // Any filter change resets to page 1 so the reload never asks for a page past the end of
        // the new, possibly shorter, result set.
        state = state.copy(historyPage = 1, historyDateFilter = filter)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(historyPage = 1, startDate = date)
        // Start and end dates only take effect under the "Custom" filter; for other filters the
        // date is stored but history is not reloaded.
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyPage = 1, endDate = date)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }
}
