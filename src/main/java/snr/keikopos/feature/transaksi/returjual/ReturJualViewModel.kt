package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.ReturJualRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.UserRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.PiutangRepository
import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the other coroutines launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var state by mutableStateOf(ReturJualState())
        private set

    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Each getter asks the switcher again on every access, so a later switch of repository takes
     * effect without rebuilding this view model.
     */
    private val localReturJualRepository: ReturJualRepository
        get() = repositorySwitcher.getLocalReturJualRepository()
    private val returJualRepository: ReturJualRepository
        get() = repositorySwitcher.getReturJualRepository()
    private val lokasiRepository: LokasiRepository
        get() = repositorySwitcher.getLokasiRepository()
    private val barangRepository: BarangRepository
        get() = repositorySwitcher.getBarangRepository()
    private val userRepository: UserRepository
        get() = repositorySwitcher.getUserRepository()
    private val hakAksesRepository: HakAksesRepository
        get() = repositorySwitcher.getHakAksesRepository()
    private val customerRepository: CustomerRepository
        get() = repositorySwitcher.getCustomerRepository()
    private val localPiutangRepository: PiutangRepository
        get() = repositorySwitcher.getLocalPiutangRepository()
    private val sumberStok: SumberDataStok
        get() = repositorySwitcher.getSumberDataStok()

    private var pendingAuthAction: (() -> Unit)? = null

    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadInitialData() {
        scope.launch {
            // These run in sequence inside one coroutine, so the PPN rate is set only after
            // customers and locations finish loading.
            loadCustomers()
            loadLokasi()
            loadPpnRate()
        }
    }

    /** Load PPN rate dari konfigurasi perusahaan */
    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.getPerusahaanRepository().getPerusahaan()
            // PPN applies only when the company is flagged pkp == 1; otherwise the rate is 0.0
            // even if ppnVal is set, and a missing ppnVal also gives 0.0.
            val ppnRate = if (perusahaan?.pkp == 1) (perusahaan.ppnVal ?: 0.0) else 0.0
            state = state.copy(ppnRate = ppnRate)
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
            snr.keikopos.shared.repository.AppErrorLog.lapor(
                layer = "UI", namaFungsi = "loadPpnRate",
                pesan = "Error loading PPN rate: ${e.message}", kelas = e::class.simpleName
            )
        }
    }

    /** Load riwayat retur jual sesuai filter tanggal dan pencarian */
    suspend fun loadHistory() {
        // Every path below resets isLoadingHistory to false, so the loading flag cannot stay stuck
        // on after an error.
        state = state.copy(isLoadingHistory = true)
        try {
            val tz = TimeZone.currentSystemDefault()
            val today = Clock.System.now().toLocalDateTime(tz).date
            var fromDate = "${today}"
            // The end bound carries 23:59:59 so returns made late on the last day still fall
            // inside the range.
            var toDate = "${today} 23:59:59"
            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)
            // The resolved range always replaces the today defaults above, so those defaults only
            // matter as initial values; the range comes from the filter label plus the custom
            // start and end dates.
            val dateRange = resolveDateRange(filterEnum, today, state.historyStartDate, state.historyEndDate)
            fromDate = dateRange.from
            toDate = dateRange.to
            val page = localReturJualRepository.getPagedHistory(
                keyword = state.searchTerm,
                pageNumber = state.currentPage,
                pageSize = state.historyPageSize,
                fromDate = fromDate,
                toDate = toDate,
                showOnlyDeleted = state.tampilkanYangDihapus
            )
            state = state.copy(
                isLoadingHistory = false,
                returJualHeadModelPage = page
            )
            // Soft-deleted rows are left out of the total, so with tampilkanYangDihapus on the
            // list can show items while the total stays 0.0. Only the current page is summed, not
            // the whole filtered history.
            val totalNominal = page?.items?.filter { !it.isDeleted }?.sumOf { it.nominal ?: 0.0 } ?: 0.0
            state = state.copy(historyTotalNominal = totalNominal)
        } catch (e: Exception) {
            state = state.copy(
                isLoadingHistory = false,
                toastMessage = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }

}
