/*
 * Holds the complete screen and transaction state for the sales screen in one immutable value. It
 * groups the item entry inputs, the dialog visibility flags, the cart, customer, payment, PPOB
 * top-up and bill data, the history filters and paging, the void flow, the supervisor PIN flow,
 * the SIPNAP patient form and the sales-order header. Because every property is a `val`, a change
 * is made by building a new instance, usually with the data class `copy()`, so readers always see
 * a consistent snapshot. Amounts and quantities typed by the user are kept as strings such as "1"
 * and "0", and are converted to numbers only where they are used.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel

/**
 * Every parameter has a default except `authState`, so every construction site must supply it. The
 * index fields `editItemIndex` and `batchDialogIndex` default to -1, which lies outside any list
 * index, so they mean "nothing selected" until they are set. Before any customer is picked, the
 * customer defaults to code "---" and name "UMUM" with a zero balance. `historyPage` starts at 1
 * with 50 rows per page. `ppnRate` is a fraction, so 0.12 stands for 12%. The first entry of
 * `availableLokasi` is a prompt label, yet `selectedLokasi` starts on "GUDANG". `isLoading` starts
 * true, and `trxMode` starts as PENJUALAN.
 */
data class PenjualanState(
    // Input fields
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0, // Counter to force remount BasicTextField
    val qtyInput: String = "1",
    val hargaInput: String = "0",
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
    val isAddCustomerVisible: Boolean = false,
    val showUbahHargaDialog: Boolean = false,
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
    val editLokasiInput: String = "",
    val editVarianId: String? = null,
    val editUnitId: String? = null,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    // Transaction state
    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = true,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(), // List untuk Riwayat Transaksi
    val customerKode: String = "---",
    val customerNama: String = "UMUM",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null,
    val noTrx: String = "",
    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false, // Tampilkan riwayat order
    val historySourceIsServer: Boolean = false, // True jika data riwayat berasal dari server
    val historyDateFilter: String = "Hari Ini", // Default filter: Hari Ini
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Tahun Ini", "Custom..."), // Opsi filter tanggal
    val historyStartDate: String = "", // Tanggal Mulai untuk filter custom
    val historyEndDate: String = "", // Tanggal Akhir untuk filter custom
    val historySearchQuery: String = "", // Search query untuk filter transaksi
    val historySearchCategory: String = "Invoice",
    val historySearchCategories: List<String> = listOf("Invoice", "Customer", "Produk", "User", "Tipe Harga", "SN IMEI"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(), // Cache detail per invoice
    val isHistoryLoading: Boolean = false, // Loading state riwayat
    val historyPage: Int = 1, // Halaman aktif
    val historyPageSize: Int = 50, // Jumlah data per halaman
    val historyTotalCount: Int = 0, // Jumlah total data
    val tampilkanYangDihapus: Boolean = false, // Toggle: tampilkan transaksi yang sudah dihapus
    val selectedLokasi: String = "GUDANG",
    val availableLokasi: List<String> = listOf("Pilih Lokasi...", "GUDANG", "CABANG", "OUTLET"),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val isCardPayment: Boolean = false,
    val cashInput: String = "0",
    val cardInput: String = "0",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "0",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",
    val chargePersenInput: String = "0",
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
    val status: String = "PENDING",
    val tglTrx: String = "",

    // Konfirmasi dialog batal transaksi
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    
    // Pending navigation setelah transaksi
    val pendingKasNavigation: String? = null,
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,
    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = false,
    val isPendingSaveVisible: Boolean = false, // Visible state for pending checkout confirmation
    
    // MODUL MOPUL (PPOB) State
    val mopulSaldo: String = "Cek Saldo",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val lastMopulClickTimestamp: Long = 0L,

    // KONFIRMASI DIALOG SEBELUM SUBMIT PPOB
    val showPpobConfirmDialog: Boolean = false,
    // PERINGATAN Sebelum Pre-Paid (beli ulang)
    val mopulPeringatanBeliUlang: String = "",
    // VERIFIKASI NOMOR sebelum Pre-Paid
    val praBeliNomorDiverifikasi: String = "",
    val praBeliNomorPakai: String = "",
    val praBeliNama: String = "",
    val praBeliDetail: String = "",
    val praBeliJenisNomor: String = "",
    val praBeliJenis: String = "",
    val isPraBeliLoading: Boolean = false,

    // CEK KREDIT PPOB
    val cekPpobDaftar: List<OpsiCekPpob> = emptyList(),
    val cekPpobHasil: String = "",
    val cekPpobKode: String = "",
    val isCekPpobLoading: Boolean = false,

    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val katalogPpob: List<MoPulPricelistModel> = emptyList(),
    val mopulRefId: String = "",
    val selectedService: String = "PRE-PAID",
    val selectedServiceCode: String = "Prepaid", // Simpan kode asli (Prepaid/Tagihan/PDAM/All)
    val selectedCategory: String = "Pulsa",
    // Label tampilan dan kode API internal
    val availableServices: List<Pair<String, String>> = listOf(
        "Pre-Paid" to "Prepaid",
        "Pasca-Bayar" to "Tagihan",
        "PDAM" to "PDAM",
        "Semua" to "All"
    ),
    // True jika produk yang dipilih adalah depostable (harga diketik manual)
    val isPostpaidCategory: Boolean = false,

    // Edit Item state
    val itemDiscInput: String = "",
    
    // Unit
    val activeBarang: v_BarangModel? = null,
    val activeKonversi: Double = 1.0,
    
    // Variant Selector (untuk barang multi-varian)
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    // Unit Selector (untuk barang yang punya banyak unit)
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    val unitHargaTerendah: Double = 0.0,

    // Overlay proses scan barang
    val isScanProcessing: Boolean = false,

    // PENGATURAN JUAL (OTORISASI)
    val autoQty: Boolean = false,
    val autoSatuan: Boolean = false,
    val autoDisc: Boolean = false,
    val manualPrice: Boolean = false,
    val sellBelowLowest: Boolean = false,
    val jualStokKosong: String = "IZINKAN", // IZINKAN, LARANG, NANYA

    val showStokKosongConfirm: Boolean = false,
    val stokKosongConfirmMessage: String = "",
    val stokKosongConfirmLanjut: Boolean = false,
    // Dynamic Price - jika true, munculkan dropdown pilih tipe harga
    val flexiblePrice: Boolean = false,
    val availableHargaOptions: List<Pair<String, Double>> = emptyList(), // Daftar (Label, Nilai)
    val selectedHargaLabel: String = "",      // Label yang dipilih
    
    // PPN state dari master
    val ppnRate: Double = 0.0,       // e.g. 0.12 = 12%
    val tipePpn: String = "EXCLUDE", // EXCLUDE (tambah di atas) | INCLUDE (sudah termasuk harga)

    val focusRequesterTarget: FocusTarget = FocusTarget.QTY,
    val activeFocus: FocusTarget = FocusTarget.BARCODE,
    val isCustomerInfoExpanded: Boolean = false,
    val isPpobExpanded: Boolean = true,
    val authState: AuthState,
    
    // State untuk Modal Peringatan Upgrade
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String = "",
    
    // Opsi simpan (Pending vs Lanjut Tunai)
    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,
    
    // SIPNAP: Form input data pasien
    val showSipnapForm: Boolean = false,
    val sipnapNamaPasien: String = "",
    val sipnapNIK: String = "",
    val sipnapAlamat: String = "",
    val sipnapDokter: String = "",
    val sipnapNoSIP: String = "",
    val sipnapAsalResep: String = "Dokter Praktek",
    val sipnapAsalResepOptions: List<String> = listOf(
        "Dokter Praktek",
        "Dokter Kunjungan", 
        "Rumah Sakit",
        "Balai Pengobatan",
        "Puskesmas"
    ),
    val sipnapError: String = "",

    // MODUL VOID / KOREKSI PENJUALAN
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "TRX", // "TRX" atau "ORDER"
    val voidTargetNoTrx: String = "",
    val voidTargetNoOrder: String = "",
    val voidPreview: snr.keikopos.models.VoidPreviewData? = null,

    // EDIT VARIAN IN-CART
    val showEditVarian: Boolean = false,
    val editVarianList: List<snr.keikopos.db.entities.BarangVarianEntity> = emptyList(),

    // SUPERVISOR PIN - verifikasi otorisasi ubah harga
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPasswordInput: String = "",
    val supervisorPinError: String = "",

    // SALES ORDER MODE STATE
    val trxMode: TrxMode = TrxMode.PENJUALAN,

    // SO Header fields
    val soTglOrder: String = "",
    val soTglKirim: String = "",
    val soSalesman: String = "",
    val soSalesmanOptions: List<String> = emptyList(),
    val soCatatan: String = "",
    val soStatus: String = "BARU",           // BARU, SEBAGIAN, SELESAI, BATAL
    val soReadOnly: Boolean = false,         // true = history view (no edit)
    val soShowTglKirimPicker: Boolean = false,

    // SO Output state
    val soStokWarning: List<String> = emptyList(),  // daftar peringatan stok
    val soPrintHtml: String = "",

    // SO Exit confirmation
    val soShowLeaveConfirm: Boolean = false,

    // EDIT ORDER state
    val sourceNoOrder: String = "",   // No. Order yang sedang diedit ('' = mode baru)
    val editNoTrx: String = "-",          // No Trx jika sudah diedit
    val editTanggal: String = "",         // Tanggal transaksi asli
    val editUserId: String = "",          // User ID asli transaksi edit
    
    // WAJIB SALES ORDER
    val wajibSalesOrder: Boolean = true
)
