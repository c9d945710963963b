package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReturBeliViewModel(
    private val scope: CoroutineScope
) {

    fun applyCustomDateRange(start: String, end: String) {
        // Resets to page 1 because the old page may be past the end of the new range.
        state = state.copy(historyStartDate = start, historyEndDate = end, historyPage = 1)
        // The range only takes effect while the "Custom" date filter is selected
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onPageChange(page: Int) {
        // Pages start at 1; zero or negative input is clamped to the first page.
        state = state.copy(historyPage = page.coerceAtLeast(1))
        scope.launch { loadHistory() }
    }

    fun onPageSizeChange(size: Int) {
        // Rejects a non-positive size, and skips the reload when the size is unchanged, so
        // repeated selections of the same size cost no request.
        if (size <= 0 || size == state.historyPageSize) return
        state = state.copy(historyPageSize = size, historyPage = 1)
        scope.launch { loadHistory() }
    }

    fun onTampilkanYangDihapusChange(value: Boolean) {
        state = state.copy(tampilkanYangDihapus = value, historyPage = 1)
        scope.launch { loadHistory() }
    }

    fun onKodeInputChange(value: String) {
        state = state.copy(kodeInput = value)
    }

}
