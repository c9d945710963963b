/*
 * Holds one immutable snapshot of everything the sales screen shows and edits: the scan inputs and
 * cart lines, batch and expiry choices, customer, payment fields, prepaid and postpaid top-ups,
 * history filters with paging, prescription (SIPNAP) data, void and supervisor dialogs, and
 * sales-order fields. Because every property has a default, a state built with no arguments is an
 * empty screen. Each change is a data-class copy, so a new instance replaces the old one and
 * nothing is mutated in place. Many flags come in pairs with their content, such as a visibility
 * or loading flag beside the list it governs.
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
 * Numeric inputs such as qty, price, cash, discount and charge are kept as raw strings so partial
 * typing survives, and they start at "1" or "0". The indexes editItemIndex and batchDialogIndex
 * start at -1, outside any list index 0..size-1. The defaults for selectedBank, historyDateFilter
 * and selectedHargaLabel are each the first entry of their option lists. authState starts at
 * "LOADING". The generated equals compares every field, including the lists and the historyDetails
 * map, so a copy with unchanged content is equal to the original.
 */
data class PenjualanState(
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "",

    // Batch / expired
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<BatchStockEntity> = emptyList(),
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    // UI modals & panels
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

    // Edit item properties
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

    // Data lists & model states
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

    // History Filter States
    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false, // false=Kasir, true=Order
    val historySourceIsServer: Boolean = false, // false = lokal, true = server
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "7 Hari", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Tanggal"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "Semua",
    val historySearchCategories: List<String> = listOf("HEAD + DETAIL", "NO TRANSAKSI JUAL", "NO BARANG", "NAMA BARANG"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(), // cache detail per noTrx (lokal & server)
    val isHistoryLoading: Boolean = false, // true saat fetch data sedang berlangsung
    val historyPage: Int = 0,              // halaman saat ini untuk paging server
    val historyPageSize: Int = 25,         // jumlah baris per halaman
    val historyTotalCount: Int = 0,        // total baris dari query server (untuk info paging)
    val tampilkanYangDihapus: Boolean = false,

    // Lokasi Stok
    val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),

    // Satuan / Konversi
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",

    // Payment
    val isCardPayment: Boolean = false,
    val cashInput: String = "",
    val cardInput: String = "",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "0",
    val selectedBank: String = "Mandiri",
    val availableBanks: List<String> = listOf("Mandiri", "BCA", "BRI", "BNI"),
    val nomorKartu: String = "",
    val chargePersenInput: String = "0",
    val metodeBayar:   String? = null,
    val noBG:          String? = null,
    val tglBG:         String? = null,
    val jatuhTempoBG:  String? = null,
    val bankBG:        String? = null,

    // IAK States
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",

    // Interaction dialogs & alerts
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    // Menu Kas tujuan yang dibuka setelah sheet export tertutup.
    val pendingKasNavigation: String? = null,
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,
    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = true,
    val isPendingSaveVisible: Boolean = false,
    val mopulSaldo: String = "Rp 0",
    val mopulResponseText: String? = null,
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val lastMopulClickTimestamp: Long = 0L,
    val showPpobConfirmDialog: Boolean = false,
    val mopulPeringatanBeliUlang: String? = null,
    val praBeliNomorDiverifikasi: String = "",      // nomor yang sudah diverifikasi (cek/autocomplete)
    val praBeliNomorPakai: String = "",             // nomor aktual yang dipakai konfirmasi bayar
    val praBeliNama: String? = null,
    val praBeliDetail: String? = null,
    val praBeliJenisNomor: String? = null,
    val praBeliJenis: String? = null,
    val isPraBeliLoading: Boolean = false,

    // Layanan Tambahan State (CekNomor, CekPLN)
    val cekPpobDaftar: String? = null,
    val cekPpobHasil: String? = null,
    val cekPpobKode: String? = null,
    val isCekPpobLoading: Boolean = false,

    // MOPUL Fields
    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val katalogPpob: String = "",
    val mopulRefId: String = "",
    val selectedService: String = "",
    val selectedServiceCode: String = "",
    val selectedCategory: String = "Semua Layanan",
    val availableServices: List<String> = emptyList(),
    val isPostpaidCategory: Boolean = false,
    // Diskon per-item di baris edit (%)
    val itemDiscInput: String = "0",

    // Selektor Varian / Unit. activeBarang menahan master barang aktif (utk daftar varian/unit).
    val activeBarang: BarangMultiPriceModel? = null,
    val activeKonversi: String = "1",
    val showVarianSelector: Boolean = false,
    val varianOptions: List<ListItemData> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false,
    val unitOptions: List<ListItemData> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    // Harga terendah (dasar, sebelum adj varian).
    val unitHargaTerendah: Double = 0.0,
    // True saat proses identifikasi scan QRIS/barcode sedang berjalan — panggilan kedua ditolak sampai selesai.
    val isScanProcessing: Boolean = false,

    // Config flags
    val autoQty: Boolean = false,
    val autoSatuan: Boolean = false,
    val autoDisc: Boolean = false,
    // Per-barang override manualPrice (per-barang → global).
    val manualPrice: Boolean = false,
    val sellBelowLowest: Boolean = true, // jual_dibawah_terendah: true=boleh jual < harga terendah (default: izinkan)
    val jualStokKosong: String? = null,        // izin_jual_stok_kosong
    val showStokKosongConfirm: Boolean = false,   // konfirmasi sebelum lanjut
    val stokKosongConfirmMessage: String = "",
    val stokKosongConfirmLanjut: Boolean = false,
    val flexiblePrice: Boolean = false,
    val availableHargaOptions: List<String> = listOf("Umum"),
    val selectedHargaLabel: String = "Umum",
    val ppnRate: Double = 0.0,
    val tipePpn: String = "",

    // Navigation & focus logic tracking UI items
    val focusRequesterTarget: Int = 0,
    val activeFocus: Int = 0, // 0:Barcode, 1:Qty, 2:Harga, 3:Customer

    val isCustomerInfoExpanded: Boolean = true, // Default true agar langsung terbuka
    val isPpobExpanded: Boolean = false, // Status buka-tutup panel MOPUL
    val authState: String = "LOADING", // LOADING = menunggu auth selesai | OK = boleh akses transaksi | EXPIRED = blokir + upgrade dialog
    val showUpgradeDialog: Boolean = false, // Tampilkan dialog upgrade saat free trial habis
    val upgradeMessage: String = "",        // Pesan dari server saat trial expired

    // SIPNAP (resep obat)
    val showSaveOptionModal: Boolean = false,  // Modal pilihan simpan (Order / Kasir)
    val saveOptionIsPending: Boolean = false,  // Mode modal: true=Tunda Bayar, false=Bayar Sekarang
    val showSipnapForm: Boolean = false,       // true = tampilkan sheet form SIPNAP
    val sipnapNamaPasien: String = "",         // SippnapPasien — WAJIB
    val sipnapNIK: String = "",                // SippnapNorek — WAJIB
    val sipnapAlamat: String = "",             // SippnapAlamat — WAJIB
    val sipnapDokter: String = "",             // SippnapNamadok — WAJIB
    val sipnapNoSIP: String = "",              // SippnapSip — WAJIB
    val sipnapAsalResep: String = "",          // SippnapSumber ("" = belum pilih)
    val sipnapAsalResepOptions: List<String> = listOf("e-Resep", "Manual", "Permintaan Pasien"),
    val sipnapError: String? = null,
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "",    // "ONLY_ITEM" | "ORDER" | "PENDING"
    val voidTargetNoTrx: String = "",   // NoTrx item yang mau dihapus (untuk ONLY_ITEM)
    val voidTargetNoOrder: String = "", // NoOrder untuk Order/Pending void
    val voidPreview: String = "",       // Ringkasan data yang akan di-void (ditampilkan di dialog)
    val showEditVarian: Boolean = false,
    val editVarianList: List<String> = emptyList(),
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPasswordInput: String = "",
    val supervisorPinError: String? = null,

    // Tab Kasir/Order di toolbar
    val trxMode: TrxMode = TrxMode.KASIR,

    // Status Order + SO Mode (Sales Order)
    // soTglOrder: auto today. soShowTglKirimPicker: toggle input manual opsional.
    val soTglOrder: String = "",
    val soTglKirim: String = "",
    val soSalesman: String = "",
    val soSalesmanOptions: List<String> = emptyList(),
    val soCatatan: String = "",
    val soStatus: String = "",
    val soReadOnly: Boolean = false,         // true = form non-editable (UI)
    val soShowTglKirimPicker: Boolean = false,
    val soStokWarning: String? = null,    // pesan "Low Inventory" per item saat ORDER manual (bukan blokir)
    val soPrintHtml: String? = null,      // HTML invoice SO siap cetak
    val soShowLeaveConfirm: Boolean = false, // dialog "keluar tanpa menyimpan?" saat back/Close dgn draft order di layar
    val sourceNoOrder: String = "",       // NoOrder mobile (MobileOrder) yang di-transaksikan
    val editNoTrx: String? = null,    // preserve NoTrx nota saat edit — agar update baris lama, bukan insert baru
    val editTanggal: String? = null,  // preserve Tanggal nota saat edit
    val editUserId: String? = null,   // preserve userId pembuat nota saat edit
    val wajibSalesOrder: Boolean = false,
)
