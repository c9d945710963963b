/*
 * Holds every piece of UI state for the sales screen as one immutable value. This includes item
 * entry, batch, variant and unit pickers, cart, customer, payment, bill-payment lookups, history
 * paging and filters, void and supervisor dialogs, and Sales Order fields. Because it is a data
 * class whose fields are all `val`, a change is made by building a new instance with `copy(...)`
 * and replacing the old one. Equality compares every constructor field, so two states with the
 * same contents are equal. The one derived value, `isEditMode`, is read from `editNoTrx` rather
 * than stored.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel

/**
 * Every parameter has a default, so `PenjualanState()` yields a usable blank screen. On that
 * screen no dialog flag is set, the cart and history are empty, and focus targets
 * `FocusTarget.KODE`. Several defaults are paired with a list of choices and match an entry in it:
 * `selectedLokasi` "GUDANG" is in `availableLokasi`, and `selectedBank` "CASH" is in
 * `availableBanks`. Likewise, `historyDateFilter` and `historySearchCategory` equal the first
 * entries of their option lists. `editItemIndex` and `batchDialogIndex` start at -1, which lies
 * outside any list's index range. Amount inputs such as `cashInput`, `discAkhirInput` and
 * `editDiscountInput` are kept as text, starting at "0".
 */
data class PenjualanState(
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "",
    val hargaInput: String = "",
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<BatchStockEntity> = emptyList(),

    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    val isFindBarangVisible: Boolean = false,
    val findBarangQuery: String = "",

    val isFindCustomerVisible: Boolean = false,
    val isAddCustomerVisible: Boolean = false, val showUbahHargaDialog: Boolean = false,
    val showPerpanjangMemberDialog: Boolean = false,
    val showPeringatanPiutang: Boolean = false,

    val pendingUbahHargaTipe: String? = null,

    val isFindMopulVisible: Boolean = false,

    val isEditItemVisible: Boolean = false,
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
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "GUDANG",
    val editVarianId: String? = null,
    val editUnitId: String? = null,

    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    val cartItems: List<JualDetailModel> = emptyList(), val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),

    val historyList: List<JualHeadModel> = emptyList(),

    val customerKode: String = "",
    val customerNama: String = "",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null, val customerTipeHarga: String? = null,

    val noTrx: String = "",
    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false,
    val historySourceIsServer: Boolean = false, val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Last Day", "Last Week", "Last Month", "Last Year", "Custom Range"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "Semua Kategori",
    val historySearchCategories: List<String> = listOf("Semua Kategori", "Nomor Jual/Retur", "Kode Barang", "Nama Barang", "Nopol / Kendaraan", "Email Customer", "Nama Customer", "Customer"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,
    val historyPage: Int = 1,
    val historyPageSize: Int = 25,
    val historyTotalCount: Int = 0,
    val tampilkanYangDihapus: Boolean = false,

    val selectedLokasi: String = "GUDANG",
    val availableLokasi: List<String> = listOf("GUDANG"),

    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",

    val isCardPayment: Boolean = false,

    val cashInput: String = "0",
    val cardInput: String = "0",
    val pointPayInput: String = "0",

    val discAkhirInput: String = "0",
    val selectedBank: String = "CASH",
    val availableBanks: List<String> = listOf("CASH"),
    val nomorKartu: String = "",
    val chargePersenInput: String = "",

    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",

    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false, val pendingKasNavigation: String? = null,

    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,
    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = false,

    val isPendingSaveVisible: Boolean = false,

    val mopulSaldo: String = "Cek Saldo",
    val mopulResponseText: String = "Memuat data MOPUL...",
    val isCheckingSaldo: Boolean = false,

    val isMopulProcessing: Boolean = false,
    val lastMopulClickTimestamp: Long = 0L,

    val showPpobConfirmDialog: Boolean = false,
    val mopulPeringatanBeliUlang: String = "",

    val praBeliNomorDiverifikasi: String = "",
    val praBeliNomorPakai: String = "",
    val praBeliNama: String = "",
    val praBeliDetail: String = "",
    val praBeliJenisNomor: String = "",
    val praBeliJenis: String = "",
    val isPraBeliLoading: Boolean = false,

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

    val availableServices: List<Pair<String, String>> = listOf(
        "PLNPOSTPAID" to "PLN Postpaid",
        "CHECKCUSTOMER" to "Cek Nama Pelanggan",
        "PASCABAYAR" to "Telkomsel Pasca",
        "BPJSKS" to "BPJS Kesehatan",
        "PDAM" to "PDAM",
        "PGN" to "Pgn",
        "HP POSTPAID" to "Halo (HP Pasca) hp",
        "KARTUHALLO" to "Halo Pasca",
        "KARTUHALO" to "Kartu Halo",
        "PASCA" to "Indosat Pasca",
        "TELKOMPSTN" to "TELKOM/PSTN",
        "TVPASCABAYAR" to "Tv Pasca",
        "MULTI" to "Multifinance",
        "PDAMMULTI" to "Multi PDAM",
        "MULTIFINANCE" to "MULTIFINANCE",
        "PAJAK" to "PAJAK",
        "MASKAPAI" to "MASKAPAI",
        "AXCELPASCA" to "AXCEL PASCA"
    ),

    val isPostpaidCategory: Boolean = false,

    val itemDiscInput: String = "0",
    // State fields for scanner/auto-fill
    val activeBarang: v_BarangModel? = null,
    val activeKonversi: Double? = null,

    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    val unitHargaTerendah: Double = 0.0,

    val isScanProcessing: Boolean = false,

    val autoQty: Boolean = true, val autoSatuan: Boolean = true, val autoDisc: Boolean = true, val manualPrice: Boolean = false, val sellBelowLowest: Boolean = false, val jualStokKosong: String = "Yes", val showStokKosongConfirm: Boolean = false, val stokKosongConfirmMessage: String = "",
    val stokKosongConfirmLanjut: Boolean = false,
    val flexiblePrice: Boolean = false, val availableHargaOptions: List<Pair<String, Double>> = emptyList(),
    val selectedHargaLabel: String = "",
    val ppnRate: Double = 0.0,
    val tipePpn: String = "Non Ppn",

    val focusRequesterTarget: FocusTarget = FocusTarget.KODE,

    val activeFocus: FocusTarget = FocusTarget.KODE,

    val isCustomerInfoExpanded: Boolean = false, val isPpobExpanded: Boolean = false,

    val authState: snr.keikopos.global.AuthState = snr.keikopos.global.AuthState(),

    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,

    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false, // true = simpan ke pending/SO, false = simpan langsung

    val showSipnapForm: Boolean = false,
    val sipnapNamaPasien: String = "",
    val sipnapNIK: String = "",
    val sipnapAlamat: String = "",
    val sipnapDokter: String = "",
    val sipnapNoSIP: String = "",
    val sipnapAsalResep: String = "Luar",
    val sipnapAsalResepOptions: List<String> = listOf("Puskesmas", "RS Pemerintah", "RS Swasta", "Klinik","Dokter Spesialis"),
    val sipnapError: String? = null,

    val showVoidReasonDialog: Boolean = false,
    val voidReason:         String  = "",
    val voidTargetType:     String  = "voidLegasi",
    val voidTargetNoTrx:    String  = "",
    val voidTargetNoOrder: String? = null,
    val voidPreview:        VoidPreviewData? = null,  // preview stok sebelum void

    // State untuk edit varian di cart
    val showEditVarian: Boolean = false,
    val editVarianList: List<BarangVarianEntity> = emptyList(),

    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPasswordInput: String = "",
    val supervisorPinError: String? = null,
// ─ Sales Order mode ──────────────────────────────────────────────────────
    val trxMode: snr.keikopos.global.TrxMode = snr.keikopos.global.TrxMode.Transaksi,

    // Field khusus SO
    val soTglOrder:          String       = "",       // tanggal SO dibuat
    val soTglKirim:          String       = "",       // tanggal kirim (opsional)
    val soSalesman:          String       = "",       // salesman yang dipilih
    val soSalesmanOptions:   List<String> = emptyList(), // list user aktif dari DB

    /** Catatan tambahan SO. */
    val soCatatan:           String       = "",

    /** Status SO yang ditampilkan di header mode. */
    val soStatus:            String       = "PENDING",

    /** Menandai SO read-only: bisa dilihat tapi tidak bisa diedit. */
    val soReadOnly:          Boolean      = false,
    /** Kontrol dialog picker tanggal kirim. */
    val soShowTglKirimPicker: Boolean     = false,
    /** Daftar pesan peringatan stok. Kosong = tidak ada warning. */
    val soStokWarning:       List<String> = emptyList(),

    val soPrintHtml:         String?   = null,
    val soShowLeaveConfirm:  Boolean = false,
    val sourceNoOrder:        String?       = null,

    val editNoTrx:  String?  = null,     // null = mode baru, non-null = mode edit
    val editTanggal: String? = null,     // tanggal asli SO
    val editUserId:  String? = null,     // userid asli SO


    val wajibSalesOrder: Boolean = false,

) {
    // This is declared in the body rather than the constructor. As a result, `equals`, `hashCode`,
    // `toString`, `copy` and the `componentN` functions ignore it, and it cannot be set directly.
    // Its getter re-reads `editNoTrx` on every access, so it always reflects the current copy. For
    // example, the default state gives false, and `copy(editNoTrx = "J001")` gives true for that
    // new instance. Clearing `editNoTrx` back to null is the only way to make it false again.
    val isEditMode get() = editNoTrx != null
}
