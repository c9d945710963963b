/*
 * Holds and drives the Compose state of the ReturJual screen, with coroutines on the main
 * dispatcher. At start it loads customers, lokasi, the PPN rate and a bank list, then opens a
 * fresh RESERVED header. UI events replace the immutable state through copy. History filters go
 * back to page 1 and relaunch loadHistory. checkBarang resolves a code through five lookups, then
 * fills the inputs or calls addItem. Adding or removing cart rows reruns refreshPaymentFields,
 * which keeps tunai plus nonTunai equal to grandTotal. Delete and undelete go through
 * checkAuthorization, which holds the action in pendingAuthAction until confirmAuth accepts a
 * password.
 */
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
import kotlinx.coroutines.flow.first
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.v_BarangModel
import androidx.compose.runtime.internal.StabilityInferred
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.feature.shared.toFakturPilihan
import snr.keikopos.models.ReturJualModel
import snr.keikopos.util.DateTimeUtils
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission


/**
 * Takes the repository switcher and the session. The session supplies userId for new headers and
 * the current access rights read by checkAuthorization.
 */
class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
) {
    /**
     * SupervisorJob means a failing launch does not cancel the scope or its sibling coroutines.
     * Dispatchers.Main makes every launched block start on the main thread, so the state writes
     * inside them happen there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Single screen state. Being mutableStateOf, each reassignment triggers recomposition. Every
     * writer copies the current value, so consecutive writes build on each other instead of
     * replacing earlier changes.
     */
    var state by mutableStateOf(ReturJualState())
        internal set

    /**
     * Filled by loadBankList with "kodeAkun - nama" strings. onBankChange later keeps only the
     * part before " - ".
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * These getters ask repositorySwitcher again on every read and cache nothing, so each access
     * uses whatever repository the switcher returns at that moment. The local variants serve
     * history, details and unpaid invoices.
     */
    private val localReturJualRepository: ReturJualRepository
        get() = repositorySwitcher.getLocalReturJualRepository()
    internal val returJualRepository: ReturJualRepository
        get() = repositorySwitcher.getReturJualRepository()
    private val lokasiRepository: LokasiRepository
        get() = repositorySwitcher.getLokasiRepository()
    private val barangRepository: BarangRepository
        get() = repositorySwitcher.getBarangRepository()
    internal val userRepository: UserRepository
        get() = repositorySwitcher.getUserRepository()
    internal val hakAksesRepository: HakAksesRepository
        get() = repositorySwitcher.getHakAksesRepository()
    private val customerRepository: CustomerRepository
        get() = repositorySwitcher.getCustomerRepository()
    private val localPiutangRepository: PiutangRepository
        get() = repositorySwitcher.getLocalPiutangRepository()
    private val sumberStok: SumberDataStok
        get() = repositorySwitcher.getSumberDataStok()

    /**
     * Holds the one action blocked by checkAuthorization until confirmAuth succeeds. A second
     * blocked action replaces the first, and closeAuth or a successful confirm clears it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * loadInitialData, newTransaction and loadBankList each launch their own coroutine, so the
     * three run interleaved on the main dispatcher. Each write copies the latest state, so their
     * updates do not overwrite each other.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadInitialData() {
        // Runs the three loads in sequence in one coroutine. Each catches its own errors, so a
        // failure loading customers does not stop lokasi or the PPN rate from loading.
        scope.launch {
            loadCustomers()
            loadLokasi()
            loadPpnRate()
        }
    }

    /** Load PPN rate dari konfigurasi perusahaan */
    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.getPerusahaanRepository().getPerusahaan()
            // PPN applies only when the company has pkp == 1. Otherwise, or when no company row
            // exists, the rate is 0.0, and a null ppnVal also gives 0.0. Example: pkp 1 with
            // ppnVal 11.0 gives 11.0, while pkp 0 gives 0.0 whatever ppnVal holds.
            val ppnRate = if (perusahaan?.pkp == 1) (perusahaan.ppnVal ?: 0.0) else 0.0
            state = state.copy(ppnRate = ppnRate)
        } catch (e: Exception) {
            // On failure ppnRate keeps its previous value; the message goes to stdout and to
            // AppErrorLog under layer UI.
            println("Error loading PPN rate: ${e.message}")
            snr.keikopos.shared.repository.AppErrorLog.lapor(
                layer = "UI", namaFungsi = "loadPpnRate",
                pesan = "Error loading PPN rate: ${e.message}", kelas = e::class.simpleName
            )
        }
    }

    /** Load riwayat retur jual sesuai filter tanggal dan pencarian */
    suspend fun loadHistory() {
        // The loading flag is cleared on both paths, success and failure.
        state = state.copy(isLoadingHistory = true)
        try {
            val tz = TimeZone.currentSystemDefault()
            val today = Clock.System.now().toLocalDateTime(tz).date
            // These today-based defaults are overwritten by resolveDateRange a few lines below, so
            // only the range it returns reaches the query.
            var fromDate = "${today}"
            var toDate = "${today} 23:59:59"
            // The filter is kept in state as a label string. mapLabelToDateFilter turns it into
            // the enum that resolveDateRange reads, together with the custom start and end dates.
            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)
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
            // The page is written first so the list appears as soon as it arrives; the nominal
            // total follows in a second write.
            state = state.copy(
                isLoadingHistory = false,
                returJualHeadModelPage = page
            )
            // Sums nominal over this page only, skipping deleted rows and counting a null nominal
            // as 0. Example: rows of 50.0, 20.0 (deleted) and null give 50.0. A null page or null
            // items list yields 0.0.
            val totalNominal = page?.items?.filter { !it.isDeleted }?.sumOf { it.nominal ?: 0.0 } ?: 0.0
            state = state.copy(historyTotalNominal = totalNominal)
        } catch (e: Exception) {
            // On failure the previous page and total stay on screen; only the loading flag changes
            // and a Danger toast is shown.
            state = state.copy(
                isLoadingHistory = false,
                toastMessage = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }

    private suspend fun loadCustomers() {
        try {
            // first() takes a single snapshot of the customer flow, so later emissions do not
            // reach state.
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
            // An empty list leaves lokasiList and selectedLokasi as they were.
            if (result.isNotEmpty()) {
                // selectedLokasi becomes the first entry's kode. Because the list is non-empty
                // here, the "TK" fallback applies only when that first entry has a null kode.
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

    /**
     * Switching to the list reloads history. Switching back to the form calls newTransaction,
     * which discards the current header and cart.
     */
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        if (state.showList) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    fun newTransaction() {
        scope.launch {
            // The random UUID is the header id. generateTrxNo supplies the transaction number for
            // RETUR_PENJUALAN.
            val newId = java.util.UUID.randomUUID().toString()
            val newTrxNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PENJUALAN)
            
            // A new header starts as RESERVED, with kodeGudang "000", zero totals and the
            // session's userId.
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
            
            // Clears the cart, payment, sales-search and product-search fields in one copy, so
            // none of them carries over from the previous transaction.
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
            // Focus returns to the barcode field once the reset is written.
            updateFocusTarget(ReturJualState.FocusTarget.Barcode)
        }
    }

    /**
     * Only stores the text; unlike the filter handlers it does not reload history.
     */
    fun onSearchTermChange(value: String) {
        state = state.copy(searchQuery = value)
    }
    
    /**
     * Every filter change goes back to page 1 before reloading, since the old page number may not
     * exist in the new range.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyPage = 1, historyDateFilter = filter)
        scope.launch { loadHistory() }
    }

    /**
     * A new start date triggers a reload only when the filter label is exactly "Custom". With any
     * other filter the date is stored and used later.
     */
    fun onStartDateChange(date: String) {
        state = state.copy(historyPage = 1, startDate = date)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /**
     * Same rule as onStartDateChange, for the end of the range.
     */
    fun onEndDateChange(date: String) {
        state = state.copy(historyPage = 1, endDate = date)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    // ── Kode input ────────────────────────────────────────────────────────────
    /**
     * Dipanggil tiap karakter diketik; hanya menyimpan input ke state.
     */
    fun onKodeInputChange(value: String) {
        // Typing runs no lookup; checkBarang does the search when it is called.
        state = state.copy(kodeInput = value)

    }

    /**
     * Pages below 1 are clamped, so 0 or -3 both load page 1.
     */
    fun onPageChange(page: Int) {
        state = state.copy(
            historyPage = maxOf(page, 1)
        )
        scope.launch { loadHistory() }
    }

    fun onPageSizeChange(size: Int) {
        // Zero, negative or unchanged sizes are ignored and trigger no reload. A real change
        // restarts at page 1 because old page numbers no longer line up with the new size.
        if (size <= 0 || size == state.historyPageSize) return
        state = state.copy(
            historyPage = 1,
            historyPageSize = size
        )
        scope.launch { loadHistory() }
    }

    /**
     * Switching between deleted and live rows restarts at page 1 and reloads.
     */
    fun onTampilkanYangDihapusChange(value: Boolean) {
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
        // Both bounds are stored even when another filter is active, so they are already in place
        // when the user switches to Custom.
        state = state.copy(
            historyDateFrom = start,
            historyDateTo = end,
            historyPage = 1
        )
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    // ── checkBarang ───────────────────────────────────────────────────────
    // Kasus 1–6: cari barang via v_BarangModel (ketemu/tidak)
    // Kasus 7  : ketemu di barang_unit (status TERSEDIA) → optional dialog pilih unit
    /**
     * Urutan cari barang mengikuti hierarki:
     *
     * 1) v_BarangModel.kode (lokasi terpilih diutamakan)
     * 2) barcode multi harga
     * 3) BarangVarianEntity.barcode
     * 4) nomor batch (BatchStockEntity)
     * 5) BarangUnitEntity.barcode
     */
    fun checkBarang(kode: String? = null) {
        // An explicit kode wins over the typed inputKodeBrg. Blank input opens the product finder
        // instead of searching.
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) {
            openFindBarang()
            return
        }

        // The whole lookup runs in one coroutine. Any exception that a step does not catch reaches
        // the outer catch and becomes a Danger alert.
        scope.launch {
            try {
                // These record which step matched. satuanShort is set only by a multi-price
                // barcode, varianFound only by a variant barcode and unitFound only by a unit
                // barcode. The branches after the search read them to pick the flow.
                var barangFound: v_BarangModel? = null
                var satuanShort = ""
                var varianFound: BarangVarianEntity? = null
                var unitFound: BarangUnitEntity? = null

                // ── 1) v_BarangModel.kode ────────────────────────
                barangFound = barangRepository.getVBarangByKodePreferLokasi(
                    searchKode,
                    state.selectedLokasi
                )

                // ── 2) Multi barcode -> BarangMultiPriceModel ────
                if (barangFound == null) {
                    // Only the first multi-price row for the barcode is used. Its satuan is kept
                    // in satuanShort even when its kode does not resolve to an item.
                    val multi = barangRepository
                        .getMultiPriceByBarcode(searchKode)
                        .firstOrNull()

                    if (multi != null) {
                        barangFound = multi.kode?.let {
                            barangRepository.getVBarangByKodePreferLokasi(
                                it,
                                state.selectedLokasi
                            )
                        }
                        // satuanShort later overrides the item's base satuan when the effective
                        // satuan, konversi and price are chosen.
                        satuanShort = multi.satuan.toString()
                    }
                }

                // ── 3) BarangVarianEntity.barcode ────────────────
                if (barangFound == null) {
                    // Lookup failures in steps 3 to 5 are swallowed and treated as no match, so
                    // the search falls through to the next step.
                    varianFound =
                        try { sumberStok.varianBarcode(searchKode) } catch (e: Exception) { null }

                    varianFound?.kodeBarang?.let {
                        barangFound = barangRepository
                            .getVBarangByKodePreferLokasi(
                                it,
                                state.selectedLokasi
                            )
                    }
                }

                // ── 4) Nomor batch ───────────────────────────────
                if (barangFound == null) {
                    try {
                        val batchExpFound = sumberStok.batchNoBatch(searchKode)

                        batchExpFound?.kodeBarang?.let {
                            barangFound = barangRepository
                                .getVBarangByKodePreferLokasi(
                                    it,
                                    state.selectedLokasi
                                )
                        }
                    } catch (e: Exception) {
                        // gagal cari via batch → lanjut cari via barcode unit
                    }
                }

                // ── 5) BarangUnitEntity.barcode ──────────────────
                if (barangFound == null) {
                    // Unit barcode is the last step. A hit sets unitFound, which sends the flow to
                    // the direct-add branch below.
                    unitFound =
                        try { sumberStok.unitBarcode(searchKode) } catch (e: Exception) { null }

                    unitFound?.kodeBarang?.let {
                        barangFound = barangRepository
                            .getVBarangByKodePreferLokasi(
                                it,
                                state.selectedLokasi
                            )
                    }
                }


                // ── Kasus 1: Tidak ketemu ─────────────────────────
                if (barangFound == null) {
                    // Nothing matched after all five steps, so a warning is shown and the finder
                    // opens for a manual pick.
                    setState(state.copy(
                        alertText  = "Barang tidak ditemukan",
                        alertLevel = ToastLevel.Warning
                    ))
                    openFindBarang()
                    return@launch
                }

                // barangFound is a var that the lambdas above assign, so Kotlin cannot smart-cast
                // it; copying it into a val gives a non-null value to work with.
                val b          = barangFound ?: return@launch
                // The multi-price rows of the resolved item feed the satuan list, the konversi
                // lookup and the focus choice below.
                val vMasterPrice = barangRepository.getMultiPriceByBarang(b.kode)

                when {
                    // ── Kasus 7b: qty barang di identifikasi otomatis dari barang_unit ────
                    unitFound != null -> {
                        // Price falls back from the unit's harga to the item's harga, then to 0.0.
                        val unitHarga = unitFound.harga ?: b.harga ?: 0.0
                        // A scanned unit sets qty from the unit's stok and forces konversi 1.0 and
                        // the base satuan. addItem then puts it straight into the cart without
                        // waiting for more input.
                        setState(state.copy(
                            scannedKodeUnit     = unitFound.id,
                            lastScannedSnVal    = unitFound.nama ?: unitFound.barcode ?: "",
                            inputKodeBrg        = b.kode,
                            inputQtyBrg         = unitFound.stok,
                            inputHargaBrg       = unitHarga,
                            selectedBarang      = b,
                            listMultiPrice      = vMasterPrice,
                            inputSatuan         = b.satuan ?: "",
                            inputKonversi       = 1.0
                        ))
                        addItem()
                    }


                    // ── Barang ketemu tanpa barcode unit ────
                    else -> {
                        // ── Kasus 7: ada unit berstatus TERSEDIA → buka dialog pilih unit ────
                        val listUnit = try {
                            // Any TERSEDIA units of the item open the unit dialog instead of
                            // continuing. If the query fails, the list is empty and the normal
                            // path runs.
                            sumberStok.unitBarangStatus(b.kode, "TERSEDIA")
                        } catch (e: Exception) {
                            emptyList()
                        }

                        if (listUnit.isNotEmpty()) {
                            setState(state.copy(
                                inputKodeBrg     = b.kode,
                                inputQtyBrg      = 1.0,
                                inputHargaBrg    = b.harga ?: 0.0,
                                selectedBarang   = b,
                                listMultiPrice   = vMasterPrice,
                                inputKonversi    = 1.0,
                                inputSatuan      = b.satuan ?: "",
                                showDialogUnit   = true,
                                listUnitTersedia = listUnit,
                                scannedKodeUnit  = null,
                                lastScannedSnVal = ""
                            ))
                            // Returning here stops the satuan and variant handling below from
                            // running while the unit dialog is open.
                            return@launch
                        }

                        // Tentukan satuan efektif
                        val inputSatuan    = satuanShort.ifBlank { b.satuan ?: "" }
                        // Konversi is the qty of the multi-price row whose satuan equals the
                        // effective satuan. It is 1.0 when the satuan is the base one or when no
                        // row matches.
                        val inputKonversi  = if (inputSatuan != b.satuan) {
                            vMasterPrice.find { it.satuan == inputSatuan }?.qty ?: 1.0
                        } else 1.0
                        // Price scales with konversi. Example: base harga 2000 and a scanned
                        // satuan whose row has qty 12 give konversi 12.0 and harga 24000.
                        val inputHarga     = if (inputSatuan != b.satuan) {
                            (b.harga ?: 0.0) * inputKonversi
                        } else b.harga ?: 0.0

                        // ── Cek multi-variasi ─────────────────────────────────────────
                        // Varian harus dipilih bila:
                        //   - barang ini punya varian
                        //   - hasil scan BUKAN dari barcode spesifik varian (varianFound == null)
                        val listVb = try {
                            // A failed variant query counts as "no variants".
                            sumberStok.varianBarang(b.kode)
                        } catch (e: Exception) {
                            emptyList()
                        }

                        // A hit on a variant barcode means the variant is already known, so no
                        // variant choice is requested.
                        val userAdaDiListVarian = varianFound != null

                        // Focus goes to barcode when the item has variants, to satuan when
                        // multi-price rows exist, and otherwise to qty. scannedVarian is true only
                        // when variants exist and none was scanned. selectedVarian is nilai1
                        // followed by " / nilai2" when nilai2 is present, or empty when no variant
                        // was scanned.
                        setState(state.copy(
                            inputKodeBrg         = b.kode,
                            inputQtyBrg          = 1.0,
                            inputHargaBrg        = inputHarga,
                            selectedBarang       = b,
                            listMultiPrice       = vMasterPrice,
                            inputKonversi        = inputKonversi,
                            inputSatuan          = inputSatuan,
                            subFocusTarget       = if (listVb.isNotEmpty()) ReturJualState.FocusTarget.Barcode else if (vMasterPrice.isNotEmpty()) ReturJualState.FocusTarget.Satuan else ReturJualState.FocusTarget.Qty,
                            scannedVarian        = listVb.isNotEmpty() && !userAdaDiListVarian,
                            listKeteranganVarian = if (listVb.isNotEmpty()) listVb else emptyList(),
                            selectedVarianId     = varianFound?.id,
                            selectedVarian       = varianFound?.let { v ->
                                buildString {
                                    append(v.nilai1 ?: "")
                                    if (v.nilai2 != null) append(" / ${v.nilai2}")
                                }
                            } ?: ""
                        ))
                    }
                }

            } catch (e: Exception) {
                // Catches failures from steps 1 and 2, the multi-price load and state building,
                // and shows the message as a Danger alert.
                setState(state.copy(
                    alertText  = "Error: ${e.message}",
                    alertLevel = ToastLevel.Danger
                ))
            }
        }
    }

    /**
     * Closes the dialog first, then sends the picked kode through the same five-step lookup as a
     * scan.
     */
    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showBarangDialog = false)
        checkBarang(barang.kode)
    }

    fun selectVarian(varian: BarangVarianEntity) {
        // e.g. "RED / XL"
        val label = buildString {
            // A null nilai1 contributes nothing, so nilai1 null with nilai2 "XL" gives " / XL";
            // nilai2 is appended only when present.
            append(varian.nilai1 ?: "")
            if (varian.nilai2 != null) {
                append(" / " + varian.nilai2)
            }
        }
        // After a variant is chosen, focus moves to satuan when multi-price rows exist, otherwise
        // to qty.
        state = state.copy(
            focusTarget = if (state.listMultiPrice.isNotEmpty()) ReturJualState.FocusTarget.Satuan
            else ReturJualState.FocusTarget.Qty,
            showVarianDialog = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = label
        )
    }

    /**
     * Cancelling clears the variant id and label, so the next addItem attaches no variant.
     */
    fun dismissVarian() {
        state = state.copy(
            showVarianDialog = false,
            listVarian = emptyList(),
            selectedVarianId = null,
            selectedVarianLabel = ""
        )
    }

    fun selectUnit(unit: BarangUnitEntity) {
        // Harga unit, jika kosong pakai harga barang
        val unitHarga = unit.harga ?: state.selectedBarang?.harga ?: 0.0
        // Qty becomes the unit's stok, and the price falls back from the unit to the selected item
        // to 0.0. Focus moves to qty in a second write.
        state = state.copy(
            userInputQty = unit.stok,
            userInputHarga = unitHarga,
            showUnitDialog = false,
            returUnits = emptyList(),
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: ""
        )
        state = state.copy(focusTarget = ReturJualState.FocusTarget.Qty)
    }

    /**
     * Cancelling clears the unit id and label, so the next cart row has no unit attached.
     */
    fun dismissUnit() {
        state = state.copy(
            showUnitDialog = false,
            returUnits = emptyList(),
            selectedUnitId = null,
            selectedUnitLabel = ""
        )
    }

    /**
     * Nothing changes while no item is selected.
     */
    fun onSatuanChange(satuan: String) {
        val barang = state.selectedBarang ?: return
        // A non-base satuan with no matching multi-price row leaves state untouched. A match sets
        // harga to the base harga times that row's qty. Example: harga 1500 and row qty 10 give
        // 15000 with konversi 10.0.
        if (satuan != barang.satuan) {
            // Satuan lain: harga dikalikan konversi dari multi price
            val mp = state.listMultiPrice.find { it.satuan == satuan }
            if (mp != null) {
                val conv = mp.qty ?: 1.0
                state = state.copy(
                    userInputHarga = (barang.harga ?: 0.0) * conv,
                    userInputKonversi = conv,
                    userInputSatuan = satuan
                )
            }
            return
        }
        // Returning to the base satuan resets harga to the item's own price and konversi to 1.0.
        state = state.copy(
            userInputHarga = barang.harga ?: 0.0,
            userInputKonversi = 1.0,
            userInputSatuan = satuan
        )
    }

    /**
     * Stored as given, with no range check.
     */
    fun onQtyChange(value: Double) {
        state = state.copy(userInputQty = value)
    }

    /**
     * Stored as given; negative or zero prices are not rejected here.
     */
    fun onHargaChange(value: Double) {
        state = state.copy(userInputHarga = value)
    }

    /**
     * Choosing a customer always clears the faktur list and the selected faktur, then reloads
     * unpaid invoices for the new kode.
     */
    fun onCustomerChange(kode: String) {
        val cust = state.listCustomer.find { it.kode == kode }
        if (cust != null) {
            state = state.copy(
                returHead = state.returHead.copy(customer = kode, namaCustomer = cust.nama),
                listFaktur = emptyList(),
                selectedFaktur = null
            )
        } else {
            state = state.copy(
                returHead = state.returHead.copy(customer = kode),
                listFaktur = emptyList(),
                selectedFaktur = null
            )
            // Customer tidak ada di list: cari nama lewat repository
            scope.launch {
                // The fetched name is stored only if it is non-blank and the customer is still
                // kode. In every other case, a blank or "RESERVED" name is replaced by the kode
                // itself.
                val nama = customerRepository.getCustomerByKode(kode)?.nama
                if (!nama.isNullOrBlank() && state.returHead.customer == kode) {
                    state = state.copy(returHead = state.returHead.copy(namaCustomer = nama))
                } else if (state.returHead.namaCustomer.isNullOrBlank() || state.returHead.namaCustomer == "RESERVED") {
                    state = state.copy(returHead = state.returHead.copy(namaCustomer = kode))
                }
            }
        }
        // Runs right away with the new kode, without waiting for the name lookup.
        muatFakturBelumLunas()
    }

    fun muatFakturBelumLunas() {
        val kode = state.returHead.customer
        // A blank kode or "000" clears the picker and skips the query.
        if (kode.isNullOrBlank() || kode == "000") {
            state = state.copy(pickerFakturPiutang = emptyList(), isLoadingFakturPiutang = false)
            return
        }
        // The loading flag is set before the launch and cleared on both success and failure.
        state = state.copy(isLoadingFakturPiutang = true)
        scope.launch {
            try {
                val piutangs = localPiutangRepository
                    .getUnpaidInvoices(kode)
                // Each unpaid piutang row becomes a FakturPilihan entry for the picker.
                val list = piutangs.map { it.toFakturPilihan() }
                state = state.copy(pickerFakturPiutang = list, isLoadingFakturPiutang = false)
            } catch (e: Exception) {
                println("Error memuat faktur belum lunas: ${e.message}")
                state = state.copy(isLoadingFakturPiutang = false)
                AppErrorLog.lapor("UI", "muatFakturBelumLunas", "Error memuat faktur belum lunas: ${e.message}", e::class.simpleName)
            }
        }
    }

    fun bukaPilihFaktur() { state = state.copy(showPickerFakturPotong = true) }
    fun tutupPilihFaktur() { state = state.copy(showPickerFakturPotong = false) }
    // choosing a faktur also closes the picker
    fun onFakturPotongSelected(faktur: FakturPilihan?) { state = state.copy(showPickerFakturPotong = false, fakturDipotong = faktur) }
    /**
     * Affects later lookups and new cart rows; rows already in the cart keep their lokasi.
     */
    fun onLokasiChange(kode: String) { state = state.copy(selectedLokasi = kode) }

    // add item to the cart
    fun addItem() {
        // Nothing is added while no item is selected.
        val barang = state.selectedBarang ?: return
        // A row merges only when kode, satuan2, variant id and unit id all match; any difference
        // creates a new row.
        val existing = state.cartItems.firstOrNull {
            it.kodeBarang == barang.kode &&
            it.satuan2 == state.satuan2 &&
            it.varianId == state.selectedVarianId &&
            it.unitId == state.selectedUnitId
        }

        if (existing != null) {
            // Merged qty is in base units: input qty times konversi, added to the existing qty.
            // Example: existing 12 plus 2 at konversi 12 gives 36, and the total becomes 36 times
            // the row's stored harga.
            val newQty = (existing.qty ?: 0.0) + (state.inputQty * state.konversi)
            val updatedItem = existing.copy(
                qty = newQty, total = newQty * (existing.harga ?: 0.0), totalHpp = newQty * (barang.hpp ?: 0.0)
            )
            val updatedList = state.cartItems.map { if (it.id == existing.id) updatedItem else it }
            state = state.copy(cartItems = updatedList)
        } else {
            val rowNow = DateTimeUtils.getCurrentDateTimeString()
            // New rows keep qty in base units and harga per base unit, so qty times harga equals
            // the entered total. Example: 2 boxes at 24000 with konversi 12 give qty 24, harga
            // 2000 and total 48000. The row number is the cart size plus 1.
            val newItem = ReturJualModel(
                id = UUID.randomUUID().toString(),
                kodefaktur = state.returHead.noTrx,
                timestamp = rowNow,
                no = state.cartItems.size + 1,
                kodeBarang = barang.kode,
                namaBarang = buildString { append(barang.nama); if (state.selectedVarianLabel.isNotBlank()) append(" (${state.selectedVarianLabel})"); if (state.selectedUnitLabel.isNotBlank()) append(" [${state.selectedUnitLabel}]") },
                qty = state.inputQty * state.konversi,
                satuan = barang.satuan,
                satuan2 = state.satuan2,
                harga = state.inputHarga / state.konversi,
                total = state.inputHarga * state.inputQty,
                lokasi = state.selectedLokasi,
                varianId = state.selectedVarianId,
                unitId = state.selectedUnitId,
                totalHpp = (barang.hpp ?: 0.0) * state.inputQty * state.konversi,
                bkp = barang.bkp,
                konversi = state.konversi
            )
            state = state.copy(cartItems = state.cartItems + newItem)
        }
        // After the add, the per-item inputs are cleared and the payment split is recomputed for
        // the new total. Focus then goes back to barcode.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    // masukkan banyak item sekaligus — qty minimal 1 per item
    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        // Map keys are ignored. Each pair is matched against the cart as left by the previous
        // pair, so two entries for the same plain item end up in one row.
        items.forEach { (_, pair) ->
            val (barang, qty) = pair
            // Qty below 1, including 0 or negative, becomes 1.0.
            val finalQty = qty.coerceAtLeast(1.0)
            val currentHarga = barang.harga ?: 0.0
            val hppPerUnit = barang.hpp ?: 0.0

            // Only plain rows, with no variant and no unit, are merged. Rows with the same kode
            // that carry a variant or unit are left alone.
            val existing = state.cartItems.firstOrNull {
                it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null
            }
            if (existing != null) {
                // The merged total uses the item's current harga, not the price already on the
                // row.
                val newQty = (existing.qty ?: 0.0) + finalQty
                val updatedItem = existing.copy(
                    qty = newQty, total = newQty * currentHarga, totalHpp = newQty * hppPerUnit
                )
                val updatedList = state.cartItems.map {
                    if (it.id == existing.id) updatedItem else it
                }
                state = state.copy(cartItems = updatedList)
            } else {
                val rowNow = DateTimeUtils.getCurrentDateTimeString()
                // New rows use the base satuan for both satuan fields, with konversi 1.0.
                val newItem = ReturJualModel(
                    id = UUID.randomUUID().toString(),
                    kodefaktur = state.returHead.noTrx,
                    timestamp = rowNow,
                    no = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    qty = finalQty,
                    satuan = barang.satuan,
                    satuan2 = barang.satuan,
                    harga = currentHarga,
                    total = currentHarga * finalQty,
                    lokasi = state.selectedLokasi,
                    totalHpp = hppPerUnit * finalQty,
                    bkp = barang.bkp,
                    konversi = 1.0
                )
                state = state.copy(cartItems = state.cartItems + newItem)
            }
        }
        // The payment split is recomputed once after the whole batch, not per item.
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    /**
     * Same merge rule as addMultipleBarangs, but each entry carries its own harga.
     */
    fun addMultipleBarangsWithHarga(items: Map<String, Triple<v_BarangModel, Double, Double>>) {
        items.forEach { (_, triple) ->
            val barang = triple.first
            val qty = triple.second.coerceAtLeast(1.0)
            // Negative prices become 0.0, and qty below 1 becomes 1.0.
            val harga = triple.third.coerceAtLeast(0.0)
            val hpp = barang.hpp ?: 0.0
            // kalau sudah ada di cart (kode sama, tanpa varian dan unit), naikkan qty
            val existing = state.cartItems.firstOrNull {
                it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null
            }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + qty
                // Merging reprices the whole row at the incoming harga. Example: an existing qty 2
                // plus 3 at harga 500 gives qty 5 and total 2500.
                val updated = existing.copy(
                    qty = newQty,
                    total = newQty * harga,
                    totalHpp = newQty * hpp,
                )
                state = state.copy(
                    cartItems = state.cartItems.map {
                        if (it.id == existing.id) updated else it
                    }
                )
            } else {
                val noRetur = state.returHead.noTrx
                val genId = UUID.randomUUID().toString()
                // The line number is the cart size plus 1. Unit and variant are left null,
                // matching the plain-row merge rule above.
                val baris = ReturJualModel(
                    id = genId,
                    noTrx = noRetur,
                    tglTrx = DateTimeUtils.getCurrentDateTimeString(),
                    idLine = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    satuan = barang.satuan,
                    unitId = null,
                    varianId = null,
                    hargaJual = harga,
                    qty = qty,
                    kli = 1.0,
                    total = qty * harga,
                    idLokasi = state.selectedLokasi,
                    totalHpp = qty * hpp,
                    bkp = barang.bkp,
                    satuanDasar = barang.satuan,
                )
                state = state.copy(
                    cartItems = state.cartItems + baris
                )
            }
        }

        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    /**
     * Clears every per-item input, including the variant and unit choices, so the next scan starts
     * clean. The cart itself is kept.
     */
    private fun resetInput() {
        state = state.copy(
            barcode = "",
            qtyEdit = 1.0,
            hargaJualEdit = 0.0,
            selectedBarang = null,
            barangSuggestions = emptyList(),
            showBatchSuggestions = false,
            batchSuggestions = emptyList(),
            selectedBatch = null,
            noBatchEdit = "",
            showExpiredSuggestions = false,
            expiredSuggestions = emptyList(),
            selectedExpired = null,
            tglExpiredEdit = "",
            selectedVarianId = null,
            selectedVarianLabel = "",
            selectedUnitId = null,
            selectedUnitLabel = ""
        )
    }

    fun onNonTunaiChange(value: Double) {
        // NaN or negative becomes 0, and anything above grandTotal is capped to it. Example: with
        // grandTotal 100000, an input of 120000 gives nonTunai 100000 and tunai 0, and an input of
        // 30000 gives tunai 70000.
        val clamped = when {
            value.isNaN() -> 0.0
            value < 0.0 -> 0.0
            value > state.grandTotal -> state.grandTotal
            else -> value
        }

        state = state.copy(
            returHead = state.returHead.copy(
                nominal = state.grandTotal,
                nonTunai = clamped,
                tunai = state.grandTotal - clamped
            )
        )
    }

    /**
     * Re-clamps the stored nonTunai to the range 0 to grandTotal after the total changes, and puts
     * the rest in tunai. Example: nonTunai 80000 with a new total of 50000 gives nonTunai 50000
     * and tunai 0.
     */
    private fun refreshPaymentFields() {
        val nominal = state.grandTotal

        // A null nonTunai counts as 0.
        val nonTunai = (state.returHead.nonTunai ?: 0.0).let {
            when {
                it < 0.0 -> 0.0
                it > nominal -> nominal
                else -> it
            }
        }

        val tunai = nominal - nonTunai

        state = state.copy(
            returHead = state.returHead.copy(
                nominal = nominal,
                tunai = tunai,
                nonTunai = nonTunai
            )
        )
    }

    /**
     * An invalid index, or a row without kodeBarang, does nothing.
     */
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kode = item.kodeBarang ?: return

        val batches = try {
            // runBlocking waits for the batch query on the calling thread before the dialog opens.
            // A failed query gives an empty batch list.
            runBlocking { sumberStok.batchBarang(kode) }
        } catch (e: Exception) {
            emptyList<BatchStockEntity>()
        }

        // The dialog remembers the row index and is prefilled with the row's current batch and
        // expiry, or empty text when they are null.
        state = state.copy(
            batchDialogVisible = true,
            batchDialogIndex = index,
            batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = item.tglExpired ?: "",
            batchDialogBatches = batches
        )
    }

    fun closeBatchDialog() {
        state = state.copy(
            batchDialogVisible = false
        )
    }

    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // An index that no longer points to a cart row is ignored.
        if (idx !in state.cartItems.indices) return
        val item = state.cartItems[idx]
        // Blank values are saved as null, so an empty choice clears the row's batch or expiry. The
        // dialog closes in the same write.
        state = state.copy(
            cartItems = state.cartItems.toMutableList().apply {
                set(
                    idx, item.copy(
                        noBatch = noBatch.ifBlank { null },
                        tglExpired = tglExpired.ifBlank { null },
                    )
                )
            },
            batchDialogVisible = false
        )
    }

    /** Nama lain [removeItem] yang dipakai baris keranjang. */
    fun hapusItem(index: Int) = removeItem(index)

    /**
     * The index must be valid, because removeAt throws otherwise. Later rows shift down, and the
     * payment split is recomputed.
     */
    fun removeItem(index: Int) {
        val updated = state.cartItems.toMutableList()
        updated.removeAt(index)
        state = state.copy(cartItems = updated)
        refreshPaymentFields()
    }

    fun saveTransaction() {
        // An empty cart is not saved.
        if (state.cartItems.isEmpty()) return


        state = state.copy(isSaving = true)

        // One timestamp is used for both the header and the saved body.
        val now = DateTimeUtils.getCurrentDateTimeString()
        val originalNoTrx = state.returHead.noTrx

        // Prepare head data
        val nonTunaiAmount = state.returHead.nonTunai?.toDouble() ?: 0.0
        val actualTunai = state.grandTotal - nonTunaiAmount
        // Header totals are copied from state at tap time, with a null nonTunai counted as 0.
        // totalTunai is totalBayar minus nonTunai; for example 150000 with nonTunai 50000 gives
        // 100000. selectedInvoiceNo is set only for potong_nota.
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

        // Every detail row is stamped with the header's noTrx, read before the launch.
        val finalItems = state.cartItems.map { it.copy(noTrx = originalNoTrx) }

        // The save works on these snapshot values, so edits made after the tap do not change what
        // is stored.
        scope.launch { saveTransactionBody(hCurrent, finalItems, now, originalNoTrx) }
    }


    /**
     * Goes through checkAuthorization first; the loading flag is set only when the action actually
     * runs.
     */
    fun deleteHistory(item: ReturJualHeadModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch { deleteHistoryBody(item) }
        }
    }

    /**
     * Same gate as deleteHistory; isSaving is set only once authorization passes.
     */
    fun undeleteHistory(item: ReturJualHeadModel) {
        checkAuthorization {

            state = state.copy(isSaving = true)
            scope.launch { undeleteHistoryBody(item) }
        }
    }

    /**
     * Tapping the expanded nota collapses it. Tapping another one expands it and loads its details
     * once, cached in expandedDetails by noTrx.
     */
    fun onHistoryExpand(noTrx: String) {
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
        } else {
            state = state.copy(expandedNoTrx = noTrx)
            // Cached details skip the query.
            if (state.expandedDetails.containsKey(noTrx)) return

            scope.launch {
                try {
                    val items = localReturJualRepository.getDetails(noTrx)
                    // An empty result is cached as an empty list, so expanding the nota again does
                    // not query again; a warning toast is also shown.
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
                    println("Error loading details: ${e.message}")
                    state = state.copy(
                        toastMessage = "Gagal memuat detail nota $noTrx: ${e.message}",
                        toastLevel = ToastLevel.Danger
                    )
                }
            }
        }
    }

    /** Ganti seluruh state layar. */
    fun setState(state: ReturJualState) { this.state = state }

    /**
     * The JvmName keeps this function from clashing on the JVM with the generated private setter
     * of availableBanks, which has the same signature.
     */
    @JvmName("aturAvailableBanks")
    private fun setAvailableBanks(banks: List<String>) { availableBanks = banks }

    /** Setelah retur tersimpan: di mode server, kirim retur ke server sesi tanpa menunggu sinkron latar. */
    internal suspend fun saveTransactionFollowUp() {
        // Sends nothing when no sync repository exists.
        if (repositorySwitcher.syncRepository == null) return
        try {
            // Head is sent before detail. A failure in either is logged and not rethrown, so the
            // saved retur stays in place.
            snr.keikopos.services.SinkronData.kirim("ReturJualHead")
            snr.keikopos.services.SinkronData.kirim("ReturJualDetail")
        } catch (e: Exception) {
            AppErrorLog.lapor("UI", "saveTransactionFollowUp", "Kirim retur jual gagal: ${e.message}", e::class.simpleName)
        }
    }

    /**
     * Setting toastMessage to null marks the toast as shown, so it is not displayed again.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun resetFocus() {
        state = state.copy(focusTarget = ReturJualState.FocusTarget.None)
    }

    /**
     * The target is nullable; null is stored as given and is not the same as FocusTarget.None.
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
     * Only the part before " - " is kept, so an availableBanks entry such as "1101 - BANK X"
     * becomes "1101". Text without " - " is kept whole.
     */
    fun onBankChange(bank: String) {
        state = state.copy(
            returHead = state.returHead.copy(bank = bank.substringBefore(" - ").trim())
        )
    }

    fun onMetodeBayarChange(key: String) {
        val normalizedMetode = key
        // usePartialPayment is true only for non_tunai.
        state = state.copy(
            metodeBayar = normalizedMetode,
            usePartialPayment = normalizedMetode == "non_tunai",
        )
        // Each method resets the payment split. tunai puts totalBayar in cash, bg and non_tunai
        // put it in nonTunai, and potong_nota and kredit zero both. The bank is cleared for all of
        // these except non_tunai, and an unknown key leaves returHead as it was.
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

        // potong_nota loads unpaid invoices only when none are loaded yet.
        if (normalizedMetode == "potong_nota") {
            // Load unpaid invoices if none are loaded yet
            if (state.listFakturBelumLunas.isEmpty()) {
                muatFakturBelumLunas()
            }
        }
    }

    fun onNoBGChange(value: String) {
        state = state.copy(noBG = value)
    }

    fun onTglBGChange(value: String) {
        state = state.copy(tglBG = value)
    }

    fun onJatuhTempoBGChange(value: String) {
        state = state.copy(jatuhTempoBG = value)
    }

    fun onBankBGChange(value: String) {
        state = state.copy(bankTerpilih = value)
    }

    fun toggleCardPayment(enabled: Boolean) {
        // Enabling puts the whole totalBayar on the card with zero cash. Disabling moves it back
        // to cash and clears namaKartu.
        state = state.copy(isGiroMode = enabled)
        val total = state.totalBayar
        // The whole total goes to the card when enabled, otherwise back to cash
        if (enabled) {
            state = state.copy(returHead = state.returHead.copy(total = total, bayarTunai = 0.0, bayarKartu = total))
        } else {
            state = state.copy(
                returHead = state.returHead.copy(total = total, bayarTunai = total, bayarKartu = 0.0, namaKartu = null)
            )
        }
    }

    /**
     * Bank accounts are found in three passes: groups with categoryId 1, then headers in those
     * groups whose name contains "BANK" in any case, then accounts under those headers. Each flow
     * is read once with first().
     */
    private fun loadBankList() {
        scope.launch {
            try {
                // Get all account groups to find bank groups
                val coARepo = repositorySwitcher.coARepository
                val allGroups = coARepo.getAllGroups().first()
                
                // Groups with category 1
                val bankGroupIds = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()
                
                // Get headers under bank groups
                val allHeaders = coARepo.getAllHeaders().first()
                val bankHeaderIds = allHeaders
                    .filter { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()
                
                // Get leaf accounts under bank headers
                val allAkun = coARepo.getAllAkun().first()
                val banks = allAkun
                    .filter { it.headerId in bankHeaderIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }
                
                // On failure availableBanks keeps its previous value.
                setAvailableBanks(banks)
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
                snr.keikopos.shared.repository.AppErrorLog.lapor("UI", "loadBankList", "Error loading banks: ${e.message}", e::class.simpleName)
            }
        }
    }


    /**
     * With Editing permission the action runs at once. Otherwise it is stored in pendingAuthAction
     * and the no-argument suspend checkAuthorization is launched.
     */
    fun checkAuthorization(action: () -> Unit) {
        val currentHakAkses = sessionManager.getCurrentHakAkses()
        if (currentHakAkses != null && hasPermission(currentHakAkses, "Editing")) {
            action()
        } else {
            // Without editing rights the action waits for another user's credentials
            pendingAuthAction = action
            // This calls the suspend overload without arguments, not this function again.
            scope.launch { checkAuthorization() }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        // Closing drops the pending action, so it never runs.
        state = state.copy(authState = state.authState.copy(isVisible = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // Nothing happens until a user is selected.
        val selectedUser = state.authState.selectedAuthUser ?: return
        // The typed text is compared directly with the selected user's password field.
        if (selectedUser.password == state.authState.authPasswordInput) {
            // Password correct!
            val action = pendingAuthAction
            // The action was read before pendingAuthAction is cleared. It therefore runs exactly
            // once, even if it triggers a new authorization request.
            state = state.copy(authState = state.authState.copy(isVisible = false))
            pendingAuthAction = null
            
            // Execute the pending action
            action?.invoke()
        } else {
            // On a mismatch the dialog stays open with an error, and the action stays pending.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }
}
// This file shows part 4 of 9 of the class. It holds the code that checks an item code entered
// by the user, looking it up by item code, multi-price code, variant barcode, batch and unit
// barcode, and then updates the state. Members used here but declared in other parts:
//   private val barangRepository: BarangRepository
//   private val sumberStok: SumberDataStok
//   val state: ReturJualState
//   fun setState(state: ReturJualState)
//   fun addItem()
//   fun openFindBarang()
