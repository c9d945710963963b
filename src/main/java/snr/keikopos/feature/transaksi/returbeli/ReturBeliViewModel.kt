package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.polaLikeKata
import snr.keikopos.util.resolveDateRange
import kotlin.time.Clock

class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    // =========================================================================
    // REPOSITORY HELPERS
    // =========================================================================
    private val localReturBeliRepository get() = repositorySwitcher.localReturBeliRepository
    private val returBeliRepository get() = repositorySwitcher.returBeliRepository
    private val lokasiRepository get() = repositorySwitcher.lokasiRepository
    private val barangRepository get() = repositorySwitcher.barangRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    private val supplierRepository get() = repositorySwitcher.supplierRepository
    private val localHutangRepository get() = repositorySwitcher.localHutangRepository
    private val sumberStok get() = repositorySwitcher.sumberDataStok

    /**
     * SupervisorJob keeps one failing launch from cancelling the others or the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var state by mutableStateOf(ReturBeliState())
        private set

    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadInitialData() {
        // The three loads run one after another in a single coroutine. A PPN failure is caught
        // inside loadPpnRate, so it does not cancel this sequence.
        scope.launch {
            loadSuppliers()
            loadLokasi()
            loadPpnRate()
        }
    }

    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            val ppnAktif = perusahaan?.pkp == 1
            // Inside this branch pkp == 1 was true, so perusahaan is non-null here. A missing
            // ppnVal, a non-PKP company or no company row all give a rate of 0.0.
            val tarif = if (ppnAktif) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = tarif)
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
            AppErrorLog.lapor("UI", "loadPpnRate",
                "Error loading PPN rate: ${e.message}",
                e::class.simpleName)
        }
    }

    suspend fun loadHistory() {
        state = state.copy(isHistoryLoading = true)
        try {
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            var fromDate = today.toString()
            var toDate = "${today} 23:59:59"

            val dateFilter = mapLabelToDateFilter(state.historyDateFilter)
            val dateRange = resolveDateRange(
                historyDateFilter = dateFilter,
                today = today,
                historyStartDate = state.historyStartDate,
                historyEndDate = state.historyEndDate
            )
            // These overwrite the today-based defaults above, so the range always comes from
            // resolveDateRange.
            fromDate = dateRange.from
            toDate = dateRange.to

            val safeSearch = if (state.searchTerm.isBlank()) "" else polaLikeKata(state.searchTerm)

            // A blank search term is passed as an empty string, not turned into a LIKE pattern.
            val pagedData = localReturBeliRepository.getPagedHistory(
                searchTerm = safeSearch,
                page = state.currentPage,
                pageSize = state.historyPageSize,
                fromDate = fromDate,
                toDate = toDate,
                showDeleted = state.tampilkanYangDihapus
            )

            state = state.copy(isHistoryLoading = false, historyData = pagedData)

            // This sums only the items of the loaded page and skips deleted rows, so it is a page
            // total, not a total for the whole date range. Rows with a null nominal count as 0.0.
            val totalRetur = pagedData?.items
                ?.filter { !it.isDeleted }
                ?.sumOf { it.nominal ?: 0.0 }
                ?: 0.0

            state = state.copy(filteredReturBeliTotal = totalRetur)

        } catch (e: Exception) {
            // The loading flag is cleared here too, so a failed load never leaves the spinner
            // running.
            state = state.copy(
                isHistoryLoading = false,
                historyError = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }

}
