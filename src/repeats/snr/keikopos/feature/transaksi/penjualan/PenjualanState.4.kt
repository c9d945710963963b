package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.v_BarangModel

// Read-only state of the sales screen: cart, input fields, history, payment and
// PPOB/mobile-top-up details.
data class PenjualanState(
    
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "",
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<BatchStockEntity> = emptyList(),
    
    // Batch picker modal
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    val isFindBarangVisible: Boolean = false,
    val findBarangQuery: String = "",

    val isFindCustomerVisible: Boolean = false,
    val isAddCustomerVisible: Boolean = false,

    val showUbahHargaDialog: Boolean = false,
    val showPerpanjangMemberDialog: Boolean = false,
    val showPeringatanPiutang: Boolean = false,
    val pendingUbahHargaTipe: String? = null,

    // Find Mopul
    val isFindMopulVisible: Boolean = false,

    // Edit Item
    val isEditItemVisible: Boolean = false,

    // Prepaid & postpaid (Mopul)
    val isPrepaidListVisible: Boolean = false,
    val prepaidList: List<MopulPrepaidModel> = emptyList(),
    val isFetchingPrepaidList: Boolean = false,
    val isPostpaidListVisible: Boolean = false,
    val postpaidList: List<MopulPostpaidModel> = emptyList(),
    val isFetchingPostpaidList: Boolean = false,
    val selectedPostpaidItem: MopulPostpaidModel? = null,
    val selectedPrepaidItem: MopulPrepaidModel? = null,
    val isPostpaidDetailVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHargaInput: String = "",

    val editLowestHarga: Double = 0.0,
    val editDiscountInput: String = "",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianId: String? = null,
    val editUnitId: String? = null,
    
    // Feedback
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,
    
    // Data
    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),
    val customerKode: String = "",
    val customerNama: String = "",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null,
    val noTrx: String = "",
    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "HARI INI",
    val historyDateOptions: List<String> = listOf("HARI INI", "KEMARIN", "MINGGU INI", "BULAN INI", "KUSTOM"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "ID Transaksi",
    val historySearchCategories: List<String> = emptyList(),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,
    val historyPage: Int = 0,
    val historyPageSize: Int = 20,
    val historyTotalCount: Int = 0,
    val tampilkanYangDihapus: Boolean = false,
    val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "PCS",
    val isCardPayment: Boolean = false,
    val cashInput: String = "",
    val cardInput: String = "",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",
    val chargePersenInput: String = "0",
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // IAK Digital (Mobile Top Up)
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",
    
    // Dialogs
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null,
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,
    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = false,
    val isPendingSaveVisible: Boolean = false,
    // ── Mobile Top Up states ────
    val mopulSaldo: String = "",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val lastMopulClickTimestamp: Long = 0L,
    val showPpobConfirmDialog: Boolean = false,
    val mopulPeringatanBeliUlang: String = "",

    // Pre-purchase number check
    val praBeliNomorDiverifikasi: String = "",
    val praBeliNomorPakai: String = "",
    val praBeliNama: String = "",
    val praBeliDetail: String = "",
    val praBeliJenisNomor: String = "",
    val praBeliJenis: String = "",
    val isPraBeliLoading: Boolean = false,

    // PPOB check
    val cekPpobDaftar: List<OpsiCekPpob> = emptyList(),
    val cekPpobHasil: String = "",
    val cekPpobKode: String = "",
    val isCekPpobLoading: Boolean = false,

    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val katalogPpob: List<MoPulPricelistModel> = emptyList(),
    val mopulRefId: String = "",
    val selectedService: String = "",
    val selectedServiceCode: String = "",
    val selectedCategory: String = "",
    val availableServices: List<Pair<String, String>> = emptyList(),
    val isPostpaidCategory: Boolean = false,

    // Active item, variant and unit selection
    val itemDiscInput: String = "",
    val activeBarang: v_BarangModel? = null,
    val activeKonversi: Double? = null,
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false
)
