package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReturJualViewModel(
    internal val scope: CoroutineScope
) {

    // ── Kode input ────────────────────────────────────────────────────────────
    /**
     * Dipanggil tiap karakter diketik; hanya menyimpan input ke state.
     */
    fun onKodeInputChange(value: String) {
        state = state.copy(kodeInput = value)

    }

    fun onPageChange(page: Int) {
        // Pages start at 1; zero or negative input is clamped to the first page.
        state = state.copy(
            historyPage = maxOf(page, 1)
        )
        scope.launch { loadHistory() }
    }

    fun onPageSizeChange(size: Int) {
        // Zero or negative sizes are ignored, and so is the current size, which avoids resetting
        // to page 1 and reloading for no change.
        if (size <= 0 || size == state.historyPageSize) return
        state = state.copy(
            historyPage = 1,
            historyPageSize = size
        )
        scope.launch { loadHistory() }
    }

    fun onTampilkanYangDihapusChange(value: Boolean) {
        // Toggling deleted rows changes the result set, so the old page number may no longer
        // exist; restart at page 1.
        state = state.copy(
            tampilkanYangDihapus = value,
            historyPage = 1
        )
        scope.launch { loadHistory() }
    }

    /**
     * Dipanggil saat operator mengubah rentang tanggal.
     *  1. Update state dengan tanggal baru dan kembali ke halaman 1
     *  2. Jika filter tanggal yang aktif adalah "Custom", langsung loadHistory
     *     untuk tampilkan data sesuai rentang baru
     */
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(
            historyDateFrom = start,
            historyDateTo = end,
            historyPage = 1
        )
        if (state.historyDateFilter == "Custom") {
            // The range is stored even when the active filter isn't "Custom", so it is ready once
            // "Custom" is chosen; only then is a reload needed.
            scope.launch { loadHistory() }
        }
    }

}
