/*
 * Holds the whole purchase screen in a single Compose state value. Every action replaces that
 * value with a copy, so the UI always redraws from one complete snapshot. When the view model is
 * created, it starts loading suppliers, locations, the company PPN setting and the OCR session
 * settings, checks for a pending transaction snapshot, and starts the auto-save. Actions defined
 * as extensions elsewhere reach repositories through the getters here. History actions reset the
 * page and reload, and the authorization dialog holds one pending action until a correct password
 * releases it. The top-level functions at the end forward to view model members and add a few
 * lookups on BarangRepository.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

/**
 * View model layar pembelian. Sebagian besar aksinya berupa fungsi ekstensi di berkas
 * Pembelian*.kt dan OcrFakturAction.kt; kelas ini memegang state, scope, repository sesi, dan
 * aksi form/riwayat yang tidak ada di berkas-berkas itu.
 */
class PembelianViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
) : ViewModel() {
    /** Semua aksi berjalan di thread UI (viewModelScope), jadi perubahan state tidak saling menimpa. */
    internal val scope: CoroutineScope get() = viewModelScope

    /**
     * The form opens first because showList is false. The history filter starts at "Hari Ini",
     * which is one of the four options listed alongside it.
     */
    var state by mutableStateOf(PembelianState(showList = false, historyDateFilter = "Hari Ini", historyDateOptions = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom")))

    /**
     * These are getters, not stored values: each read asks repositorySwitcher again, so a change
     * of data source applies on the next call. Both repository and barangRepository return
     * repositorySwitcher.barangRepository.
     */
    internal val beliRepository get() = repositorySwitcher.beliRepository
    internal val localBeliRepository get() = repositorySwitcher.localBeliRepository
    internal val barangRepository get() = repositorySwitcher.barangRepository
    internal val repository get() = repositorySwitcher.barangRepository
    internal val sumberStok get() = repositorySwitcher.sumberDataStok
    internal val userRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    internal val supplierRepository get() = repositorySwitcher.supplierRepository
    internal val lokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val tempTransaksiRepository get() = repositorySwitcher.tempTransaksiRepository

    /**
     * Set before the authorization dialog is shown. closeAuth clears it without running it, and
     * confirmAuth takes it and runs it once.
     */
    internal var pendingAuthAction: (() -> Unit)? = null

    /** True setelah snapshot transaksi tertunda dihapus: perubahan berikutnya tidak disimpan otomatis lagi. */
    internal var tempAutoSaveSuppressed = false

    /**
     * muatAwal is launched and not awaited, so checkTempSnapshot and startTempAutoSave may run
     * before its state update has landed.
     */
    init {
        scope.launch { muatAwal() }
        checkTempSnapshot()
        startTempAutoSave()
    }

    /** Supplier, lokasi, setelan PPN dan OCR sesi, lalu nota baru. */
    private suspend fun muatAwal() {
        // Load failures are swallowed. A missing company gives null, which leads to the non-PKP
        // settings below, and a failed list becomes empty.
        val perusahaan = runCatching { repositorySwitcher.perusahaanRepository.getPerusahaan() }.getOrNull()
        val lokasi = runCatching { lokasiRepository.getLokasiList() }.getOrDefault(emptyList())
        // A non-blank selectedLokasi is kept; otherwise the first location's kode is used, or "TK"
        // when there are no locations. With pkp == 1 the rate is ppnVal (0.0 if null) and the type
        // is EXCLUDED; any other value gives 0.0 and NON_PPN. The providers string "a, ,b" becomes
        // ["a", "b"].
        state = state.copy(
            listSupplier = runCatching { supplierRepository.getSupplierList() }.getOrDefault(emptyList()),
            listLokasi = lokasi,
            selectedLokasi = state.selectedLokasi.ifBlank { lokasi.firstOrNull()?.kode ?: "TK" },
            ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0,
            inputTipePpn = if (perusahaan?.pkp == 1) "EXCLUDED" else "NON_PPN",
            ocrApiKey = sessionManager.ocrApiKey,
            ocrModel = sessionManager.ocrModel,
            ocrProviders = sessionManager.ocrProviders.split(',').map { it.trim() }.filter { it.isNotBlank() },
            ocrBaseUrl = sessionManager.ocrBaseUrl,
        )
        // A new nota is started only when the header has no number yet, so a header that already
        // holds one is left as it is.
        if (state.beliHead.noTrx.isNullOrBlank()) newTransaction()
    }

    /**
     * Nota baru (nomor faktur diisi kasir): supplier belum dipilih (baca faktur OCR hanya mengisi
     * supplier yang masih kosong; [simpan] memakai UMUM "000" bila tetap kosong), keranjang dan
     * isian kosong.
     */
    fun newTransaction() {
        // Turns auto-save back on after a snapshot deletion turned it off.
        tempAutoSaveSuppressed = false
        // Resets the whole nota: header with the session user as both userId and kasir, today's
        // date, TUNAI payment, no BG data, no down payments, no pending barang or price updates,
        // and edit mode off. resetInput then clears the item fields.
        state = state.copy(
            beliHead = BeliHeadModel(
                noTrx = "",
                supplier = null, namaSupplier = null, tunai = 0.0, nonTunai = 0.0, discAkhir = 0.0,
                userId = sessionManager.userId, kasir = sessionManager.userId,
            ),
            cartItems = emptyList(), cartUnits = emptyMap(), ocrKodeByCartIndex = emptyMap(), ocrUnmatchedKodes = emptySet(),
            inputNoDo = "", inputKodeProduksi = "", inputTanggal = DateTimeUtils.getCurrentDateString(),
            inputBiayaPerolehan = 0.0, inputBiayaPerolehanHutang = 0.0, inputTipeBiayaPerolehan = "",
            selectedExpedisiId = null, metodeBayar = "TUNAI", noBG = null, tglBG = null, jatuhTempoBG = null, bankBG = null,
            selectedUangMukaIds = emptySet(), pendingBarangUpdates = emptyList(), pendingBarangMultiPriceUpdates = emptyList(),
            pendingBarangHargaCustomerUpdates = emptyList(), editItemIndex = -1, isEditMode = false,
        )
        resetInput()
    }

    /** Tombol Simpan: supplier yang masih kosong menjadi UMUM ("000"), lalu [saveTransaction]. */
    fun simpan() {
        // isNullOrBlank covers both null and whitespace. The UMUM supplier is written into state
        // before saveTransaction is called.
        if (state.beliHead.supplier.isNullOrBlank()) {
            state = state.copy(beliHead = state.beliHead.copy(supplier = "000", namaSupplier = "UMUM"))
        }
        saveTransaction()
    }

    /** Kosongkan isian barang di form. */
    fun resetInput() {
        // konversi goes back to 1.0 so that the next onSatuanChange divides by 1. The unit,
        // multi-price and variant selections are cleared together with the item fields.
        state = state.copy(
            inputKodeBrg = "", inputQty = 1.0, inputHPP = 0.0, inputDisc1Persen = 0.0, inputDisc2Persen = 0.0,
            selectedBarang = null, listMultiPrice = emptyList(), konversi = 1.0, satuan2 = null, initialHPP = 0.0,
            selectedVarianId = null, selectedVarianLabel = "", showVarianSelector = false, varianOptions = emptyList(),
        )
    }

    // ── Isian form nota ──────────────────────────────────────────────────────────
    fun onKodeInputChange(value: String) { state = state.copy(inputKodeBrg = value) }
    fun onLokasiChange(kode: String) { state = state.copy(selectedLokasi = kode) }
    fun onTipePpnChange(value: String) { state = state.copy(inputTipePpn = value) }

    /** Pilih supplier nota; kode tak dikenal tetap dipakai dengan nama = kode. */
    fun onSupplierChange(kode: String) {
        // For a code not in listSupplier, the supplier name falls back to the code itself.
        val s = state.listSupplier.firstOrNull { it.kode == kode }
        state = state.copy(beliHead = state.beliHead.copy(supplier = kode, namaSupplier = s?.nama ?: kode))
    }

    /** Ganti satuan beli barang terpilih: konversi dari multi harganya, HPP ikut per satuan itu. */
    fun onSatuanChange(satuan: String) {
        // Nothing changes when no barang is selected.
        val barang = state.selectedBarang ?: return
        // The base satuan gives 1.0; any other satuan takes the qty of its multi-price entry, or
        // 1.0 when there is none.
        val konversi = if (satuan == barang.satuan) 1.0 else state.listMultiPrice.firstOrNull { it.satuan == satuan }?.qty ?: 1.0
        // The HPP is first brought back to the base unit by dividing by the old konversi, then
        // scaled by the new one. Example: HPP 12,000 at konversi 12, switched to the base satuan,
        // gives 12000 / 12 * 1 = 1,000.
        state = state.copy(satuan2 = satuan, konversi = konversi, inputHPP = state.inputHPP / state.konversi * konversi)
    }

    fun selectVarian(varian: snr.keikopos.db.entities.BarangVarianEntity) {
        // The label joins the non-null values: nilai1 "Merah" with nilai2 "XL" gives "Merah / XL",
        // and nilai1 alone gives "Merah".
        state = state.copy(
            selectedVarianId = varian.id, showVarianSelector = false,
            selectedVarianLabel = listOfNotNull(varian.nilai1, varian.nilai2).joinToString(" / "),
        )
    }

    fun dismissVarian() { state = state.copy(showVarianSelector = false) }

    fun onAuthUserSelected(user: snr.keikopos.db.entities.UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        // Dropping the pending action means a cancelled authorization never runs it later.
        state = state.copy(authState = state.authState.copy(showAuthDialog = false))
        pendingAuthAction = null
    }

    /** Password user terpilih benar: aksi yang menunggu otorisasi dijalankan. */
    fun confirmAuth() {
        // If no user is selected, nothing happens and the dialog stays open.
        val user = state.authState.selectedAuthUser ?: return
        if (user.password == state.authState.authPasswordInput) {
            // The action is taken and cleared before the dialog closes and before it runs, so it
            // runs at most once, even if it opens a new authorization itself.
            val aksi = pendingAuthAction
            pendingAuthAction = null
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            aksi?.invoke()
        } else {
            // On a wrong password the dialog and the pending action both stay.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    fun consumeToast() { state = state.copy(toastMessage = null) }

    fun updateFocusTarget(target: PembelianState.FocusTarget?) {
        state = state.copy(focusRequesterTarget = target)
    }

    /** Ganti tampilan form ↔ riwayat; riwayat dimuat ulang saat ditampilkan, form dibuka dengan nota baru. */
    fun toggleView() {
        // The flag is flipped first and the branch reads the new value. Showing the list reloads
        // history; going back to the form always calls newTransaction, which clears the form.
        state = state.copy(showList = !state.showList)
        if (state.showList) loadHistory() else newTransaction()
    }

    fun closeEditItem() {
        // -1 means no cart row is being edited, the same value newTransaction sets.
        state = state.copy(isEditItemVisible = false, editItemIndex = -1)
    }

    // ── Filter dan halaman riwayat ────────────────────────────────────────────
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    /**
     * Every filter change goes back to page 1 before reloading, so the result never opens past its
     * last page.
     */
    fun onDateFilterChange(value: String) { state = state.copy(historyDateFilter = value, currentPage = 1); loadHistory() }
    fun onStartDateChange(value: String) { state = state.copy(historyStartDate = value, currentPage = 1); loadHistory() }
    fun onEndDateChange(value: String) { state = state.copy(historyEndDate = value, currentPage = 1); loadHistory() }
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(historyStartDate = start, historyEndDate = end, currentPage = 1)
        loadHistory()
    }
    /**
     * Pages below 1 are clamped to 1.
     */
    fun onPageChange(page: Int) { state = state.copy(currentPage = page.coerceAtLeast(1)); loadHistory() }
    /**
     * A size of 0 or less is ignored: no state change and no reload.
     */
    fun onPageSizeChange(size: Int) { if (size > 0) { state = state.copy(historyPageSize = size, currentPage = 1); loadHistory() } }
    fun onTampilkanYangDihapusChange(value: Boolean) { state = state.copy(tampilkanYangDihapus = value, currentPage = 1); loadHistory() }
    fun onHistoryDateFilterChange(value: String) = onDateFilterChange(value)
    fun onHistoryStartDateChange(value: String) = onStartDateChange(value)
    fun onHistoryEndDateChange(value: String) = onEndDateChange(value)
    fun onHistoryPageChange(page: Int) = onPageChange(page)
    fun onHistoryPageSizeChange(size: Int) = onPageSizeChange(size)
    /**
     * A search restarts at page 1 and reloads through onPageChange.
     */
    fun searchHistory() = onPageChange(1)
    suspend fun refreshHistoryPreview() = loadHistory()

    /** Buka nota riwayat [item] di form untuk diubah. */
    fun loadPembelianFromHistory(item: BeliHeadModel) = editHistory(item)
    /**
     * Deleting a master and deleting an item both go to the same deleteHistory.
     */
    fun hapusMasterHistory(item: BeliHeadModel) = deleteHistory(item)
    fun hapusItemHistory(item: BeliHeadModel) = deleteHistory(item)

    /** Tutup modal [nama] ("detail" = rincian nota riwayat). */
    internal fun tutupModalPermanen(nama: String) {
        // Any name other than "detail" is ignored.
        if (nama == "detail") state = state.copy(showDetailModal = false, selectedDetail = null)
    }

    /** Tandai tab dokumen aktif bila nota sedang diubah. */
    internal fun syncTabTitle() {
        // When there is no active tab, nothing happens. The dirty mark follows isEditMode.
        DocTabs.activeTab?.let { DocTabs.setDirty(it.id, state.isEditMode) }
    }

    /**
     * Each entry is loaded into the same input fields a manual entry uses and then added through
     * addItemToCart, one at a time in the map's value order; the map keys are not used. The HPP
     * comes from hargaDari, a qty below 1 is raised to 1 (0.5 becomes 1.0), and the base satuan is
     * used with konversi 1.0.
     */
    internal fun addMultipleBarangsCore(
        items: Map<String, Triple<snr.keikopos.models.v_BarangModel, Double, Double?>>,
        hargaDari: (snr.keikopos.models.v_BarangModel, Double?) -> Double,
    ) {
        items.values.forEach { (barang, qty, harga) ->
            val hpp = hargaDari(barang, harga)
            // apiData is preferred; otherwise toBarangModel builds a model from the listed view
            // fields.
            val model = barang.apiData ?: barang.toBarangModel()
            state = state.copy(
                selectedBarang = model, inputQty = qty.coerceAtLeast(1.0), inputHPP = hpp, initialHPP = hpp,
                konversi = 1.0, satuan2 = barang.satuan, listMultiPrice = barang.multiPrices.orEmpty(),
            )
            addItemToCart()
        }
    }

    internal fun executeUpdateBarangBlock(
        barang: BarangModel, hargaUtama: Double, multiPriceList: List<BarangMultiPriceModel>,
        hargaCustomerMap: Map<String, Double>, wasEditing: Boolean,
    ) = executeUpdateBarang(barang, hargaUtama, multiPriceList, hargaCustomerMap, wasEditing)
}

/**
 * Only the listed fields are copied; every other BarangModel field keeps its default.
 */
private fun snr.keikopos.models.v_BarangModel.toBarangModel() = BarangModel(
    kode = kode, barcode = barcode, nama = nama, jenis = jenis, satuan = satuan, harga = harga, hpp = hpp,
    supplier = supplier, bkp = bkp, pointEnabled = pointEnabled,
)

// Bentuk panggilan biasa dari beberapa aksi view model.
internal fun loadHistory(viewModel: PembelianViewModel) = viewModel.loadHistory()
internal fun resetBarcodeAfterSave(viewModel: PembelianViewModel) = viewModel.resetBarcodeAfterSave()
internal fun addItemToCart(viewModel: PembelianViewModel) = viewModel.addItemToCart()
internal fun applyOcrItems(viewModel: PembelianViewModel) = viewModel.applyOcrItems()
internal fun checkBarang(viewModel: PembelianViewModel, kode: String?, selesai: (() -> Unit)? = null) = viewModel.checkBarang(kode, selesai)
internal suspend fun addVarianBaruSuspend(barang: BarangModel, data: VarianBaruData, viewModel: PembelianViewModel) =
    viewModel.addVarianBaru(barang, data)
internal suspend fun saveTransactionJob(
    viewModel: PembelianViewModel, headerModel: BeliHeadModel, payload: PembelianPayload, tanggalStr: String, id: String, muEmail: String,
) = viewModel.saveTransactionBody(headerModel, payload, tanggalStr, id, muEmail)
internal suspend fun deleteHistoryJob(item: BeliHeadModel, viewModel: PembelianViewModel) = viewModel.deleteHistoryJob(item)
internal fun undeleteHistoryJob(item: BeliHeadModel, viewModel: PembelianViewModel) = viewModel.undeleteHistoryRestore(item)
/**
 * Returns a block without starting it; the caller decides the scope that runs the two-argument
 * saveTransactionBody.
 */
internal fun launchSaveTransactionTwo(payload: PembelianPayload, viewModel: PembelianViewModel, trxId: String): suspend CoroutineScope.() -> Unit =
    { viewModel.saveTransactionBody(payload, trxId) }
internal fun launchSaveTransactionThree(viewModel: PembelianViewModel): suspend CoroutineScope.() -> Unit =
    { viewModel.reportImmediateSyncFailure() }

/** HPP master barang [kode] per satuan dasar. */
internal fun BarangRepository.getMasterPrice(kode: String): Result<Double> = runCatching { getVBarangByKode(kode)?.hpp ?: 0.0 }

/** Harga jual barang [kode] untuk [qty] satuan dasar di tiap lokasi yang menyimpannya. */
internal fun BarangRepository.getHargaLokasiByQty(kode: String, qty: Double): Result<List<Pair<String, Double>>> = runCatching {
    // The barang is looked up once. Each per-location row pairs its lokasi (blank when null) with
    // that barang's harga times qty, so every location gets the same value. Example: harga 5,000
    // and qty 3 give 15,000 for each location; a missing barang gives 0.0.
    val b = getVBarangByKode(kode)
    snr.keikopos.db.DatabaseHelper.database.barangDao().selectVBarangPerLokasi(kode).map { (it.lokasi ?: "") to (b?.harga ?: 0.0) * qty }
}

/** Satuan barang [kode]: satuan dasar lalu satuan multi harganya. */
internal fun BarangRepository.getSatuanBarang(kode: String): Result<List<String>> = runCatching {
    (listOfNotNull(getVBarangByKode(kode)?.satuan) + getMultiPriceByBarang(kode).mapNotNull { it.satuan }).distinct()
}
