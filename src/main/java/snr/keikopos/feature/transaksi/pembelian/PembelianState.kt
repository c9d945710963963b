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
) {
    // Names the input field that should get focus next. The state holds only one target at a time
    // in focusRequesterTarget, so setting a new value replaces any request still pending.
    enum class FocusTarget {
        /**
         * focusRequesterTarget is nullable and defaults to null, so this constant and null are
         * separate values that code reading the field has to handle.
         */
        None,
        /**
         * Barcode input focus is also driven by unitFocusBarcodeTrigger, a counter that changes on
         * each request, so the two can be requested separately.
         */
        Barcode,
        /**
         * Qty, HPP, Disc1 and Disc2 sit beside the inputQty, inputHPP, inputDisc1Persen and
         * inputDisc2Persen values kept in the state.
         */
        Qty,
        HPP,
        Disc1,
        Disc2,
        /**
         * DiscAkhir has no matching input value in this state class.
         */
        DiscAkhir,
        /**
         * Tunai and NonTunai are separate targets while metodeBayar holds one payment method,
         * defaulting to "TUNAI".
         */
        Tunai,
        NonTunai,
        /**
         * HargaJual sits beside both newHargaJual and cartUpdateHargaJualInput, so this constant
         * alone does not tell which of the two price inputs is meant.
         */
        HargaJual,
        /**
         * JatuhTempo sits beside inputJatuhTempoDays (default 30) and the inputJatuhTempo text.
         */
        JatuhTempo,
        /**
         * Satuan is the last constant, so ordinal-based code stays stable only if new targets are
         * added after it.
         */
        Satuan
    }
}
