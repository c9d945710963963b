package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel

// ═══════════════════════════════════════════════════════════════════════════════════════════
// MAIN STATE DATA CLASS
// Single source of truth for the Pembelian screen, covering:
//   - Cart state (cartItems, cartUnits)
//   - Input form (inputKodeBrg, inputQty, inputHPP, etc.)
//   - Modal visibility (showFindBarangModal, showAddBarangModal, etc.)
//   - Loading/saving flags (isLoading, isSaving)
//   - Multi-price logic (selectedBarang, listMultiPrice, konversi)
// ───────────────────────────────────────────────────────────────────────────────────────────
data class PembelianState(
    // UI Mode
    val showList: Boolean = true,

    // Loading Flags
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isHistoryLoading: Boolean = false,

    val isCardPayment: Boolean = false,

    // History List
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 50,

    // Beli Header & Cart
    val beliHead: BeliHeadModel = BeliHeadModel(),
    val cartItems: List<BeliDetailModel> = emptyList(),

    // Inline unit entry — per cart item index
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int = -1,  // which row's unit section is open (-1 = none)
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "1",
    val unitFocusBarcodeTrigger: Int = 0,  // incremented to trigger barcode focus

    // Supplier & Lokasi List
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    // Pembelian Form Inputs
    val inputKodeBrg: String = "",
    val inputNoDo: String = "",
    val inputTanggal: String = "",
    val inputKodeProduksi: String = "",
    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    // Tipe entry biaya perolehan saat item ditambahkan ke cart.
    val inputTipeBiayaPerolehan: String = "FLAT",

    val selectedExpedisiId: String? = null,

    val metodeBayar: String? = null,

    // Field BG
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // Uang Muka supplier
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    // Expedisi
    val listExpedisi: List<ExpedisiEntity> = emptyList(),
    val showFindExpedisiModal: Boolean = false,
    val searchExpedisi: String = "",
    val showInputExpedisiBaru: Boolean = false,
    val inputNamaExpedisiBaru: String = "",
    val inputAlamatExpedisiBaru: String = "",
    val inputTeleponExpedisiBaru: String = "",

    val inputQty: Double = 1.0,
    val inputHPP: Double = 0.0,
    val inputDisc1Persen: Double = 0.0,
    val inputDisc2Persen: Double = 0.0,

    // Batch selection dialog
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = 0,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    // Multi-Price
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // Banner & Toast messages
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.SUCCESS,

    // View Panel (detail nota pembelian)
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),

    // Section expand state
    val isSupplierInfoExpanded: Boolean = false,
    val isExtraInfoExpanded: Boolean = false,

    // ── Find Barang Modal ────────────────────────────────────────────────────────────────
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,

    // Edit Barang Modal
    val showEditBarangModal: Boolean = false,

    // Delete & Cancel
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val tempSnapshot: snr.keikopos.db.entities.TempTransaksiEntity? = null,

    // ── Modal: Konfirmasi Update Harga Beli Master ─────────────────────────────────────────
    val showPriceUpdateModal: Boolean = false,

    // ── Modal: Konfirmasi Ubah Harga Jual ──────────────────────────────────────────────────
    val showKonfirmasiUbahHargaJual: Boolean = false,

    val focusRequesterTarget: FocusTarget? = null,

    // ── New Price ──────────────────────────────────────────────────────────────────────────
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),

    // ── HPP awal barang ───────────────────────────────────────────────────────────────────
    val initialHPP: Double = 0.0,

    // ── Saran Harga Multi ──────────────────────────────────────────────────────────────────
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),

    // ── Edit item pembelian di cart ────────────────────────────────────────────────────────
    val isEditItemVisible: Boolean   = false,
    val editItemIndex: Int           = -1,
    val editQtyInput: String         = "1",
    val editHPPInput: String         = "0",
    val editDisc1Input: String       = "0",
    val editDisc2Input: String       = "0",
    val editSatuanInput: String      = "",
    val editLokasiInput: String      = "",

    // ── Penyimpanan dengan update harga ────────────────────────────────────────────────────
    val isEditingPriceUpdate: Boolean = false,

    // ── Varian Selector ────────────────────────────────────────────────────────────────────────
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    // ── Unit/IMEI Sheet ────────────────────────────────────────────────────────────────────────
    val showUnitSheet: Boolean = false,

    // ── User ─────────────────────────────────────────────────────────────────────────────
    val authState: AuthState = AuthState(),

    // ── Pending barang updates ───────────────────────────────────────────────────────────
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList()
)
