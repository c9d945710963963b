package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.MopulPostpaidRepository
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.TempTransaksiRepository
import snr.keikopos.shared.repository.UserRepository

/**
 * Plain class, not an androidx ViewModel: the owner must cancel scope when the screen is disposed,
 * or the jobs started in init keep running.
 */
class PenjualanViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
    internal val receiptService: ReceiptService,
    /**
     * Saat diset ke [PenjualanState.TrxMode.ORDER], ViewModel ini berperilaku sebagai mode
     * Sales Order.
     */
    internal val initialMode: PenjualanState.TrxMode = PenjualanState.TrxMode.TRX,
    /**
     * Nomor faktur OR sumber (konversi OR→TRX). Jika diisi pada mode TRX,
     * cart otomatis dimuat dari OR tersebut.
     */
    internal val initialSourceNoOrder: String? = null,
    /**
     * Jika diisi bersama [initialMode] = [PenjualanState.TrxMode.ORDER],
     * order lama dimuat untuk diedit.
     */
    internal val initialOrderNo: String? = null,
) {

    // Scope internal milik ViewModel (SupervisorJob + Dispatchers.Default)
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Mutex agar penambahan barang ke cart tidak race-condition
    internal val addToCartMutex = Mutex()

    // Cache harga per-tier (barcode → list harga bertingkat).
    internal val tierMultiPrice = mutableMapOf<String, List<BarangMultiPriceModel>>()
    // Cache harga sebelum edit per barcode.
    internal val tierHargaSebelum = mutableMapOf<String, Double>()
    // Barcode yang harganya sudah diedit manual oleh user.
    internal val tierHargaManual = mutableSetOf<String>()
    // Job polling status mopul yang masih berjalan, per key.
    internal val mopulStatusJobs = mutableMapOf<String, Job>()
    // Peta kode → game_code dari katalog; null bila belum dimuat.
    internal var petaGameCode: Map<String, String>? = null
    // Ref transaksi yang SUDAH pernah masuk keranjang di sesi ini,
    // agar satu ref tidak masuk keranjang dua kali.
    internal val mopulRefSudahKeCart = mutableSetOf<String>()
    // Aksi yang menunggu otorisasi sebelum dieksekusi
    internal var pendingAuthAction: (() -> Unit)? = null
    // Bila true, auto-save ke temp dihentikan sementara.
    internal var tempAutoSaveSuppressed: Boolean = false
    // Job dari [loadInitialData].
    internal var initialLoadJob: Job? = null

    /**
     * Read once at construction; later changes made through SessionManager are not reflected here
     * until the state is rebuilt.
     */
    var state by mutableStateOf(PenjualanState(
        trxMode = initialMode,
        sourceNoOrder = initialSourceNoOrder,
        // Pengaturan tersimpan dari SessionManager
        autoQty = sessionManager.getAutoQty(),
        autoSatuan = sessionManager.getAutoSatuan(),
        autoDisc = sessionManager.getAutoDisc(),
        manualPrice = sessionManager.getManualPrice(),
        sellBelowLowest = sessionManager.getSellBelowLowest(),
        jualStokKosong = sessionManager.getJualStokKosong(),
        flexiblePrice = sessionManager.getFlexiblePrice(),
        isPpobExpanded = sessionManager.isPpobExpanded(),
        isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded(),
        // Default rak = lokasi kasir dari sesi.
        selectedLokasi = sessionManager.getLokasi(),
    ))
        /**
         * Only code in this module may replace state; the UI reads it as Compose state and
         * recomposes on each copy().
         */
        internal set

    // ============================================
    // NAVIGATION - Reset pending navigation
    // ============================================

    fun requestKasNavigation(route: String) {
        // Stores the route for the UI to act on later; a second request before it is consumed
        // overwrites the first.
        state = state.copy(pendingKasNavigation = route)
    }

    /**
     * Returns the pending route once and clears it, so a recomposition does not navigate twice;
     * returns null when nothing is pending.
     */
    fun consumePendingKasNavigation(): String? {
        val route = state.pendingKasNavigation
        state = state.copy(pendingKasNavigation = null)
        return route
    }

    // ============================================
    // Delegate accessors — repository diturunkan dari repositorySwitcher.
    // ============================================
    internal val localJualRepository: JualRepository get() = repositorySwitcher.localJualRepository
    /**
     * Getters, not stored fields: each access asks repositorySwitcher again, so a switch of
     * repository takes effect without rebuilding this ViewModel.
     */
    internal val jualRepository: JualRepository get() = repositorySwitcher.jualRepository
    internal val barangRepository: BarangRepository get() = repositorySwitcher.barangRepository
    internal val customerRepository: CustomerRepository get() = repositorySwitcher.customerRepository
    /**
     * Fetched through a function call on every access, not a property like the others.
     */
    internal val edcRepository: EDCRepository get() = repositorySwitcher.getEDCRepository()
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val mopulPrepaidRepository: MopulPrepaidRepository get() = repositorySwitcher.mopulPrepaidRepository
    internal val mopulPostpaidRepository: MopulPostpaidRepository get() = repositorySwitcher.mopulPostpaidRepository
    internal val userRepository: UserRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.hakAksesRepository
    internal val tempTransaksiRepository: TempTransaksiRepository get() = repositorySwitcher.tempTransaksiRepository

    // ============================================
    // INIT
    // ============================================

    init {
        // Order matters: the initial load and auto-save start before the mode-specific loads
        // below, so those run alongside an already-running load job.
        loadInitialData()
        // Auto-save draft keranjang ke tabel temp
        startTempAutoSave()
        // Adopsi pengaturan IAK.
        adopsiPengaturanIak()

        // Mode Sales Order → inisialisasi state khusus order.
        if (initialMode == PenjualanState.TrxMode.ORDER) {
            // In ORDER mode the temp snapshot and initialSourceNoOrder are ignored; in TRX mode
            // initialOrderNo is ignored.
            loadSalesOrderDefaults()
            // Edit order yang sudah ada bila nomor order diberikan.
            initialOrderNo?.let { loadSalesOrder(it) }
        } else {
            // Mode TRX: cek snapshot temp keranjang yang masih tersimpan.
            checkTempSnapshot()
            // Muat cart dari nomor faktur OR sumber (konversi OR→TRX).
            initialSourceNoOrder?.let { loadOrderIntoCart(it) }
        }
    }

    /**
     * Runs on scope, so it never blocks construction.
     */
    internal fun adopsiPengaturanIak() {
        scope.launch {
        }
    }

}
