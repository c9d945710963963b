/*
 * Runs the purchase-return (retur beli) screen around one Compose-observable ReturBeliState, which
 * every handler replaces through copy, and a coroutine scope on the main dispatcher where
 * repository work runs. Construction loads suppliers, locations and the PPN rate, opens a new
 * transaction and builds the bank list. A typed or scanned code goes through checkBarang's lookup
 * chain, then either into a variant or unit popup or straight into addItem, which merges or
 * appends cart lines and re-clamps the cash/non-cash split. History paging, filters, per-note
 * detail expansion and the password-gated delete/restore share the same state, and many short
 * aliases forward to these handlers.
 */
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
import java.util.UUID
import kotlinx.coroutines.flow.first
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.feature.shared.toFakturPilihan
import snr.keikopos.feature.transaksi.pembelian.hitungHppByTipePpn
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.util.DateTimeUtils
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.runBlocking
import snr.keikopos.shared.laporan.SumberDataStok
import java.security.MessageDigest
import kotlinx.coroutines.MainScope
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission


/**
 * Retur Pembelian (Return Beli).
 * State management berbasis ReturBeliState.
 */
// ─── ViewModel ───────────────────────────────────────────────────────────────
class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    // =========================================================================
    // REPOSITORY HELPERS
    // =========================================================================
    private val localReturBeliRepository get() = repositorySwitcher.localReturBeliRepository
    /**
     * Each repository helper is a getter rather than a stored value, so every access asks
     * repositorySwitcher again and follows whichever repository it returns at that moment.
     */
    internal val returBeliRepository get() = repositorySwitcher.returBeliRepository
    private val lokasiRepository get() = repositorySwitcher.lokasiRepository
    private val barangRepository get() = repositorySwitcher.barangRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    private val supplierRepository get() = repositorySwitcher.supplierRepository
    private val localHutangRepository get() = repositorySwitcher.localHutangRepository
    /**
     * Stock source used by the variant, batch and unit lookups in checkBarang and by the batch
     * dialog.
     */
    private val sumberStok get() = repositorySwitcher.sumberDataStok

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Main makes launched bodies resume on the main thread, where the state writes
     * happen.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Each handler builds a new value with copy and assigns it here. A coroutine that suspends
     * between reading and writing state writes over whatever changed in the meantime with the
     * value it read before.
     */
    var state by mutableStateOf(ReturBeliState())
        internal set

    /**
     * Written only through setAvailableBanks from loadBankList. Each entry has the form "kodeAkun
     * - nama".
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * All three calls launch their own coroutines on the main dispatcher. They start in this order
     * but interleave wherever a repository call suspends.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadInitialData() {
        // The three loads run one after another in a single coroutine. Each catches its own
        // exceptions, so a failed supplier load does not stop the location or PPN load.
        scope.launch {
            loadSuppliers()
            loadLokasi()
            loadPpnRate()
        }
    }

    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // PPN counts only when pkp equals 1. A null perusahaan also gives false here, which is
            // why perusahaan can be dereferenced on the next line without a null check.
            val ppnAktif = perusahaan?.pkp == 1
            // Example: pkp 1 with ppnVal 11.0 gives rate 11.0, and pkp 1 with a null ppnVal gives
            // 0.0. Any other pkp gives 0.0 whatever ppnVal holds.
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
        // The loading flag is set before the first suspending call, so the list can show progress
        // while the repository query runs.
        state = state.copy(isHistoryLoading = true)
        try {
            // The today-based bounds are only starting values and are replaced by resolveDateRange
            // below. today is still passed in so the relative filters have a reference day.
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            var fromDate = today.toString()
            var toDate = "${today} 23:59:59"

            // The visible filter label is mapped to a filter value. resolveDateRange then turns it
            // into from/to strings and uses historyStartDate and historyEndDate for the custom
            // range.
            val dateFilter = mapLabelToDateFilter(state.historyDateFilter)
            val dateRange = resolveDateRange(
                historyDateFilter = dateFilter,
                today = today,
                historyStartDate = state.historyStartDate,
                historyEndDate = state.historyEndDate
            )
            fromDate = dateRange.from
            toDate = dateRange.to

            val safeSearch = if (state.searchTerm.isBlank()) "" else polaLikeKata(state.searchTerm)

            // Only one page is fetched, selected by currentPage and historyPageSize. The date
            // bounds and the deleted-rows switch narrow it further.
            val pagedData = localReturBeliRepository.getPagedHistory(
                searchTerm = safeSearch,
                page = state.currentPage,
                pageSize = state.historyPageSize,
                fromDate = fromDate,
                toDate = toDate,
                showDeleted = state.tampilkanYangDihapus
            )

            // The page is published and the loading flag cleared before the total is worked out,
            // so the list appears even though the total arrives in a second state write.
            state = state.copy(isHistoryLoading = false, historyData = pagedData)

            // The total covers only rows on the current page, skips deleted rows and counts a null
            // nominal as 0. Example: 50,000 live plus 20,000 deleted gives 50,000. A null page
            // gives 0.0.
            val totalRetur = pagedData?.items
                ?.filter { !it.isDeleted }
                ?.sumOf { it.nominal ?: 0.0 }
                ?: 0.0

            state = state.copy(filteredReturBeliTotal = totalRetur)

        } catch (e: Exception) {
            // On failure the previous historyData stays in place. Only the loading flag, the error
            // text and a Danger toast level change.
            state = state.copy(
                isHistoryLoading = false,
                historyError = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }

    private suspend fun loadSuppliers() {
        try {
            // first() takes only the first emission of the supplier flow, so this is a one-time
            // snapshot that later supplier changes do not update.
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
            // An empty location list leaves both lokasiList and the selected location untouched.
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
        // Showing the list reloads history. Switching back to the form calls newTransaction, which
        // clears the current cart and entry fields.
        state = state.copy(showList = !state.showList)
        if (state.showList) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    fun newTransaction() {
        scope.launch {
            // The head gets a fresh random UUID and a number from IdGenerator for the
            // purchase-return type. Every call produces a new pair.
            val newId = UUID.randomUUID().toString()
            val autoNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PEMBELIAN)
            
            // The new head starts with date "000", status "RESERVED", zero totals and the session
            // user. The cart, barcode, batch and popup fields are emptied, qty goes back to 1.0
            // and ppnMode to EXCLUDED.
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
            // Runs inside the same coroutine, after the reset has been assigned, so focus lands on
            // the barcode field of the cleared form.
            updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
        }
    }

    fun onSearchTermChange(value: String) {
        // Only stores the term and does not reload. The aliases below pair it with
        // onPageChange(1), or callers use executeSearchOnce, to run the search.
        state = state.copy(historySearchTerm = value)
    }

    fun onDateFilterChange(filter: String) {
        // A new date filter always restarts at page 1 before reloading, because an old page number
        // may lie beyond the new result set.
        state = state.copy(historyDateFilter = filter, historyCurrentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(startDate = date, historyCurrentPage = 1)
        // Start and end dates only affect the query under the "Custom" filter, so other filters
        // skip the reload.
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

    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(historyStartDate = start, historyEndDate = end, historyPage = 1)
        // The range only takes effect while the "Custom" date filter is selected
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onPageChange(page: Int) {
        // Page numbers below 1 are raised to 1. For example, 0 or -3 both load page 1.
        state = state.copy(historyPage = page.coerceAtLeast(1))
        scope.launch { loadHistory() }
    }

    fun onPageSizeChange(size: Int) {
        // Sizes of zero or less, or the same size as now, return early with no reload. A real
        // change resets to page 1.
        if (size <= 0 || size == state.historyPageSize) return
        state = state.copy(historyPageSize = size, historyPage = 1)
        scope.launch { loadHistory() }
    }

    fun onTampilkanYangDihapusChange(value: Boolean) {
        // Toggling deleted rows changes the result set, so paging restarts at 1.
        state = state.copy(tampilkanYangDihapus = value, historyPage = 1)
        scope.launch { loadHistory() }
    }

    fun onKodeInputChange(value: String) {
        state = state.copy(kodeInput = value)
    }

    fun checkBarang(kode: String? = null) {
        // An explicit kode wins over the typed input. With nothing to search, the find-item dialog
        // opens instead of any lookup.
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) {
            openFindBarang()
            return
        }
        scope.launch {
            try {
                // 1. Try by master kode_brg (lokasi-scoped)
                var found = barangRepository.getVBarangByKodePreferLokasi(
                    kode = searchKode,
                    lokasiKode = state.selectedLokasi
                )
                // 2. Try multi-price barcode (lookup parent then re-resolve at lokasi)
                var multiSatuan = ""
                // Each later step runs only while found is still null, so the first match in the
                // order master code, multi-price barcode, variant, batch, unit decides the barang.
                if (found == null) {
                    // Only the first multi-price row for the barcode is used. Its satuan is kept
                    // so the price can be converted to that unit further down.
                    val mp = barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()
                    if (mp != null) {
                        found = barangRepository.getVBarangByKodePreferLokasi(
                            kode = mp.kode ?: "",
                            lokasiKode = state.selectedLokasi
                        )
                        multiSatuan = mp.satuan ?: ""
                    }
                }
                // 3. Try varian barcode
                var foundVarian: BarangVarianEntity? = null
                if (found == null) {
                    // A failing variant lookup counts as no match, so the chain moves on to the
                    // batch and unit steps.
                    foundVarian = try {
                        sumberStok.varianBarcode(searchKode)
                    } catch (e: Exception) {
                        null
                    }
                    if (foundVarian != null) {
                        found = barangRepository.getVBarangByKodePreferLokasi(
                            kode = foundVarian.kodeBarang,
                            lokasiKode = state.selectedLokasi
                        )
                    }
                }
                // 4. Try batch (batch_no) barcode; a failing batch lookup is skipped
                if (found == null) {
                    try {
                        // A batch match only identifies the barang. It does not fill any batch
                        // field on the entry.
                        val packetBarang = sumberStok.batchNoBatch(searchKode)
                        if (packetBarang != null) {
                            found = barangRepository.getVBarangByKodePreferLokasi(
                                kode = packetBarang.kodeBarang,
                                lokasiKode = state.selectedLokasi
                            )
                        }
                    } catch (e: Exception) {
                    }
                }
                // 5. Try unit barcode
                var foundUnit: BarangUnitEntity? = null
                if (found == null) {
                    foundUnit = try {
                        // A unit match is remembered in foundUnit because it later takes a
                        // separate branch that adds the item at once.
                        sumberStok.unitBarcode(searchKode)
                    } catch (e: Exception) {
                        null
                    }
                    if (foundUnit != null) {
                        found = barangRepository.getVBarangByKodePreferLokasi(
                            kode = foundUnit.kodeBarang,
                            lokasiKode = state.selectedLokasi
                        )
                    }
                }

                // When no step matched, a warning alert is set, the find dialog opens and the
                // coroutine stops without touching the entry fields.
                val resolvedBarang = found ?: run {
                    state = state.copy(
                        simpleAlertMessage = "Barang tidak ditemukan",
                        simpleAlertLevel = ToastLevel.Warning
                    )
                    openFindBarang()
                    return@launch
                }

                val result = resolvedBarang
                // A missing HPP counts as 0.0, so the derived price also becomes 0.0.
                val hpp = result.hpp ?: 0.0

                // Multi-price units of the resolved barang
                val multiPrices =
                    barangRepository.getMultiPriceByBarang(result.kode)
                // Base model of the barang, stored as the selected barang in every branch below.
                val baseItem = result.toModel()

                // Uses the multi-price unit when the barcode named one, otherwise the barang's
                // base satuan.
                val targetSatuan = multiSatuan.ifBlank { result.satuan ?: "" }
                // Conversion from the multi-price table, 1.0 for the base unit or when the unit is
                // not listed. Example: base PCS, barcode for DUS with qty 12, HPP 1,500 gives
                // konversi 12 and harga 18,000.
                val konversi = if (targetSatuan != result.satuan) {
                    multiPrices.find { it.satuan == targetSatuan }?.qty ?: 1.0
                } else 1.0
                val harga = hpp * konversi


                // Unit barcode matched: fill in the unit and add the item directly
                if (foundUnit != null) {
                    // Price comes from the unit's own harga if present, then the barang HPP, then
                    // 0.0.
                    val unitHarga = foundUnit.harga ?: result.hpp ?: 0.0
                    val returHead = state.returHead

                    // When the unit has a supplier code it replaces the head's supplier, keeping
                    // the old name if the unit has none. Qty becomes the unit's stock.
                    state = state.copy(
                        returHead = if (!foundUnit.supplierKode.isNullOrBlank()) {
                            returHead.copy(
                                supplierKode = foundUnit.supplierKode,
                                namaSupplier = foundUnit.namaSupplier ?: returHead.namaSupplier
                            )
                        } else returHead,
                        inputKodeBrg = result.kode,
                        qty = foundUnit.stok,
                        hpp = unitHarga,
                        barang = baseItem,
                        selectedUnitId = foundUnit.id,
                        selectedUnitNama = foundUnit.nama ?: foundUnit.barcode ?: "",
                        selectedUnitNoDo = foundUnit.noDo
                    )
                    // A scanned unit skips the unit, variant and satuan steps and goes straight
                    // into the cart through addItem.
                    addItem()
                    return@launch
                }

                // Looks for units of this barang with status "TERSEDIA". A failed lookup counts as
                // none, so entry goes on to the variant check.
                val items = try {
                    sumberStok.unitBarangStatus(
                        result.kode,
                        "TERSEDIA"
                    )
                } catch (e: Exception) {
                    emptyList()
                }
                // When such units exist, the unit picker opens with the selection cleared and this
                // coroutine stops. selectUnit or dismissUnit continues from there.
                if (items.isNotEmpty()) {
                    // Munculkan dialog unit selection
                    state = state.copy(
                        inputKodeBrg = result.kode,
                        hpp = harga,
                        barang = baseItem,
                        focusTarget = ReturBeliState.FocusTarget.Barcode,
                        showUnitPopup = true,
                        unitItems = items,
                        selectedUnitId = null,
                        selectedUnitNama = ""
                    )
                    return@launch
                }

                val varianList = try {
                    sumberStok.varianBarang(result.kode)
                } catch (e: Exception) {
                    emptyList()
                }
                // The variant picker opens only when variants exist and the scan did not already
                // name one. A variant barcode preselects that variant instead.
                val needVarianPopup = varianList.isNotEmpty() && foundVarian == null
                val prefilledVarianList =
                    if (varianList.isNotEmpty()) varianList else emptyList()
                val prefilledVarianId =
                    if (foundVarian != null) foundVarian.id else null
                // Label is nilai1, plus " / nilai2" when nilai2 is set. Example: "Merah" and "XL"
                // give "Merah / XL", and "Merah" alone stays "Merah".
                val prefilledVarianItem =
                    if (foundVarian != null) (foundVarian.nilai1
                        ?: "") + (if (foundVarian.nilai2 != null) " / ${foundVarian.nilai2}" else "") else ""

                state = state.copy(
                    barang = baseItem,
                    inputKodeBrg = result.kode,
                    qty = 1.0,
                    hpp = harga,
                    konversi = konversi,
                    multiSatuanNama = targetSatuan,
                    showVarianPopup = needVarianPopup,
                    varianList = prefilledVarianList,
                    selectedVarianId = prefilledVarianId,
                    selectedVarianItem = prefilledVarianItem,
                    focusTarget = when {
                        // Focus goes to the barcode field while a variant choice is pending, to
                        // the unit field when multi-prices exist, and otherwise to qty.
                        varianList.isNotEmpty() -> ReturBeliState.FocusTarget.Barcode
                        multiPrices.isNotEmpty() -> ReturBeliState.FocusTarget.Satuan
                        else -> ReturBeliState.FocusTarget.Qty
                    },
                    multiPrices = multiPrices
                )

            } catch (e: Exception) {
                // Any exception from the repositories in this chain ends up as a Danger alert
                // showing its message.
                state = state.copy(
                    simpleAlertMessage = "Error: ${e.message}",
                    simpleAlertLevel = ToastLevel.Danger
                )
            }
        }
    }

    // Handlers that pick a variant, unit, barang, unit of measure, quantity, unit
    // price, tax type and supplier and write the result into the screen state.
    fun selectVarian(varian: snr.keikopos.db.entities.BarangVarianEntity) {
        // Builds the same "nilai1 / nilai2" label format that checkBarang uses for a scanned
        // variant.
        val label = buildString {
            append(varian.nilai1 ?: "")
            if (varian.nilai2 != null) append(" / ${varian.nilai2}")
        }
        // Closes the variant picker. Focus moves to the unit field when multi-prices exist,
        // otherwise to qty.
        state = state.copy(
            layoutVarianBrg = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = label,
            nextFocus = if (state.listMultiPrice.isNotEmpty()) {
                snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget.Satuan
            } else {
                snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget.Qty
            }
        )
    }

    fun dismissVarian() {
        // Clears the variant list and selection, so the item is added without a variant.
        state = state.copy(
            layoutVarianBrg = false,
            listVarian = emptyList(),
            selectedVarianId = null,
            selectedVarianLabel = ""
        )
    }

    fun selectUnit(unit: snr.keikopos.db.entities.BarangUnitEntity) {
        // Unit price falls back from the unit's harga to the selected barang's HPP, then to 0.0.
        val hppUnit = unit.harga ?: state.selectedBarang?.hpp ?: 0.0
        // The supplier changes only when the unit carries a non-blank supplier code. The supplier
        // name falls back to the current one.
        val newHead = state.returHead.let { head ->
            if (!unit.supplierKode.isNullOrBlank()) {
                head.copy(
                    supplier = unit.supplierKode,
                    namaSupplier = unit.namaSupplier ?: head.namaSupplier
                )
            } else head
        }
        // Quantity is set to the unit's stock and the unit field to the barang's base satuan. The
        // unit's DO number is kept for the cart line note.
        state = state.copy(
            layoutUnit = false,
            returHead = newHead,
            newBrgHrg = hppUnit,
            newBrgSatuan = state.selectedBarang?.satuan ?: "",
            newBrgQty = unit.stok,
            nextFocus = snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget.Qty,
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: "",
            selectedUnitNoDo = unit.noDo,
            listUnit = emptyList()
        )
    }

    fun dismissUnit() {
        // Clears the unit id, label and DO number so no unit data reaches the next cart line.
        state = state.copy(
            layoutUnit = false,
            listUnit = emptyList(),
            selectedUnitId = null,
            selectedUnitLabel = "",
            selectedUnitNoDo = null
        )
    }

    fun onBarangSelected(
        barang: v_BarangModel
    ) {
        // Closes the suggestion list before the lookup so it does not stay open over the form.
        state = state.copy(
            suggestionHistory = false
        )
        // Runs the full lookup by the chosen code, so variant, unit and multi-price handling apply
        // just as they do for a typed code.
        checkBarang(barang.kode)
    }

    fun onSatuanChange(satuan: String){
        // Without a selected barang a unit change has nothing to price and is ignored.
        val bRef = state.selectedBarang ?: return
        if (satuan != bRef.satuan) {
            // A unit missing from the multi-price list leaves every field as it was.
            val mPrice = state.listMultiPrice.find { it.satuan == satuan }
            if (mPrice != null) {
                val konversi = mPrice.qty ?: 1.0
                val hargaDasar = bRef.hpp ?: 0.0
                // Price is the base HPP times the unit ratio. Example: HPP 2,000 and BOX with qty
                // 10 give konversi 10 and price 20,000. A null qty counts as 1.0.
                state = state.copy(
                    newBrgSatuan = satuan,
                    konversiSatuan = konversi,
                    newBrgHrg = hargaDasar * konversi
                )
            }
        } else {
            val hargaDasar = bRef.hpp ?: 0.0
            // Going back to the base unit resets konversi to 1.0 and the price to the plain HPP.
            state = state.copy(
                newBrgSatuan = satuan,
                konversiSatuan = 1.0,
                newBrgHrg = hargaDasar
            )
        }
    }

    fun onQtyChange(value: Double) { state = state.copy(newBrgQty = value) }
    fun onHargaChange(value: Double) { state = state.copy(newBrgHrg = value) }

    fun onTipePpnChange(value: String) {
        state = state.copy(tipePpn = value)
    }

    fun onSupplierChange(kode: String){
        // Looks only in the supplier list already in state. An unknown code falls through to the
        // repository lookup below.
        val supplier = state.listSupplier.find { it.kode == kode }
        if (supplier != null){
             // Both branches clear the unpaid-invoice list and the chosen invoice, because they
             // belong to the previous supplier.
             state = state.copy(
                 returHead = state.returHead.copy(supplier = kode, namaSupplier = supplier.nama),
                 listFakturBelumLunas = emptyList(),
                 selectedFaktur = null
             )
        } else {
             state = state.copy(
                 returHead = state.returHead.copy(supplier = kode),
                 listFakturBelumLunas = emptyList(),
                 selectedFaktur = null
             )
             // Resolves the name asynchronously. The name is applied only if the head still holds
             // this code, so a later supplier change is not overwritten.
             scope.launch {
                  val dbSup = supplierRepository.getSupplierByKode(kode)
                 val name = dbSup?.nama
                  if (!name.isNullOrBlank() && state.returHead.supplier == kode) {
                      state = state.copy(returHead = state.returHead.copy(namaSupplier = name))
                  } else if (state.returHead.namaSupplier.isNullOrBlank() || state.returHead.namaSupplier == "RESERVED") {
                      state = state.copy(returHead = state.returHead.copy(namaSupplier = kode))
                  }
             }
        }
        // Runs right away, not after the async name lookup, and uses the supplier code just
        // written to the head.
        muatFakturBelumLunas()
    }

    // This file shows part 6 of 10 of the class ReturBeliViewModel. This part holds the
    // handlers for the purchase-return cart, the invoice picker and the unpaid-invoice loading.
    // Members used here and declared in other parts:
    //   private fun getLocalHutangRepository(): HutangRepository
    //   var state: ReturBeliState
    //   private fun resetInput()
    //   private fun refreshPaymentFields()
    //   fun updateFocusTarget(target: ReturBeliState.FocusTarget?)
    fun muatFakturBelumLunas() {
        val kode = state.returHead.supplier
        // Without a real supplier code (blank or "000") the invoice list is emptied and no query
        // runs.
        if (kode.isNullOrBlank() || kode == "000") {
            state = state.copy(fakturBelumLunas = emptyList(), isFetchingFaktur = false)
            return
        }
        // The fetching flag is set synchronously, before the coroutine starts, so the picker shows
        // loading at once.
        state = state.copy(isFetchingFaktur = true)
        scope.launch {
            try {
                val repo = getLocalHutangRepository()
                val sisaFaktur = repo.getUnpaidInvoices(kode)
                // Each unpaid invoice is converted with toFakturPilihan into the form the picker
                // displays.
                val mapped = sisaFaktur.map { it.toFakturPilihan() }
                state = state.copy(fakturBelumLunas = mapped, isFetchingFaktur = false)
            } catch (e: Exception) {
                println("Error memuat faktur belum lunas: ${e.message}")
                // On failure only the fetching flag is cleared, and the invoice list keeps its
                // previous contents.
                state = state.copy(isFetchingFaktur = false)
                AppErrorLog.lapor(
                    "UI",
                    "muatFakturBelumLunas",
                    "Error memuat faktur belum lunas: ${e.message}",
                    e::class.simpleName
                )
            }
        }
    }

    fun bukaPilihFaktur() {
        state = state.copy(showPilihFaktur = true)
    }

    fun tutupPilihFaktur() {
        state = state.copy(showPilihFaktur = false)
    }

    fun onFakturPotongSelected(faktur: FakturPilihan?) {
        // Picking closes the dialog. A null faktur clears the invoice to be deducted.
        state = state.copy(showPilihFaktur = false, fakturYangDipotong = faktur)
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(lokasiBeliKode = kode)
    }

    fun addItem() {
        // Nothing is added until a barang has been selected.
        val brg = state.selectedBarang ?: return

        // Find an existing cart line with the same barang, satuan2, variant and unit;
        // any difference means a separate cart line.
        val existing = state.cartItems.find {
            // Lines merge only when barang, satuan2, variant and unit all match. Any difference
            // gives a separate cart line.
            it.kodeBarang == brg.kode && it.satuan2 == state.satuan2 &&
                it.varianId == state.selectedVarianId && it.unitId == state.selectedUnitId
        }

        val newCartItems: List<ReturBeliModel>
        if (existing != null) {
            // Merged qty is kept in base units. Example: 12 in the line plus input 2 at konversi 1
            // gives 14, and the total is 14 times the line's existing harga.
            val newQty = (existing.qty ?: 0.0) + state.inputQty * state.konversi
            val updated = existing.copy(qty = newQty, total = newQty * (existing.harga ?: 0.0))
            // The merged line replaces its original by id and keeps its position in the cart.
            newCartItems = state.cartItems.map { if (it.id == existing.id) updated else it }
        } else {
            val now = DateTimeUtils.getCurrentDateTimeString()
            val base = state.returHead
            val varianLabel = state.selectedVarianLabel

            // Display label with variant and unit.
            val nama = buildString {
                // Display name example: "Kopi" with variant "Merah" and unit "U01" gives "Kopi
                // (Merah) [U01]".
                append(brg.nama ?: "")
                if (varianLabel.isNotBlank()) append(" ($varianLabel)")
                if (state.selectedUnitLabel.isNotBlank()) append(" [${state.selectedUnitLabel}]")
            }

            // QTY arrives in input satuan; convert to satuan1.
            val qtySatuan1 = state.inputQty * state.konversi
            // HARGA and HPP are converted to satuan1 (÷ konversi).
            val hppExPpn = hitungHppByTipePpn(state.inputHarga, state.inputTipePpn, state.ppnRate)
            // Example: price 18,000 per DUS, konversi 12, qty 2 gives qty 24 in base units, harga
            // 1,500 and total 36,000.
            val hpp1 = hppExPpn / state.konversi
            val hargaSatuan1 = state.inputHarga / state.konversi
            val totalSatuan2 = state.inputHarga * state.inputQty

            val newCartItem = ReturBeliModel(
                idItem = UUID.randomUUID().toString(),
                noTransaksi = base.noTrx,
                tgl = now,
                nomor = state.cartItems.size + 1,
                kodeBarang = brg.kode,
                namaBarang = nama,
                qty = qtySatuan1,
                satuan = brg.satuan,
                harga = hargaSatuan1,
                total = totalSatuan2,
                ket = state.selectedUnitNoDo?.takeIf { it.isNotBlank() }?.let { "No.DO: $it" },
                lokasi = state.selectedLokasi,
                varianId = state.selectedVarianId,
                cogs = hpp1,
                bkp = brg.bkp,
                satuan2 = state.satuan2,
                konversi = state.konversi,
                unitId = state.selectedUnitId
            )
            newCartItems = state.cartItems + newCartItem
        }

        // The cart is written first so that refreshPaymentFields below sees the new grand total.
        state = state.copy(cartItems = newCartItems)

        // Reset input
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
    }


    /** Tambah barang ke item retur. Menggabung jika barang sama & tanpa varian/unit. */
    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        // Map keys are ignored and only the barang/qty pairs are used. A quantity below 1 is
        // raised to 1.0, for example 0.5 becomes 1.0.
        items.forEach { (_, pair) ->
            val barang = pair.first
            val rawQty = pair.second.coerceAtLeast(1.0)
            val harga  = barang.hpp ?: 0.0
            // Merges only with a line for the same barang that has neither variant nor unit.
            val existing = state.cartItems.find {
                it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null
            }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + rawQty
                // The merged subtotal uses the barang's current HPP, not the price already stored
                // on the line.
                val updated = existing.copy(qty = newQty, subtotal = newQty * harga)
                state = state.copy(
                    cartItems = state.cartItems.map { if (it.id == existing.id) updated else it }
                )
            } else {
                // New lines are in the base unit with ratio 1.0 and no batch or lot, numbered as
                // the cart size plus one.
                state = state.copy(
                    cartItems = state.cartItems + ReturBeliModel(
                        id = UUID.randomUUID().toString(),
                        noTrx = state.returHead.noTrx,
                        tglTrx = DateTimeUtils.getCurrentDateTimeString(),
                        itemKe = state.cartItems.size + 1,
                        kodeBarang = barang.kode,
                        namaBarang = barang.nama ?: barang.kode,
                        qty = rawQty,
                        satuan = barang.satuan,
                        hpp = harga,
                        subtotal = harga * rawQty,
                        lokasiId = state.selectedLokasi,
                        batchId = null,
                        lotId = null,
                        isBkp = barang.bkp,
                        kodeSatuan = barang.satuan,
                        rasio = 1.0
                    )
                )
            }
        }
        // Payment fields are refreshed once after the whole batch, not after each barang.
        refreshPaymentFields()
        updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
    }

    /** Reset input barang (siap entri berikutnya). */
    private fun resetInput() {
        // Only entry fields are cleared. The cart, head, supplier and payment stay as they are.
        state = state.copy(
            barcodeInput = "",
            qtyInput = 1.0,
            hargaInput = 0.0,
            selectedBarang = null,
            barangSuggestions = emptyList(),
            showSatuanDialog = false,
            satuanOptions = emptyList(),
            selectedSatuan = null,
            catatanItem = "",
            selectedVarian = null,
            selectedVarianId = null,
            selectedVarianItem = "",
            selectedUnitId = null,
            selectedUnitNama = ""
        )
    }

    fun onNonTunaiChange(value: Double) {
        // Batasi nilai non-tunai ke 0..grandTotal; sisanya menjadi tunai.
        val clamped = when {
            value.isNaN() -> 0.0
            value < 0.0 -> 0.0
            value > state.grandTotal -> state.grandTotal
            else -> value
        }
        state = state.copy(
            returHead = state.returHead.copy(
                grandTotal = state.grandTotal,
                tunai = state.grandTotal - clamped,
                nonTunai = clamped
            )
        )
    }

    /** Saat pembelian atau nominal berubah, hitung ulang tunai/grandTotal. */
    private fun refreshPaymentFields() {
        val grand = state.grandTotal
        val existingNon = state.returHead.nonTunai ?: 0.0
        // The earlier non-cash amount is kept but re-clamped to the new total. Example: non-cash
        // 80,000 with the total dropping to 50,000 gives non-cash 50,000 and cash 0.
        val nonTunai = if (existingNon < 0.0) 0.0 else if (existingNon > grand) grand else existingNon
        val tunai = grand - nonTunai
        state = state.copy(returHead = state.returHead.copy(grandTotal = grand, tunai = tunai, nonTunai = nonTunai))
    }

    /** Buka dialog pilih batch untuk item index @index. Init dengan nilai existing dari cart. */
    fun openBatchDialog(index: Int) {
        // An index outside the cart or a line without a barang code opens no dialog.
        val item = state.cartItems.getOrNull(index) ?: return
        val kodeBarang = item.kodeBarang ?: return
        // The batch list is read synchronously through runBlocking before the dialog opens. Any
        // failure gives an empty list.
        val batches = try { runBlocking { sumberStok.batchBarang(kodeBarang) } } catch (_: Exception) { emptyList() }
        // The dialog starts from the line's current batch number and expiry, with empty strings
        // when they are null.
        state = state.copy(
            showBatchDialog = true,
            batchDialogIndex = index,
            batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = item.tglExpired ?: "",
            batchDialogBatches = batches,
        )
    }

    fun closeBatchDialog() {
        state = state.copy(showBatchDialog = false)
    }

    /** User konfirmasi pilihan batch dari dialog → tulis ke item cart. */
    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // The index is checked again because the cart may have changed while the dialog was open.
        // An out-of-range index is ignored and the dialog stays open.
        if (idx !in state.cartItems.indices) return
        val item = state.cartItems[idx]
        val newCart = state.cartItems.toMutableList().also { list ->
            list[idx] = item.copy(
                noBatch = noBatch.ifBlank { null },
                tglExpired = tglExpired.ifBlank { null }
            )
        }
        state = state.copy(showBatchDialog = false, cartItems = newCart)
    }

    /** Hapus item @index dari tabel. Auto-refresh payment fields. */
    fun removeItem(index: Int) {
        // The index must be within cartItems, because removeAt throws for any other value.
        val newList = state.cartItems.toMutableList().apply { removeAt(index) }
        state = state.copy(cartItems = newList)
        refreshPaymentFields()
    }

    fun saveTransaction() {
        // An empty cart returns before the loading flag is set, so nothing is saved and the UI
        // does not change.
        if (state.cartItems.isEmpty()) return

        // Aktifkan loading saat klik Simpan
        state = state.copy(isLoading = true)

        val tanggalSekarang = DateTimeUtils.getCurrentDateTimeString()
        // The head's existing number is reused, so the details below carry the same number as the
        // head.
        val noTrxBaru = state.returHead.noTrx

        // PERHITUNGAN TUNAI
        val totalNonTunai = state.returHead.nonTunai ?: 0.0
        val totalTunai = state.grandTotal - totalNonTunai

        // The head gets the current time, the totals from state and the BG fields. The deducted
        // invoice number is filled only for the "potong_nota" payment method.
        val headToSave = state.returHead.copy(
            tgl = tanggalSekarang,
            subTotal = state.totalBayar,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppn = state.ppnAmount,
            grandTotal = state.totalBayar,
            hpp = state.totalBayar - totalNonTunai,
            nonTunai = totalNonTunai,
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG,
            tipePpn = state.inputTipePpn,
            noTrxPotong = if (state.metodeBayar == "potong_nota") state.fakturPotong?.noTrx else null,
        )

        // Every detail line is stamped with the head's number before saving.
        val detailsToSave = state.cartItems.map { item ->
            item.copy(noTrx = noTrxBaru)
        }

        scope.launch {
            // The head and details are built before launching, so edits made during the save do
            // not change what is written.
            performSaveTransaction(headToSave, detailsToSave, tanggalSekarang, noTrxBaru)
        }
    }

    fun deleteHistory(item: ReturBeliHeadModel) {
        // The delete runs immediately for a user with the "Editing" permission. Otherwise it is
        // stored and runs only after confirmAuth accepts a password.
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch { deleteHistoryEntry(item) }
        }
    }

    fun undeleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)

            scope.launch { undeleteHistoryEntry(item) }
        }
    }

    @JvmName("ambilLocalReturBeliRepository")
    private fun getLocalReturBeliRepository() = localReturBeliRepository
    @JvmName("ambilLocalHutangRepository")
    private fun getLocalHutangRepository() = localHutangRepository

    /**
     * The date and number arguments are passed on to saveTransactionRecord in swapped order.
     */
    private suspend fun performSaveTransaction(head: ReturBeliHeadModel, details: List<ReturBeliModel>, tanggal: String, noTrx: String) =
        saveTransactionRecord(head, details, noTrx, tanggal)

    private suspend fun deleteHistoryEntry(item: ReturBeliHeadModel) = deleteHistoryTransaction(item)

    private suspend fun undeleteHistoryEntry(item: ReturBeliHeadModel) = undeleteTransactionAndReload(item)

    @JvmName("aturAvailableBanks")
    private fun setAvailableBanks(banks: List<String>) { availableBanks = banks }

    /** Setelah retur tersimpan: di mode server, kirim retur ke server sesi tanpa menunggu sinkron latar. */
    internal suspend fun notifySaved() {
        // Without a sync repository nothing is sent. Otherwise the head table is sent before the
        // detail table.
        if (repositorySwitcher.syncRepository == null) return
        try {
            snr.keikopos.services.SinkronData.kirim("ReturBeliHead")
            snr.keikopos.services.SinkronData.kirim("ReturBeliDetail")
        } catch (e: Exception) {
            // A send failure is only logged. The caller sees no exception.
            AppErrorLog.lapor("UI", "notifySaved", "Kirim retur beli gagal: ${e.message}", e::class.simpleName)
        }
    }

    fun onHistoryExpand(noTrx: String) {
        // Expanding the note that is already open closes it instead.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }

        state = state.copy(expandedNoTrx = noTrx)

        // Details are fetched once per note and cached in expandedDetails. A failed fetch stores
        // nothing, so the next expand tries again.
        if (!state.expandedDetails.containsKey(noTrx)) {
            scope.launch {
                try {
                    val repo = getLocalReturBeliRepository()
                    val details = repo.getDetails(noTrx)

                    // Null details are cached as an empty list, so the "no items" warning appears
                    // only on the first expand.
                    state = state.copy(
                        expandedDetails = state.expandedDetails + (noTrx to (details ?: emptyList())),
                    )

                    // Jika data trx kosong, beri tahu user lewat toast.
                    if (details.isNullOrEmpty()) {
                        state = state.copy(
                            message = "Nota $noTrx tidak punya item",
                            toastLevel = ToastLevel.Warning,
                        )
                    }
                } catch (e: Exception) {
                    println("Error loading details: ${e.message}")
                    state = state.copy(
                        message = "Gagal memuat detail nota $noTrx: ${e.message}",
                        toastLevel = ToastLevel.Danger,
                    )
                }
            }
        }
    }

    // ── Nama lain aksi yang dipakai bagian layar ──────────────────────────────────
    fun deleteItem(index: Int) = removeItem(index)
    fun AksiReturBeliLimaPuluhSembilan(filter: String) = onDateFilterChange(filter)
    fun AksiReturBeliEmpatPuluhEnamRampung(start: String, end: String) = applyCustomDateRange(start, end)
    /** Saring riwayat menurut supplier: nama/kode supplier dipakai sebagai kata cari. */
    fun AksiReturBeliEmpatPuluhEnam(supplier: String) { onSearchTermChange(supplier); onPageChange(1) }
    /**
     * Stores the term and then reloads from page 1 through onPageChange.
     */
    fun AksiReturBeliTigaPuluhEmpat(kata: String) { onSearchTermChange(kata); onPageChange(1) }
    fun AksiReturBeliEmpatPuluhTujuh(tampil: Boolean) = onTampilkanYangDihapusChange(tampil)
    fun AksiReturBeliEmpatPuluhSembilan(head: ReturBeliHeadModel, showRiwayat: Boolean) = deleteHistory(head)
    fun AksiRestoreHeadById(head: ReturBeliHeadModel, showRiwayat: Boolean) = undeleteHistory(head)
    fun AksiReturBeliTujuhPuluhSatu(noTrx: String) = onHistoryExpand(noTrx)
    fun AksiReturBeliTigaPuluhTiga(page: Int) = onPageChange(page)
    fun AksiReturBeliPuluhSatu(size: Int) = onPageSizeChange(size)
    suspend fun muatRiwayatAkhirny() = loadHistory()
    /**
     * Resets to page 1 and reloads within the caller's coroutine, so it returns only after the
     * load ends.
     */
    suspend fun executeSearchOnce() { state = state.copy(currentPage = 1); loadHistory() }

    /** Ubah qty baris keranjang [index] (dalam satuan barisnya); nilai baris ikut. */
    fun AksiReturBeliDuaPuluhDuaKeduaBelas(index: Int, qty: Double) {
        // An index outside the cart is ignored.
        val item = state.cartItems.getOrNull(index) ?: return
        // A missing or non-positive konversi counts as 1.0.
        val k = item.konversi?.takeIf { it > 0.0 } ?: 1.0
        // Input qty is in the line's own unit. Example: konversi 12, qty 3 and harga 1,500 give a
        // stored qty of 36 and a subtotal of 54,000.
        val baru = item.copy(qty = qty * k, subtotal = qty * (item.harga ?: 0.0) * k)
        state = state.copy(cartItems = state.cartItems.toMutableList().apply { set(index, baru) })
        refreshPaymentFields()
    }

    /** Aksi dari lembar riwayat versi HP. */
    fun onAction(action: ReturBeliHeadAction) {
        // Both head-selection actions and ToggleExpand all go to onHistoryExpand, so selecting the
        // open note again closes it.
        when (action) {
            is ReturBeliHeadAction.SelectHead -> onHistoryExpand(action.head.noTrx)
            is ReturBeliHeadAction.SelectHeadOnMobileOnly -> onHistoryExpand(action.head.noTrx)
            is ReturBeliHeadAction.ApplyDateFilter -> onDateFilterChange(action.filter)
            is ReturBeliHeadAction.UpdateHistoryStartDate -> onStartDateChange(action.date)
            is ReturBeliHeadAction.UpdateHistoryEndDate -> onEndDateChange(action.date)
            is ReturBeliHeadAction.ApplyCustomDateRange -> applyCustomDateRange(action.start, action.end)
            is ReturBeliHeadAction.UpdateSearchTerm -> onSearchTermChange(action.term)
            is ReturBeliHeadAction.ToggleExpand -> onHistoryExpand(action.noTrx)
            is ReturBeliHeadAction.ChangeHistoryPage -> onPageChange(action.page)
            is ReturBeliHeadAction.ChangeHistoryPageSize -> onPageSizeChange(action.size)
        }
    }

    /** Barang terpilih lewat cari/scan dimasukkan ke form (kode diperiksa seperti ketik kode). */
    fun tambahBarang(barang: v_BarangModel, barcode: String? = null) = onBarangSelected(barang)

    /** Beberapa barang sekaligus, qty 1 per barang. */
    fun tambahBarangMulti(items: List<v_BarangModel>) = addMultipleBarangs(items.associate { it.kode to (it to 1.0) })

    /** Barang hasil pilih banyak di layar lama: qty per barang. */
    @JvmName("addMultipleBarangEntity")
    fun addMultipleBarangs(items: Map<snr.keikopos.db.entities.BarangEntity, Int>) =
        addMultipleBarangs(items.entries.associate { (b, q) ->
            b.kode to (v_BarangModel(kode = b.kode, nama = b.nama.orEmpty(), satuan = b.satuan, hpp = b.hpp, harga = b.h_jual) to q.toDouble())
        })

    /** Hasil scan kamera: cari barangnya, lalu [onFound] dengan barang dan kode yang terbaca. */
    fun proccesBarcode(barcode: String, onFound: (v_BarangModel, String) -> Unit) {
        scope.launch {
            // Tries a direct code lookup at the current location first.
            val b = barangRepository.getVBarangByKodePreferLokasi(barcode, state.selectedLokasi)
            // On a hit the callback gets the barang and the scanned code. Otherwise the code goes
            // into the input and the full lookup chain runs, which may open the find dialog.
            if (b != null) onFound(b, barcode) else { onKodeInputChange(barcode); checkBarang(barcode) }
        }
    }

    /** Hasil scan kartu supplier: pilih supplier berkode itu, atau [onNotFound] bila tidak ada. */
    fun filterSupplier(barcode: String, onNotFound: () -> Unit) {
        // Only codes already in the loaded supplier list are accepted. Anything else calls
        // onNotFound.
        if (state.listSupplier.any { it.kode == barcode }) onSupplierChange(barcode) else onNotFound()
    }

    fun cariFaktur(kata: String) { state = state.copy(fakturSearchQuery = kata) }
    fun pilihFakturRetur(faktur: FakturPilihan) = onFakturPotongSelected(faktur)
    fun selectBatch(noBatch: String, tglExpired: String) = onBatchDialogSelect(noBatch, tglExpired)

    // ── Saran barang saat mengetik kode (form input) ────────────────────────────
    /** Saran barang untuk kode/nama yang diketik: (barang, urutan mulai 1). */
    var listSuggest by mutableStateOf<List<Pair<v_BarangModel, Int>>>(emptyList())
        /**
         * Each suggestion is paired with its 1-based position, which isKodeBarangDuplicate looks
         * up.
         */
        private set
    /**
     * -1 means no suggestion is highlighted.
     */
    var highlightedSuggestionIndex by mutableStateOf(-1)
        private set

    fun updateInputKodeBrg(value: String) {
        onKodeInputChange(value)
        // Any edit removes the highlight, so Enter after typing does not pick a stale suggestion.
        highlightedSuggestionIndex = -1
        val kata = value.trim()
        // Fewer than 2 characters after trimming give no suggestions. Otherwise code, name or
        // barcode are matched case-insensitively and the first 8 matches are kept.
        listSuggest = if (kata.length < 2) emptyList() else barangRepository.getVBarangList()
            .filter { it.kode.contains(kata, true) || it.nama.contains(kata, true) || it.barcode?.contains(kata, true) == true }
            .take(8).mapIndexed { i, b -> b to i + 1 }
    }

    /**
     * Moving down stops at the last suggestion and does nothing when the list is empty.
     */
    fun moveHighlightDown() { if (listSuggest.isNotEmpty()) highlightedSuggestionIndex = (highlightedSuggestionIndex + 1).coerceAtMost(listSuggest.lastIndex) }
    /**
     * Moving up stops at -1, which means no highlight.
     */
    fun moveHighlightUp() { highlightedSuggestionIndex = (highlightedSuggestionIndex - 1).coerceAtLeast(-1) }

    /** Isi kode dengan saran yang sedang disorot. */
    fun autoCompleteWithHighlighted() {
        // With no highlight, getOrNull returns null and the input is left as typed.
        listSuggest.getOrNull(highlightedSuggestionIndex)?.let { onKodeInputChange(it.first.kode) }
    }

    /** True bila barang saran ke-[urutan] sudah ada di keranjang. */
    fun isKodeBarangDuplicate(urutan: Int): Boolean =
        listSuggest.firstOrNull { it.second == urutan }?.first?.kode?.let { k -> state.cartItems.any { it.kodeBarang == k } } ?: false

    /** Enter di kode: pakai saran tersorot bila ada, lalu periksa kodenya. */
    fun selectItemBarang() {
        // Fills in the highlighted code first, then closes the list, then runs the lookup on the
        // input.
        autoCompleteWithHighlighted()
        listSuggest = emptyList()
        checkBarang()
    }

    fun updateLokasi(kode: String) = onLokasiChange(kode)
    fun updateSatuan2(satuan: String) = onSatuanChange(satuan)
    fun updateInputQty(value: Double) = onQtyChange(value)
    fun updateInputHarga(value: Double) = onHargaChange(value)
    /**
     * Enter in the price field adds the current entry to the cart.
     */
    fun handleEnterOnHarga() = addItem()

    fun consumeToast() {
        // Clears the message once the toast has been shown, so it does not appear again.
        state = state.copy(message = null)
    }

    fun resetFocus() {
        // Uses the None target, unlike updateFocusTarget, which also accepts null.
        state = state.copy(focusTarget = ReturBeliState.FocusTarget.None)
    }

    fun updateFocusTarget(target: ReturBeliState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun toggleSupplierInfo() {
        state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded)
    }

    // --- FITUR FIND ITEM LOGIC ---
    fun openFindBarang() {
        state = state.copy(showFindBarangDialog = true)
    }

    fun closeFindBarang() {
        state = state.copy(showFindBarangDialog = false)
    }

    fun onBankChange(bank: String) {
        // Only the part before " - " is kept. Example: "1102 - BANK A" stores "1102".
        state = state.copy(
            returHead = state.returHead.copy(bankPelanggan = bank.substringBefore(" - ").trim()),
        )
    }

    // --- LOGIKA TRANSAKSI ---
    fun onMetodeBayarChange(key: String) {
        // The card flag is true only for "non_tunai". An unknown key changes these two fields and
        // nothing else.
        state = state.copy(
            isCardPayment = (key == "non_tunai"),
            metodeBayarText = key
        )
        // "kredit" and "potong_nota" zero both cash and non-cash. "bg" and "non_tunai" put the
        // whole total in non-cash, and "tunai" puts it in cash.
        when (key) {
            "kredit" -> {
                state = state.copy(
                    returHead = state.returHead.copy(bayarTunai = 0.0, bayarNonTunai = 0.0, bankName = null)
                )
            }
            "bg" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        bayarTunai = 0.0,
                        bayarNonTunai = state.totalBayar,
                        bankName = null
                    )
                )
            }
            "tunai" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayar = state.totalBayar,
                        bayarTunai = state.totalBayar,
                        bayarNonTunai = 0.0,
                        bankName = null
                    )
                )
            }
            "non_tunai" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayar = state.totalBayar,
                        bayarTunai = 0.0,
                        bayarNonTunai = state.totalBayar
                    )
                )
            }
            "potong_nota" -> {
                state = state.copy(
                    returHead = state.returHead.copy(bayarTunai = 0.0, bayarNonTunai = 0.0, bankName = null)
                )
                // Invoices are loaded only when the list is still empty, so a list already loaded
                // for this supplier is reused.
                if (state.listFakturBelumLunas.isEmpty()) {
                    muatFakturBelumLunas()
                }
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
        state = state.copy(bankBG = value)
    }

    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPayment = enabled)
        val total = state.totalBayar
        // On puts the whole total in non-cash and keeps the bank. Off puts it all in cash and
        // clears the bank.
        if (enabled) {
            state = state.copy(
                returHead = state.returHead.copy(
                    totalBayar = total,
                    bayarTunai = 0.0,
                    bayarNonTunai = total
                )
            )
        } else {
            state = state.copy(
                returHead = state.returHead.copy(
                    totalBayar = total,
                    bayarTunai = total,
                    bayarNonTunai = 0.0,
                    bankName = null
                )
            )
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                val coARepo = repositorySwitcher.getCoARepository()
                // 1. Cari Grup dengan kategoriId = 1
                val allGroups = coARepo.getAllGroups().first()
                // Step 1 keeps the ids of groups whose categoryId is 1.
                val bankGroupIds = allGroups
                    .filter { it.categoryId == 1 }
                    .map { it.id }
                    .toSet()

                // 2. Cari Header yang groupId-nya termasuk ID grup tersebut dan namanya mengandung "BANK"
                val allHeaders = coARepo.getAllHeaders().first()
                // Step 2 keeps headers in those groups whose name contains "BANK", ignoring case.
                val bankHeaderIds = allHeaders
                    .filter { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()

                // 3. Ambil item Akun yang headerId-nya sesuai dengan ID Header Bank tersebut
                val allAkun = coARepo.getAllAkun().first()
                // Step 3 lists the accounts under those headers as "kodeAkun - nama", the format
                // onBankChange splits.
                val bankAkunList = allAkun
                    .filter { it.headerId in bankHeaderIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }

                // Update State
                setAvailableBanks(bankAkunList)
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
                AppErrorLog.lapor("UI", "loadBankList", "Error loading banks: ${e.message}", e::class.simpleName)
            }
        }
    }

    /**
     * Holds one deferred action. A second checkAuthorization before confirmation replaces the
     * first.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    // ─── Authorization Flow ──────────────────────────────────────────

    /**
     * Fungsi ini akan dipanggil ketika user mencoba melakukan aksi yang membutuhkan hak akses tinggi.
     * - Jika user aktif (sudah login) memiliki izin "Editing", maka 'action' akan dieksekusi langsung.
     * - Jika tidak, sistem akan membuka Dialog (Auth Modal) untuk meminta Password dari user
     *   lain yang memiliki izin "Editing".
     *
     * @param action Callback (lambda) yang berisi logika yang ingin dijalankan jika otorisasi berhasil.
     */
    fun checkAuthorization(action: () -> Unit) {
        // A session without access rights is treated like a user without "Editing" and goes to the
        // password dialog.
        val currentHakAkses = sessionManager.getCurrentHakAkses()

        // Cek apakah level user aktif memiliki permission "Editing" berdasarkan fungsi extension:
        // snr.keikopos.db.entities.hasPermission: HakAksesEntity.hasPermission(permission: String): Boolean
        if (currentHakAkses != null && currentHakAkses.hasPermission("Editing")) {
            // Jika diizinkan langsung, lanjutkan eksekusi
            action()
        } else {
            // Simpan aksi asli ke memory class reference agar bisa dieksekusi nanti lepas dari Dialog
            pendingAuthAction = action
            
            // Siapkan data user yang 'berwenang' untuk ditampilkan di modal dialog.
            scope.launch {
                // Authorized users are those whose level appears among the access levels holding
                // "Editing". A null level counts as "".
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                
                // Rekam daftar dari `HakAksesModel.level` untuk hak akses yang punya rights valid "Editing"
                val authorizedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }

                val authUsers = allUsers.filter { 
                    (it.level ?: "") in authorizedLevels 
                }

                state = state.copy(
                    authState = state.authState.copy(
                        showAuthDialog = true,
                        authUsers = authUsers.map {
                            // The password is set to "" in the user copies placed in state, so the
                            // dialog never holds stored passwords.
                            UserEntity(
                                it.id, it.userId, it.userName, "",
                                it.level, it.rowVersion, it.isDeleted, 0
                            )
                        },
                        // Konversi UsersModel pertama menjadi UserEntity
                        selectedAuthUser = authUsers.firstOrNull()?.let {
                            // The first authorized user is preselected, and stays null when none
                            // exist.
                            UserEntity(
                                it.id, it.userId, it.userName, "",
                                it.level, it.rowVersion, it.isDeleted, 0
                            )
                        }, // Secara otomatis load default
                        authPasswordInput = "",
                        authPasswordError = null
                    )
                )
            }
        }
    }

    // Penangan Event Interaksi Dialog Modal Auth
    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(
            authState = state.authState.copy(selectedAuthUser = user)
        )
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(
            authState = state.authState.copy(authPasswordInput = value)
        )
    }

    fun closeAuth() {
        state = state.copy(
            authState = state.authState.copy(showAuthDialog = false)
        )
        // Closing discards the pending action, so the delete or restore never runs.
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // Without a selected user nothing happens.
        val selectedUser = state.authState.selectedAuthUser ?: return
        val passwordInput = state.authState.authPasswordInput

        scope.launch {
            // Ambil password tersimpan langsung dari repository, bukan dari UI state
            val allHakAkses = hakAksesRepository.getAllHakAkses()
            val authorizedLevels = allHakAkses
                .filter { it.hasPermission("Editing") }
                .map { it.level }
            // The user is read again and must still hold an authorized level, so a level changed
            // since the dialog opened is refused.
            val storedUser = userRepository.getAllUsers()
                .firstOrNull { it.id == selectedUser.id && (it.level ?: "") in authorizedLevels }
            val storedPassword = storedUser?.password

            // Cek password validasi standardisasi
            if (storedPassword != null && MessageDigest.isEqual(
                    storedPassword.toByteArray(Charsets.UTF_8),
                    passwordInput.toByteArray(Charsets.UTF_8)
                )
            ) {
                // Password cocok (Berdasarkan selection dropdown). Close dan eksekusi!
                val action = pendingAuthAction
                state = state.copy(
                    authState = state.authState.copy(showAuthDialog = false)
                )
                pendingAuthAction = null
                action?.invoke()
            } else {
                // Berikan preview visual error bila wrong-password dari ini list.
                state = state.copy(
                    authState = state.authState.copy(authPasswordError = "Password salah")
                )
            }
        }
    }
}
