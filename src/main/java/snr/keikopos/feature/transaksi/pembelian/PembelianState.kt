/*
 * Holds every value the purchase screen shows or edits as one immutable snapshot, so each change
 * builds a new instance through copy. The money figures are worked out on each read rather than
 * stored: subtotalAll and discountAll sum the cart lines, grandTotal takes off beliHead.discAkhir,
 * dpp and ppnAmount apply the PPN type and rate, and totalBayar and sisa build on those. The
 * hand-written copy overload accepts alternate names for many fields and chains their defaults, so
 * the alias furthest down a chain wins; passing toastMessage = "a" and errorMessage = "b" stores
 * "b". The stored totalSum, bayarSum and sisaSum are never recomputed by these getters.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

// State of the purchase (pembelian) screen.
data class PembelianState(
    val showList:Boolean = true,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val isCardPayment: Boolean = false,
    val historyResult:PagedResultModel<BeliHeadModel>? = null,
    val searchTerm:String="",
    val currentPage:Int=1,
    val historyPageSize:Int=50,
    val beliHead: BeliHeadModel=BeliHeadModel(),
    val cartItems:List<BeliDetailModel> = emptyList(),
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int = -1,
    // Per-item Find-Unit input; unitFocusBarcodeTrigger re-focuses the barcode field.
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "1",
    val unitFocusBarcodeTrigger: Int = 0,
    val listSupplier:List<SupplierModel> = emptyList(),
    val listLokasi:List<LokasiModel> = emptyList(),
    val selectedLokasi:String ="",
    val inputKodeBrg : String = "", val inputNoDo: String = "",
    val inputTanggal:String = java.time.LocalDate.now().toString(),
    val inputKodeProduksi: String = "",
    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    val inputTipeBiayaPerolehan: String = "",
    val selectedExpedisiId: String? = null,
    val metodeBayar: String? = "TUNAI",
    val noBG: String? = null, val tglBG: String? = null,
    val jatuhTempoBG: String? = null, val bankBG: String? = null,
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),
    val listExpedisi:List<ExpedisiEntity> = emptyList(),
    val showFindExpedisiModal: Boolean = false,
    val searchExpedisi:String="",
    val showInputExpedisiBaru:Boolean=false,
    val inputNamaExpedisiBaru:String="",
    val inputAlamatExpedisiBaru:String="",
    val inputTeleponExpedisiBaru:String="",
    val inputQty : Double = 1.0, val inputHPP : Double = 0.0,
    val inputDisc1Persen: Double = 0.0,
    val inputDisc2Persen: Double = 0.0,
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
    val selectedBarang: BarangModel? = null,
    val listMultiPrice : List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.SUCCESS,
    val showDetailModal:Boolean = false,
    val selectedDetail:BeliHeadModel? = null,
    val listDetailItems:List<BeliDetailModel>   = emptyList(),
    // Line items per nota, keyed by nota number.
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    // Supplier info card collapse state — false = collapsed
    val isSupplierInfoExpanded: Boolean = false,
    // Extra info (kode produksi + biaya perolehan) — collapsed by default
    val isExtraInfoExpanded: Boolean = false,
    // Find / add / edit barang and supplier modals
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    val showEditBarangModal: Boolean = false,
    // Konfirmasi hapus riwayat nota
    val showDeleteModal: Boolean = false,
    // Row yang dipilih kasir untuk dihapus
    val itemToDelete: BeliHeadModel? = null,
    // Konfirmasi batalkan nota draft
    val showCancelModal: Boolean = false,
    val tempSnapshot: TempTransaksiEntity? = null,
    val showPriceUpdateModal: Boolean = false,
    // Konfirmasi ubah Harga Jual Barang di dalam modal "Update Harga"
    val showKonfirmasiUbahHargaJual: Boolean = false,
    // Field yang diminta mendapat fokus
    val focusRequesterTarget: FocusTarget? = null,
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double = 0.0,
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),
    // Edit Item Modal (tap on cart row)
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHPPInput: String = "",
    val editDisc1Input: String = "0",
    val editDisc2Input: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val isEditingPriceUpdate: Boolean = false,

    // ── Varian picker ────────────────────────────────────────────────────────
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,

    val selectedVarianLabel: String = "",
    val showUnitSheet: Boolean = false,
    val authState: AuthState = AuthState(),
    // Pending master-data updates of barang
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    val pendingBarangHargaCustomerUpdates: List<BarangHargaCustomerEntity> = emptyList(),
    val inputJatuhTempoDays: Int  = 30,
    val inputJatuhTempo: String = "",
    val totalSum: Double  = 0.0,
    val bayarSum: Double = 0.0,
    val sisaSum: Double = 0.0,
    val ppnRate: Double = 11.0,
    // Tipe PPN, default "YA"
    val inputTipePpn: String = "YA",

    // Date range filter state
    val historyDateFilter: String = "HARI INI",
    val historyDateOptions: List<String> = emptyList(),
    val historyStartDate: String = java.time.LocalDate.now().toString(),
    val historyEndDate: String = java.time.LocalDate.now().toString(),

    // Tampilkan juga data yang sudah dihapus
    val tampilkanYangDihapus: Boolean = false,

    // Deferred barang add trigger
    val pendingAddBarangKode: String? = null,
    val showBarcodeAfterSave: Boolean = false,
    val lastSavedItems: List<BeliDetailModel> = emptyList(),

    // OCR (Scan Nota)
    val isOcrScanning: Boolean = false,
    val ocrItems: List<OcrItemResult> = emptyList(),
    val ocrApiKey: String = "",
    val ocrModel: String = "",
    val ocrProviders: List<String> = emptyList(),
    val ocrBaseUrl: String = "",
    val showOcrPicker: Boolean = false,
    // Excel import
    val showExcelImportPicker: Boolean = false,
    // Textile import
    val showUnitImportPicker: Boolean = false,
    val showUnitImportChoice: Boolean = false,   // modal: pilih file vs pakai template
    val showUnitImportPreview: Boolean = false,
    val textileImportData: UnitImportData? = null,
    val templateExportedPath: String? = null,   // set setelah template berhasil diekspor
    // Textile units accumulated in the cart during this purchase session.
    val textileUnits: List<BarangUnitEntity> = emptyList(),
    // Set of OCR ocrKodeBarang values that couldn't be matched to DB
    val ocrUnmatchedKodes: Set<String> = emptySet(),
    // Map cart index -> ocrKodeBarang, for unmatched items added by scan
    val ocrKodeByCartIndex: Map<Int, String> = emptyMap(),
    val showOcrAddBarang: Boolean = false,
    val ocrAddBarangIndex: Int = -1,
    val ocrAddBarangNama: String = "",
    val ocrAddBarangBarcode: String = "",
    val ocrAddBarangHpp: Double = 0.0,
    val ocrAddBarangSatuan: String = "",
    val ocrAddBarangQty: Double = 1.0,
    // Modal "Masih Belum Cocok"
    val showOcrPreview: Boolean = false,
    // Item hasil scan nota yang belum cocok dengan data barang
    val ocrBelumCocok: List<OcrItemResult> = emptyList(),
    // Header nota dari hasil scan AI
    val ocrPreviewNoNota: String? = null,
    val ocrPreviewSupplierOcr: String? = null,
    // Brand/merk dari hasil scan
    val ocrPreviewBrand: String? = null,
    // Header tambahan dari hasil scan AI
    val ocrPreviewNoDo: String? = null,
    val ocrPreviewPpnRate: Double? = null,
    val ocrPreviewPpnAmount: Double? = null,
    val ocrPreviewDpp: Double? = null,
    val ocrSupplierUsulNama: String? = null,
    val ocrSupplierUsulKode: String? = null,
    // Total yang tercetak di nota hasil scan
    val ocrPreviewTotalTercetak: Double? = null,
    // Selisih antara ocrPreviewTotalTercetak dan Grand Total hasil hitungan
    val ocrPreviewSelisih: Double? = null,
    // Modal "Update Harga" di fase keranjang
    val showCartUpdateHarga: Boolean = false,
    val cartUpdateHargaIndex: Int = -1,
    val cartUpdateHargaBarang: v_BarangModel? = null,
    val cartUpdateHargaJualInput: String = "",
    val cartUpdateMultiPrices: List<BarangMultiPriceModel> = emptyList(),
    // Nota riwayat sedang dibuka untuk diubah
    val isEditMode: Boolean = false,
    // Pemilih berkas impor unit sedang terbuka
    val showFilePicker: Boolean = false,
) {
    // Names the input that should take focus next. The state keeps it in focusRequesterTarget,
    // which is nullable and defaults to null, so both null and None can mean that no focus request
    // is pending. In the alias copy overload the value comes through focusTarget, which defaults
    // to the current focusRequesterTarget. A copy that does not name it therefore carries the
    // pending request into the new state unchanged. To clear the request, pass a value explicitly.
    enum class FocusTarget {
        None,
        Barcode,
        Qty,
        HPP,
        Disc1,
        Disc2,
        DiscAkhir,
        Tunai,
        NonTunai,
        HargaJual,
        JatuhTempo,
        Satuan
    }

    /**
     * SUBTOTAL ALL: Jumlahkan subTotal setiap item di keranjang (null dihitung 0).
     */
    val subtotalAll: Double
        get() = cartItems.sumOf { it.subTotal ?: 0.0 }

    // Sums each cart line's subDiscount, counting null as 0, alongside subtotalAll. Both feed
    // grandTotal, and the same per-line values feed dpp. Example: lines with subDiscount 10000 and
    // null give 10000. This covers only the per-line discounts. The nota-level beliHead.discAkhir
    // is not included here and is taken off separately in grandTotal, so adding it here as well
    // would subtract it twice.
    val discountAll: Double
        get() = cartItems.sumOf { it.subDiscount ?: 0.0 }

    // ── Calculated Values ──────────────────────────

    // DPP = Total nilai barang BKP dikurangi diskon SEBELUM pajak
    val dpp: Double get() {
        // With NON_PPN there is no tax base, so dpp is 0 whatever the cart holds. ppnAmount checks
        // NON_PPN on its own as well, so the tax also stays 0 there. Because the two checks
        // compare the same literal separately, renaming the type string in one place only would
        // make them disagree. Every other value, including the default YA and INCLUDED, goes on to
        // build the base from the cart.
        if (inputTipePpn == "NON_PPN") return 0.0

        // Only lines whose bkp equals 1 are taxable; a null bkp is read as 0 and skipped, as is
        // any value other than 1. Each taxable line adds subTotal minus subDiscount, with nulls
        // read as 0. Example: line A has subTotal 100000, subDiscount 10000 and bkp 1, and line B
        // has subTotal 50000 and bkp null; the result is dpp 90000. The closing discount
        // beliHead.discAkhir is not taken off in this sum.
        return cartItems.filter { (it.bkp ?: 0) == 1 }
            .sumOf { ((it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0)) }
    }

    // PPN on the taxable base, computed as dpp times ppnRate read as a percentage. It is also
    // computed when the type is INCLUDED. totalBayar does not add it in that case, so with
    // INCLUDED this value never changes totalBayar or sisa.
    val ppnAmount: Double get() {
        // Returns 0 for NON_PPN and for any rate of zero or below, so a negative ppnRate can never
        // lower the total. ppnRate defaults to 11.0.
        if (inputTipePpn == "NON_PPN" || ppnRate <= 0.0) return 0.0

        // ppnRate is a percentage, not a fraction, so 11.0 means eleven percent. Example: dpp
        // 90000 with ppnRate 11.0 gives 90000 × 11 / 100 = 9900. No rounding is applied, so the
        // result can carry a fractional amount.
        return dpp * ppnRate / 100.0
    }

    // The cart total after line discounts and the nota-level discount, before any PPN is added; a
    // null discAkhir counts as 0. Example: subtotalAll 150000, discountAll 10000 and discAkhir
    // 5000 give 135000. Nothing clamps the result, so a closing discount larger than the net cart
    // makes it negative.
    val grandTotal: Double get() = subtotalAll - discountAll - (beliHead.discAkhir ?: 0.0)

    // Chooses how PPN enters the payable amount. INCLUDED treats grandTotal as already holding the
    // tax, NON_PPN has none, and every other string, including the default YA, adds ppnAmount.
    // Example with grandTotal 135000 and ppnAmount 9900: YA gives 144900, while INCLUDED and
    // NON_PPN give 135000. The match is exact and case-sensitive, so a value such as "included"
    // falls into the adding branch. Inside the alias copy overload, a parameter also named
    // totalBayar hides this getter and defaults to bayarSum.
    val totalBayar: Double get() = when(inputTipePpn) {
        "INCLUDED" -> grandTotal // PPN sudah ada di dalam grandTotal, jadi jangan tambah lagi
        "NON_PPN" -> grandTotal
        else -> grandTotal + ppnAmount // Belum TK: tambahkan PPN ke total
    }

    // The amount still owed: totalBayar minus beliHead.tunai and beliHead.nonTunai, each null read
    // as 0. Example: totalBayar 144900, tunai 100000 and nonTunai null give 44900. An overpayment
    // yields a negative value rather than 0, so any caller showing change or needing a floor must
    // handle the sign. Because the value is derived, it follows edits to the cart, discounts, PPN
    // type or payments at once, unlike the stored sisaSum.
    val sisa: Double get() = totalBayar - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)


    /**
     * Salinan dengan nama lain kolom yang dipakai sebagian aksi view model (mis. qty/hpp =
     * inputQty/inputHPP, message/errorMessage/photoToast = toastMessage, ocrCart/ocrItemsList =
     * ocrItems, ocrUnmatched = ocrBelumCocok, isLoadingHistory = isHistoryLoading, editIndex =
     * editItemIndex, showUpdateBarangDialog = showPriceUpdateModal), bersama kolom yang dipakai
     * sepanggilan dengannya. Nama setelah barangRaw tidak disimpan: isian dialog lama yang tidak
     * dibaca layar ini.
     */
    fun copy(
        isLoading: Boolean = this.isLoading,
        historyResult: PagedResultModel<BeliHeadModel>? = this.historyResult,
        beliHead: BeliHeadModel = this.beliHead, cartItems: List<BeliDetailModel> = this.cartItems,
        inputKodeBrg: String = this.inputKodeBrg, inputTanggal: String = this.inputTanggal,
        inputBiayaPerolehan: Double = this.inputBiayaPerolehan,
        inputBiayaPerolehanHutang: Double = this.inputBiayaPerolehanHutang,
        inputTipeBiayaPerolehan: String = this.inputTipeBiayaPerolehan,
        selectedExpedisiId: String? = this.selectedExpedisiId, inputQty: Double = this.inputQty,
        inputHPP: Double = this.inputHPP, showBatchDialog: Boolean = this.showBatchDialog,
        batchDialogIndex: Int = this.batchDialogIndex, batchDialogNoBatch: String = this.batchDialogNoBatch,
        batchDialogTglExpired: String = this.batchDialogTglExpired,
        selectedBarang: BarangModel? = this.selectedBarang, toastMessage: String? = this.toastMessage,
        toastLevel: ToastLevel = this.toastLevel,
        historyDetails: Map<String, List<BeliDetailModel>> = this.historyDetails,
        showPriceUpdateModal: Boolean = this.showPriceUpdateModal, editItemIndex: Int = this.editItemIndex,
        selectedVarianId: String? = this.selectedVarianId, inputJatuhTempoDays: Int = this.inputJatuhTempoDays,
        inputTipePpn: String = this.inputTipePpn, ocrItems: List<OcrItemResult> = this.ocrItems,
        showUnitImportPreview: Boolean = this.showUnitImportPreview,
        textileImportData: UnitImportData? = this.textileImportData,
        ocrUnmatchedKodes: Set<String> = this.ocrUnmatchedKodes,
        ocrKodeByCartIndex: Map<Int, String> = this.ocrKodeByCartIndex,
        ocrBelumCocok: List<OcrItemResult> = this.ocrBelumCocok,
        cartUpdateHargaBarang: v_BarangModel? = this.cartUpdateHargaBarang,
        cartUpdateMultiPrices: List<BarangMultiPriceModel> = this.cartUpdateMultiPrices,
        isEditMode: Boolean = this.isEditMode, showFilePicker: Boolean = this.showFilePicker,
        availableMultiPrices: List<BarangMultiPriceModel> = this.listMultiPrice,
        multiPrices: List<BarangMultiPriceModel> = availableMultiPrices,
        multiPriceList: List<BarangMultiPriceModel> = multiPrices,
        availableVarians: List<BarangVarianEntity> = this.varianOptions,
        loadedVarianList: List<BarangVarianEntity> = availableVarians,
        listVarianDb: List<BarangVarianEntity> = loadedVarianList,
        barcodeSaved: Boolean = this.showBarcodeAfterSave, showStrukDialog: Boolean = barcodeSaved,
        strukDetails: List<BeliDetailModel> = this.lastSavedItems,
        batchDialogBatches: List<BatchStockEntity> = this.batchDialogAvailable,
        beliLamaTempo: Int = inputJatuhTempoDays, beliTanggalJTempo: String = this.inputJatuhTempo,
        jTempo: String = beliTanggalJTempo, cartUpdateHarga: String = this.cartUpdateHargaJualInput,
        showCartUpdateHargaDialog: Boolean = this.showCartUpdateHarga,
        updateHargaMultiPrices: List<BarangMultiPriceModel> = cartUpdateMultiPrices,
        currentBarang: BarangModel? = selectedBarang, dialogVarianVisible: Boolean = this.showVarianSelector,
        showVarianDialog: Boolean = dialogVarianVisible, hasVarian: Boolean = showVarianDialog,
        selectedBarangVarian: String = this.selectedVarianLabel, inputVarianLabel: String = selectedBarangVarian,
        inputKodeVarian: String? = selectedVarianId, disc1: Double = this.inputDisc1Persen,
        discountPersen: Double = disc1, inputDiskonPersen: Double = discountPersen,
        disc2: Double = this.inputDisc2Persen, inputDiskon: Double = disc2, qty: Double = inputQty,
        hpp: Double = inputHPP, editIndex: Int = editItemIndex, editingRowIndex: Int = editIndex,
        isEditing: Boolean = this.isEditingPriceUpdate, formDiscPersen: String = this.editDisc1Input,
        formHpp: String = this.editHPPInput, formLokasi: String = this.editLokasiInput,
        formQty: String = this.editQtyInput, formSatuan2: String = this.editSatuanInput,
        errorMessage: String? = toastMessage, message: String? = errorMessage, infoMessage: String? = message,
        photoToast: String? = infoMessage, showToast: String? = photoToast, snackbarMessage: String? = showToast,
        errorLevel: ToastLevel = toastLevel, messageLevel: ToastLevel = errorLevel,
        infoMessageLevel: ToastLevel = messageLevel, photoToastLevel: ToastLevel = infoMessageLevel,
        snackbarLevel: ToastLevel = photoToastLevel, focusTarget: FocusTarget? = this.focusRequesterTarget,
        hargaCustomer: Map<String, Double> = this.newHargaCustomerMap,
        pendingSaveHargaCustomer: Map<String, Double> = hargaCustomer,
        konfirmasiSaranHarga: Map<String, Double> = pendingSaveHargaCustomer,
        inputPPN: Double = this.newHargaJual, pendingSaveHargaJual: Double = inputPPN,
        konfirmasiHargaJualBaru: Double = pendingSaveHargaJual,
        pendingSaveListMultiPrice: List<BarangMultiPriceModel> = this.hargaMultiSaran,
        konfirmasiMultiPrice: List<BarangMultiPriceModel> = pendingSaveListMultiPrice,
        past_hpp: Double = this.initialHPP, hppDasar: Double = past_hpp,
        inputKodeSupplier: String? = this.ocrSupplierUsulKode,
        inputNamaSupplier: String? = this.ocrSupplierUsulNama, inputRasioKonversi: Double = this.konversi,
        konversiValue: Double = inputRasioKonversi, inputSatuan: String? = this.satuan2,
        selectedSatuanName: String? = inputSatuan, isDetailOpen: Boolean = this.showDetailModal,
        isImagePickerOpen: Boolean = this.showOcrPicker, ocrPickerVisible: Boolean = isImagePickerOpen,
        isImportingExcel: Boolean = this.showExcelImportPicker, pickFaktur: Boolean = isImportingExcel,
        isLoadingApply: Boolean = isLoading, isLoadingUnitImport: Boolean = isLoadingApply,
        isLoadingHistory: Boolean = this.isHistoryLoading,
        isOcrAddBarangDialogOpen: Boolean = this.showOcrAddBarang, isOcrProcessing: Boolean = this.isOcrScanning,
        ocrLoading: Boolean = isOcrProcessing, ocrMatchLoading: Boolean = ocrLoading,
        searchQuery: String = this.searchTerm, kodeBarang: String = inputKodeBrg,
        kodeBarangBaru: String? = this.pendingAddBarangKode,
        showTambahBarangBaru: Boolean = this.showAddBarangModal,
        showKonfirmasiHarga: Boolean = this.showKonfirmasiUbahHargaJual,
        showKonfirmasiUbahHarga: Boolean = showKonfirmasiHarga,
        loadedUnits: Map<Int, List<BarangUnitEntity>> = this.cartUnits, ocrBrand: String? = this.ocrPreviewBrand,
        ocrCart: List<OcrItemResult> = ocrItems, ocrItemsList: List<OcrItemResult> = ocrCart,
        ocrResults: List<OcrItemResult> = ocrItemsList, ocrUnmatched: List<OcrItemResult> = ocrBelumCocok,
        ocrDpp: Double? = this.ocrPreviewDpp, ocrNoDo: String? = this.ocrPreviewNoDo,
        ocrNoNota: String? = this.ocrPreviewNoNota, ocrPpnAmount: Double? = this.ocrPreviewPpnAmount,
        ocrPpnRate: Double? = this.ocrPreviewPpnRate, ocrSupplier: String? = this.ocrPreviewSupplierOcr,
        ocrTotalSelisih: Double? = this.ocrPreviewSelisih,
        ocrTotalTercetak: Double? = this.ocrPreviewTotalTercetak, showEditItem: Boolean = this.isEditItemVisible,
        showEditItemModal: Boolean = showEditItem, showOcrDialog: Boolean = this.showOcrPreview,
        showUpdateBarangDialog: Boolean = showPriceUpdateModal, totalNetto: Double = this.totalSum,
        totalBayar: Double = this.bayarSum, totalSisa: Double = this.sisaSum, barangRaw: Any? = null,
        cartUpdateHargaIsCart: Boolean? = null, cartUpdateHargaSaran: Double? = null,
        cartUpdateHppDisplay: Double? = null, cartUpdateHppLama: Double? = null,
        editedDiscPerItem: Double? = null, editedDiscPersen: Double? = null, editedHpp: Double? = null,
        editedSubDiscPerItem: Double? = null, harPcsModal: Double? = null, hargaLokasiList: List<Any>? = null,
        itemKodeBarang: String? = null, itemKonversi: Double? = null, itemNamaBarang: String? = null,
        itemQty: Double? = null, selectedSatuan: String? = null, satuanList: List<Any>? = null,
        formSubDisc: String? = null, hasPendingPriceUpdate: Boolean? = null, konfirmasiBarang: Any? = null,
        konfirmasiDariEdit: Boolean? = null, konfirmasiHppBaru: Double? = null,
        konfirmasiHppLama: Double? = null, konfirmasiKonversi: Double? = null,
        konfirmasiMultiPriceLama: List<Any>? = null, keterangan: String? = null, noNota: String? = null,
        ocrGagalAlasan: String? = null, operasiBarang: String? = null, past_multi_price: List<Any>? = null,
        plainModeBarcodeScanResult: String? = null, showProgress: Boolean? = null,
        showSavedDialog: Boolean? = null, subTotal: Double? = null, updateHargaJualList: Any? = null,
        updateHargaKonversi: Double? = null, updateHargaSelectedBarang: Any? = null,
    ) = PembelianState(
        this.showList, this.isSaving, isLoadingUnitImport, isLoadingHistory, this.isCardPayment, historyResult,
        searchQuery, this.currentPage, this.historyPageSize, beliHead, cartItems, loadedUnits,
        this.expandedCartIndex, this.unitInputBarcode, this.unitInputNama, this.unitInputHargaJual,
        this.unitInputQty, this.unitFocusBarcodeTrigger, this.listSupplier, this.listLokasi, this.selectedLokasi,
        kodeBarang, this.inputNoDo, inputTanggal, this.inputKodeProduksi, inputBiayaPerolehan,
        inputBiayaPerolehanHutang, inputTipeBiayaPerolehan, selectedExpedisiId, this.metodeBayar, this.noBG,
        this.tglBG, this.jatuhTempoBG, this.bankBG, this.availableUangMuka, this.selectedUangMukaIds,
        this.listExpedisi, this.showFindExpedisiModal, this.searchExpedisi, this.showInputExpedisiBaru,
        this.inputNamaExpedisiBaru, this.inputAlamatExpedisiBaru, this.inputTeleponExpedisiBaru, qty, hpp,
        inputDiskonPersen, inputDiskon, showBatchDialog, batchDialogIndex, batchDialogNoBatch,
        batchDialogTglExpired, batchDialogBatches, currentBarang, multiPriceList, konversiValue,
        selectedSatuanName, snackbarMessage, snackbarLevel, isDetailOpen, this.selectedDetail,
        this.listDetailItems, historyDetails, this.isSupplierInfoExpanded, this.isExtraInfoExpanded,
        this.showFindBarangModal, this.showFindSupplierModal, showTambahBarangBaru, this.showEditBarangModal,
        this.showDeleteModal, this.itemToDelete, this.showCancelModal, this.tempSnapshot, showUpdateBarangDialog,
        showKonfirmasiUbahHarga, focusTarget, konfirmasiHargaJualBaru, konfirmasiSaranHarga, hppDasar,
        konfirmasiMultiPrice, showEditItemModal, editingRowIndex, formQty, formHpp, formDiscPersen,
        this.editDisc2Input, formSatuan2, formLokasi, isEditing, hasVarian, listVarianDb, inputKodeVarian,
        inputVarianLabel, this.showUnitSheet, this.authState, this.pendingBarangUpdates,
        this.pendingBarangMultiPriceUpdates, this.pendingBarangHargaCustomerUpdates, beliLamaTempo, jTempo,
        totalNetto, totalBayar, totalSisa, this.ppnRate, inputTipePpn, this.historyDateFilter,
        this.historyDateOptions, this.historyStartDate, this.historyEndDate, this.tampilkanYangDihapus,
        kodeBarangBaru, showStrukDialog, strukDetails, ocrMatchLoading, ocrResults, this.ocrApiKey,
        this.ocrModel, this.ocrProviders, this.ocrBaseUrl, ocrPickerVisible, pickFaktur,
        this.showUnitImportPicker, this.showUnitImportChoice, showUnitImportPreview, textileImportData,
        this.templateExportedPath, this.textileUnits, ocrUnmatchedKodes, ocrKodeByCartIndex,
        isOcrAddBarangDialogOpen, this.ocrAddBarangIndex, this.ocrAddBarangNama, this.ocrAddBarangBarcode,
        this.ocrAddBarangHpp, this.ocrAddBarangSatuan, this.ocrAddBarangQty, showOcrDialog, ocrUnmatched,
        ocrNoNota, ocrSupplier, ocrBrand, ocrNoDo, ocrPpnRate, ocrPpnAmount, ocrDpp, inputNamaSupplier,
        inputKodeSupplier, ocrTotalTercetak, ocrTotalSelisih, showCartUpdateHargaDialog,
        this.cartUpdateHargaIndex, cartUpdateHargaBarang, cartUpdateHarga, updateHargaMultiPrices, isEditMode,
        showFilePicker,
    )
}
