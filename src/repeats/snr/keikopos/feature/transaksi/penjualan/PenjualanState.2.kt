/*
 * Holds every piece of state for the sales transaction screen in one immutable value: the scan and
 * entry inputs, the cart lines, the chosen customer, the payment fields, the PPOB and top-up flow,
 * the history filters, the batch, variant and unit pickers, the sales-order fields and edit mode.
 * Every field is a val with a default, so a no-argument instance describes an empty screen with
 * all dialogs closed. A change is made by producing a new instance with copy, so any holder of an
 * earlier instance never sees a half-applied update. Related flags must be changed together in one
 * copy.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.Pair
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

/**
 * Index fields such as batchDialogIndex and editItemIndex use -1 to mean no row is selected, so
 * check them before indexing cartItems. Quantity, price, discount and payment inputs stay as raw
 * Strings so partly typed text survives recomposition, and they are parsed only where used. Each
 * default filter value equals an entry in its options list: "Hari Ini" in historyDateOptions,
 * "Semua" in historySearchCategories and "Tarik dari Data transaksi" in sipnapAsalResepOptions.
 * When you edit either list, keep the default among its entries. Nullable fields such as
 * pendingKasNavigation, voidPreview and sourceNoOrder use null to mean nothing is pending or set.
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
    val editDiscountInput: String = "",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianId: String? = null,
    val editUnitId: String? = null,
    val isSaving: Boolean = false, // 🔒 Menandai apakah sedang memproses simpan trx agar tidak double
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),

    val customerKode: String = "",
    val customerNama: String = "",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null, // Menyimpan tipe harga dari profil pelanggan

    val noTrx: String = "", // Menyimpan nomor transaksi

    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Kemarin", "Mulai Tgl", "Semua"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "Semua",
    val historySearchCategories: List<String> = listOf(
        "Semua", "Nomor Trx", "Tgl Trx", "Kode Customer", "Salesman", "User Transaksi",
        "Nomor Order", "Nomor SO", "Jml Barang", "Nomor Voucher", "Nomor Resi",
        "No. Transaksi", "Tipe Transaksi", "Saldo", "Discount %", "Tipe Pembayaran",
        "Nilai Transaksi", "No Sambung", "Serial Number", "User Delete", "Alasan Hapus"
    ),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,
    val historyPage: Int = 0,
    val historyPageSize: Int = 50,
    val historyTotalCount: Int = 0,
    val tampilkanYangDihapus: Boolean = false,

    val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",

    // Properti Bayar Kartu
    val isCardPayment: Boolean = false,
    val cashInput: String = "",
    val cardInput: String = "",
    val pointPayInput: String = "",
    val discAkhirInput: String = "",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",
    val chargePersenInput: String = "",

    // Properti Bayar Lainnya (BG)
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // Properti State MO PUL (IAK)
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = true,
    // 🔴 Navigasi tertunda yang menunggu konfirmasi sebelum pindah halaman
    val pendingKasNavigation: String? = null,
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,

    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = false,

    // 🔴 Properti State untuk Form Simpan Pending
    val isPendingSaveVisible: Boolean = false,

    val mopulSaldo: String = "0",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false, // 🔴 Menandai apakah proses MO PUL sedang berjalan agar tidak double-click
    val lastMopulClickTimestamp: Long = 0L, // 🔴 Merekam timestamp klik tombol MO PUL terakhir
    val showPpobConfirmDialog: Boolean = false, // 🔴 Popup konfirmasi sebelum transaksi PPOB dikirim

    // 🔴 Peringatan pembelian ulang
    val mopulPeringatanBeliUlang: String = "",

    // 🔴 FITUR PRA BELI: verifikasi detail nomor
    val praBeliNomorDiverifikasi: String = "",  // nomor yang barusan diverifikasi
    val praBeliNomorPakai: String = "",         // nomor yang dipakai untuk form transaksi
    val praBeliNama: String = "",
    val praBeliDetail: String = "",
    val praBeliJenisNomor: String = "",
    val praBeliJenis: String = "",
    val isPraBeliLoading: Boolean = false,

    // 🔴 FITUR CEK PPOB/GAME/TAGIHAN
    val cekPpobDaftar: List<OpsiCekPpob> = emptyList(),
    val cekPpobHasil: String = "",              // hasil cek akun
    val cekPpobKode: String = "",               // kode opsi yang terpilih
    val isCekPpobLoading: Boolean = false,

    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val katalogPpob: List<MoPulPricelistModel> = emptyList(),
    val mopulRefId: String = "",

    val selectedService: String = "PULSA", // Layanan aktif (default: PULSA)
    val selectedServiceCode: String = "PULSA", // Menyimpan Code/ID Service
    val selectedCategory: String = "", // Kategori PPOB yang dipilih
    val availableServices: List<Pair<String, String>> = emptyList(), // Menyimpan daftar Pair(Title, Code)
    val isPostpaidCategory: Boolean = false,

    val itemDiscInput: String = "",

    // 🔴 Barang & konversi aktif
    val activeBarang: v_BarangModel? = null,
    val activeKonversi: Double? = null,

    // 🔴 STATES UNTUK PILIH VARIAN & UNIT (MULTI-UNIT)
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",

    // 🔴 Batas harga terendah unit
    val unitHargaTerendah: Double = 0.0,

    val isScanProcessing: Boolean = false, // 🔴 Menandai apakah pemindaian barcode sedang diproses

    // 🔴 STATE AUTO FLAGS
    val autoQty: Boolean = false,
    val autoSatuan: Boolean = false,
    val autoDisc: Boolean = false,
    val manualPrice: Boolean = false,
    val sellBelowLowest: Boolean = false,
    val jualStokKosong: String = "Ya", // 🔴 Mengatur izin penjualan item dengan stok 0

    // 🆕 KONFIRMASI STOK KOSONG
    val showStokKosongConfirm: Boolean = false,
    val stokKosongConfirmMessage: String = "",
    val stokKosongConfirmLanjut: Boolean = false,

    val flexiblePrice: Boolean = false,
    val availableHargaOptions: List<Pair<String, Double>> = emptyList(),
    val selectedHargaLabel: String = "",

    // 🔴 TARIF & TIPE PPN AKTIF
    val ppnRate: Double = 0.0,
    val tipePpn: String = "Non",

    // 🔴 Target fokus input
    val focusRequesterTarget: FocusTarget = FocusTarget.NONE,
    val activeFocus: FocusTarget = FocusTarget.KODE,
    val isCustomerInfoExpanded: Boolean = true,
    val isPpobExpanded: Boolean = true,

    val authState: AuthState = AuthState(),
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,

    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,

    // Form SIPNAP
    val showSipnapForm: Boolean = false,
    val sipnapNamaPasien: String = "",
    val sipnapNIK: String = "",
    val sipnapAlamat: String = "",
    val sipnapDokter: String = "",
    val sipnapNoSIP: String = "",
    val sipnapAsalResep: String = "Tarik dari Data transaksi",
    val sipnapAsalResepOptions: List<String> = listOf(
        "Tarik dari Data transaksi",
        "Input manual",
        "Data penyakit Pasien"
    ),
    val sipnapError: String? = null,

    // Dialog alasan batal
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "",
    val voidTargetNoTrx: String = "",
    val voidTargetNoOrder: String? = null,

    // 🔴 Preview stok void
    val voidPreview: VoidPreviewData? = null,

    // Dialog Edit Varian
    val showEditVarian: Boolean = false,
    val editVarianList: List<BarangVarianEntity> = emptyList(),

    // Dialog PIN supervisor untuk batal final
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPasswordInput: String = "", // 🔴 Password supervisor
    val supervisorPinError: String? = null,

    // === FITUR TRX / SO ===
    val trxMode: TrxMode = TrxMode.TRX,
    val soTglOrder: String = "",
    val soTglKirim: String = "",
    val soSalesman: String = "",
    val soSalesmanOptions: List<String> = emptyList(),
    val soCatatan: String = "",
    val soStatus: String = "",
    val soReadOnly: Boolean = false,
    val soShowTglKirimPicker: Boolean = false,
    val soStokWarning: List<String> = emptyList(),
    val soPrintHtml: String? = null,
    val soShowLeaveConfirm: Boolean = false,
    /** No order SO asal transaksi. null = bukan transaksi dari SO. */
    val sourceNoOrder: String? = null,
    // 🔴 EDIT MODE STATE - Melacak mode edit transaksi lama
    val editNoTrx: String? = null,    // null = mode baru, string = mode edit
    val editTanggal: String? = null,  // Tanggal asli transaksi saat edit
    val editUserId: String? = null,   // User ID asli transaksi saat edit

    // 🔴 Apakah SALESMAN wajib sebelum bisa simpan Order (default true).
    // false = nonaktifkan validasi salesman di fitur Order saja.
    val wajibSalesOrder: Boolean = true,
)
