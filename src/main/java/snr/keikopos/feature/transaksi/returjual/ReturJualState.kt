/*
 * Holds a single immutable snapshot of the sales-return screen: the batch picker dialog, payment
 * fields, paged history with its date filter and expanded rows, the transaction head, the cart
 * lines, dropdown data, the manual item form, the invoice picker, and the variant and unit
 * selectors. Money totals are not stored but recomputed on every read from cartItems, ppnRate and
 * returHead.nonTunai, so changing those inputs is enough to refresh them. Every change produces a
 * new instance through copy. The hand-written copy overload also accepts alias parameter names and
 * funnels each alias chain into one constructor field.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * Every field is a val, so callers change state only by building a new instance through copy. The
 * defaults describe an empty screen: batchDialogIndex is -1 (no line targeted), currentPage is 1
 * with 100 rows per page, and historyDateFilter starts at "Hari Ini", the first entry of
 * historyDateOptions. totalSum is a stored field, not derived from cartItems; the overload feeds
 * it through historyTotalNominal. The overload calls this constructor positionally, so any field
 * added, removed or reordered here must be matched in that call, or values land in the wrong slot.
 */
data class ReturJualState(
    // ── Batch Picker Dialog ──
    val showBatchDialog         : Boolean               = false,
    val batchDialogIndex        : Int                   = -1,
    val batchDialogNoBatch      : String                = "",
    val batchDialogTglExpired   : String                = "",
    val batchDialogAvailable    : List<BatchStockEntity> = emptyList(),
    // ── Posted list ───────────────────────────────────────────────────────────
    val showList            : Boolean               = false,
    val isSaving            : Boolean               = false,
    val isLoading           : Boolean               = false,

    // ── Payment ───────────────────────────────────────────────────────────────
    val isCardPayment       : Boolean               = false,
    val metodeBayar         : String?               = null,
    val noBG                : String?               = null,
    val tglBG               : String?               = null,
    val jatuhTempoBG        : String?               = null,
    val bankBG              : String?               = null,

    // ── History ───────────────────────────────────────────────────────────────
    val historyResult       : PagedResultModel<ReturJualHeadModel>? = null,
    val searchTerm          : String                = "",
    val currentPage         : Int                   = 1,
    val historyPageSize     : Int                   = 100,

    // ── Transaction Head state ────────────────────────────────────────────────
    val returHead           : ReturJualHeadModel    = ReturJualHeadModel(
                                                        noTrx   = "",
                                                        tgl     = ""
                                                    ),

    // ── Cart lines (items not yet posted) ─────────────────────────────────────
    val cartItems           : List<ReturJualModel>  = emptyList(),

    // ── Dropdown data ─────────────────────────────────────────────────────────
    val listCustomer        : List<CustomerModel>   = emptyList(),
    val listLokasi          : List<LokasiModel>     = emptyList(),

    // Selected location code
    val selectedLokasi      : String                = "",

    // ── Manual item input form ────────────────────────────────────────────────
    val inputKodeBrg        : String                = "",
    val inputQty            : Double                = 1.0,
    val inputHarga          : Double                = 0.0,

    // ── Selected barang detail ────────────────────────────────────────────────
    val selectedBarang      : v_BarangModel?        = null,
    val listMultiPrice      : List<BarangMultiPriceModel> = emptyList(),
    val konversi            : Double                = 1.0,
    val satuan2             : String?               = null,

    // ── UI / messages ─────────────────────────────────────────────────────────
    val toastMessage        : String?               = null,
    val toastLevel          : ToastLevel            = ToastLevel.Info,

    // ── History Detail Modal ──────────────────────────────────────────────────
    val showDetailModal     : Boolean               = false,
    val selectedDetail      : ReturJualHeadModel?   = null,
    val listDetailItems     : List<ReturJualModel>  = emptyList(),
    val isCustomerInfoExpanded: Boolean             = true,
    val showFindBarangModal : Boolean               = false,

    // ── Pilih Faktur ────────────────────────────────────────────────────────
    val showPilihFaktur      : Boolean                    = false,
    val listFakturBelumLunas : List<FakturPilihan>        = emptyList(),
    val memuatFaktur         : Boolean                    = false,
    val fakturPotong         : FakturPilihan?             = null,

    // ── Focus request for specific input ────────────────────────────────────
    val focusRequesterTarget: FocusTarget? = null,
    val totalSum: Double = 0.0,

    // ── History Date Filter ────────────────────────────────────────────────────
    val historyDateFilter   : String                = "Hari Ini",
    val historyDateOptions  : List<String>          = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate    : String                = "",
    val historyEndDate      : String                = "",
    val expandedNoTrx       : String?               = null,
    val expandedDetails     : Map<String, List<ReturJualModel>> = emptyMap(),

    // ── Tampilkan yang dihapus ────────────────────────────────────────────────────
    val tampilkanYangDihapus: Boolean = false,

    // ── Otorisasi ─────────────────────────────────────────────────────────────
    val authState           : AuthState          = AuthState(),

    // ── PPN Rate ─────────────────────────────────────────────────────────────────
    val ppnRate             : Double             = 0.0,

    // ── Barang Varian & Unit selector ──────────────────────────────────────────
    val showVarianSelector  : Boolean               = false,
    val varianOptions       : List<BarangVarianEntity> = emptyList(),
    val selectedVarianId    : String?               = null,
    val selectedVarianLabel : String                  = "",
    val showUnitSelector    : Boolean               = false,
    val unitOptions         : List<BarangUnitEntity> = emptyList(),
    val selectedUnitId      : String?               = null,
    val selectedUnitLabel   : String                  = "",
    val editUnitId          : String?               = null
) {
    // This is the type of focusRequesterTarget, which is nullable, so both null and None can
    // appear there. In the copy overload, focusRequesterTarget flows to focusTarget, then to
    // subFocusTarget, and only subFocusTarget reaches the constructor. As a result,
    // copy(focusTarget = FocusTarget.Qty) stores Qty even when focusRequesterTarget is left at its
    // default. Passing subFocusTarget overrides both earlier names in the chain.
    enum class FocusTarget { None, Barcode, Qty, Harga, Satuan }

    // ── Computed totals ──────────────────────────────────────────────────────
    // DPP = sum of sub_harga for BKP items (bkp == 1)
    val dpp: Double
        get() = cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }

    // PPN Amount = DPP × ppnRate / 100
    val ppnAmount: Double
        get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0

    // Grand Total = sum of all items
    val grandTotal: Double
        get() = cartItems.sumOf { it.subHarga ?: 0.0 }

    // Total Bayar = Grand Total + PPN
    val totalBayar: Double
        get() = grandTotal + ppnAmount

    // Tunai = Total Bayar - Non Tunai
    val nonTunai: Double get() = returHead.nonTunai ?: 0.0
    // Cash share is totalBayar minus the non-cash amount, and a null returHead.nonTunai counts as
    // 0.0. Note that totalBayar adds PPN on top of grandTotal, and grandTotal already includes the
    // BKP lines that make up dpp. Worked example: lines with subHarga 100000 (bkp 1), 50000 (bkp
    // 0) and null (bkp 1), with ppnRate 11, give dpp 100000, ppnAmount 11000, grandTotal 150000
    // and totalBayar 161000. With nonTunai 60000 the result is 101000. A nonTunai above totalBayar
    // gives a negative value, and a ppnRate of zero or below makes ppnAmount 0.0.
    val tunaiComputed: Double get() = totalBayar - nonTunai

    /**
     * Salinan dengan nama lain kolom yang dipakai sebagian fungsi view model (mis. alertText/
     * messageText/toastMsg = toastMessage, historyPage = currentPage, userInputQty/inputQtyBrg =
     * inputQty, showPickerFakturPotong = showPilihFaktur). Nama setelah exchangeRate tidak disimpan:
     * isian layar lama yang tidak dibaca layar ini.
     */
    fun copy(
        showBatchDialog: Boolean = this.showBatchDialog, batchDialogIndex: Int = this.batchDialogIndex,
        batchDialogNoBatch: String = this.batchDialogNoBatch,
        batchDialogTglExpired: String = this.batchDialogTglExpired,
        batchDialogAvailable: List<BatchStockEntity> = this.batchDialogAvailable,
        showList: Boolean = this.showList, isSaving: Boolean = this.isSaving,
        isLoading: Boolean = this.isLoading, isCardPayment: Boolean = this.isCardPayment,
        metodeBayar: String? = this.metodeBayar, noBG: String? = this.noBG, tglBG: String? = this.tglBG,
        jatuhTempoBG: String? = this.jatuhTempoBG, bankBG: String? = this.bankBG,
        historyResult: PagedResultModel<ReturJualHeadModel>? = this.historyResult,
        searchTerm: String = this.searchTerm, currentPage: Int = this.currentPage,
        historyPageSize: Int = this.historyPageSize, returHead: ReturJualHeadModel = this.returHead,
        cartItems: List<ReturJualModel> = this.cartItems, listCustomer: List<CustomerModel> = this.listCustomer,
        listLokasi: List<LokasiModel> = this.listLokasi, selectedLokasi: String = this.selectedLokasi,
        inputKodeBrg: String = this.inputKodeBrg, inputQty: Double = this.inputQty,
        inputHarga: Double = this.inputHarga, selectedBarang: v_BarangModel? = this.selectedBarang,
        listMultiPrice: List<BarangMultiPriceModel> = this.listMultiPrice, konversi: Double = this.konversi,
        satuan2: String? = this.satuan2, toastMessage: String? = this.toastMessage,
        toastLevel: ToastLevel = this.toastLevel, showDetailModal: Boolean = this.showDetailModal,
        selectedDetail: ReturJualHeadModel? = this.selectedDetail,
        listDetailItems: List<ReturJualModel> = this.listDetailItems,
        isCustomerInfoExpanded: Boolean = this.isCustomerInfoExpanded,
        showFindBarangModal: Boolean = this.showFindBarangModal, showPilihFaktur: Boolean = this.showPilihFaktur,
        listFakturBelumLunas: List<FakturPilihan> = this.listFakturBelumLunas,
        memuatFaktur: Boolean = this.memuatFaktur, fakturPotong: FakturPilihan? = this.fakturPotong,
        focusRequesterTarget: FocusTarget? = this.focusRequesterTarget, totalSum: Double = this.totalSum,
        historyDateFilter: String = this.historyDateFilter,
        historyDateOptions: List<String> = this.historyDateOptions,
        historyStartDate: String = this.historyStartDate, historyEndDate: String = this.historyEndDate,
        expandedNoTrx: String? = this.expandedNoTrx,
        expandedDetails: Map<String, List<ReturJualModel>> = this.expandedDetails,
        tampilkanYangDihapus: Boolean = this.tampilkanYangDihapus, authState: AuthState = this.authState,
        ppnRate: Double = this.ppnRate, showVarianSelector: Boolean = this.showVarianSelector,
        varianOptions: List<BarangVarianEntity> = this.varianOptions,
        selectedVarianId: String? = this.selectedVarianId,
        selectedVarianLabel: String = this.selectedVarianLabel,
        showUnitSelector: Boolean = this.showUnitSelector,
        unitOptions: List<BarangUnitEntity> = this.unitOptions, selectedUnitId: String? = this.selectedUnitId,
        selectedUnitLabel: String = this.selectedUnitLabel, editUnitId: String? = this.editUnitId,
        alertText: String? = toastMessage, messageText: String? = alertText, toastMsg: String? = messageText,
        alertLevel: ToastLevel = toastLevel, messageLevel: ToastLevel = alertLevel,
        bankTerpilih: String? = bankBG, barcodeInput: String = inputKodeBrg, kodeInput: String = barcodeInput,
        barcode: String = kodeInput, batchDialogBatches: List<BatchStockEntity> = batchDialogAvailable,
        batchDialogVisible: Boolean = showBatchDialog, confirmSave: Boolean = isSaving,
        currentHeader: ReturJualHeadModel = returHead, customers: List<CustomerModel> = listCustomer,
        lokasiList: List<LokasiModel> = listLokasi, items: List<ReturJualModel> = cartItems,
        endDate: String = historyEndDate, historyDateTo: String = endDate, startDate: String = historyStartDate,
        historyDateFrom: String = startDate, historyPage: Int = currentPage,
        fakturDipotong: FakturPilihan? = fakturPotong, selectedFaktur: FakturPilihan? = fakturDipotong,
        showPickerFakturPotong: Boolean = showPilihFaktur,
        pickerFakturPiutang: List<FakturPilihan> = listFakturBelumLunas,
        listFaktur: List<FakturPilihan> = pickerFakturPiutang, isLoadingFakturPiutang: Boolean = memuatFaktur,
        focusTarget: FocusTarget? = focusRequesterTarget, subFocusTarget: FocusTarget? = focusTarget,
        historyTotalNominal: Double = totalSum, inputHargaBrg: Double = inputHarga,
        userInputHarga: Double = inputHargaBrg, hargaJualEdit: Double = userInputHarga,
        inputKonversi: Double = konversi, userInputKonversi: Double = inputKonversi,
        inputQtyBrg: Double = inputQty, userInputQty: Double = inputQtyBrg, qtyEdit: Double = userInputQty,
        inputSatuan: String? = satuan2, userInputSatuan: String? = inputSatuan,
        isFindBarangVisible: Boolean = showFindBarangModal, showBarangDialog: Boolean = isFindBarangVisible,
        isGiroMode: Boolean = isCardPayment, usePartialPayment: Boolean = isGiroMode,
        isLoadingHistory: Boolean = isLoading,
        returJualHeadModelPage: PagedResultModel<ReturJualHeadModel>? = historyResult,
        lastScannedSnVal: String = selectedUnitLabel, scannedKodeUnit: String? = selectedUnitId,
        listKeteranganVarian: List<BarangVarianEntity> = varianOptions,
        listVarian: List<BarangVarianEntity> = listKeteranganVarian, scannedVarian: Boolean = showVarianSelector,
        showVarianDialog: Boolean = scannedVarian, selectedVarian: String = selectedVarianLabel,
        listUnitTersedia: List<BarangUnitEntity> = unitOptions,
        returUnits: List<BarangUnitEntity> = listUnitTersedia, showDialogUnit: Boolean = showUnitSelector,
        showUnitDialog: Boolean = showDialogUnit, searchQuery: String = searchTerm, exchangeRate: Double? = null,
        originalPrice: Double? = null, tempVarianSatuan: Any? = null, showPaymentDialog: Boolean? = null,
        payments: List<Any>? = null, selectedPayment: Any? = null, showSalesSearch: Boolean? = null,
        salesSearchResults: List<Any>? = null, selectedSale: Any? = null, salesSearchQuery: String? = null,
        showProductSearch: Boolean? = null, productSearchResults: List<Any>? = null,
        selectedProduct: Any? = null, productSearchQuery: String? = null, barangSuggestions: List<Any>? = null,
        showBatchSuggestions: Boolean? = null, batchSuggestions: List<Any>? = null, selectedBatch: Any? = null,
        noBatchEdit: String? = null, showExpiredSuggestions: Boolean? = null,
        expiredSuggestions: List<Any>? = null, selectedExpired: Any? = null, tglExpiredEdit: String? = null,
    ) = ReturJualState(
        batchDialogVisible, batchDialogIndex, batchDialogNoBatch, batchDialogTglExpired, batchDialogBatches,
        showList, confirmSave, isLoadingHistory, usePartialPayment, metodeBayar, noBG, tglBG, jatuhTempoBG,
        bankTerpilih, returJualHeadModelPage, searchQuery, historyPage, historyPageSize, currentHeader, items,
        customers, lokasiList, selectedLokasi, barcode, qtyEdit, hargaJualEdit, selectedBarang, listMultiPrice,
        userInputKonversi, userInputSatuan, toastMsg, messageLevel, showDetailModal, selectedDetail,
        listDetailItems, isCustomerInfoExpanded, showBarangDialog, showPickerFakturPotong, listFaktur,
        isLoadingFakturPiutang, selectedFaktur, subFocusTarget, historyTotalNominal, historyDateFilter,
        historyDateOptions, historyDateFrom, historyDateTo, expandedNoTrx, expandedDetails, tampilkanYangDihapus,
        authState, ppnRate, showVarianDialog, listVarian, selectedVarianId, selectedVarian, showUnitDialog,
        returUnits, scannedKodeUnit, lastScannedSnVal, editUnitId,
    )
}
