package snr.keikopos.feature.transaksi.penjualan

import java.time.LocalDate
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

data class PenjualanState(
    // Input Item
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "",
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<BatchStockEntity> = emptyList(), // Daftar batch tersedia untuk barang aktif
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
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    // Keranjang
    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),

    // Customer
    val customerKode: String = "",
    val customerNama: String = "UMUM",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null,

    // Invoice / Shared Data
    val noTrx: String = "Draft",

    // History
    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false,   // false = History Penjualan, true = History Order
    val historySourceIsServer: Boolean = false, // true = hasil dari sinkron server, bukan data lokal
    val historyDateFilter: String = "7 Hari",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Kemarin", "7 Hari", "1 Bulan", "3 Tahun", "Custom"),
    val historyStartDate: String = LocalDate.now().minusDays(7).toString(),
    val historyEndDate: String = LocalDate.now().toString(),
    val historySearchQuery: String = "",
    val historySearchCategory: String = "No Trx",
    val historySearchCategories: List<String> = listOf("No Trx", "Nama Customer", "Daftar Item", "No Batch"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),   // noTrx → list detail barang
    val isHistoryLoading: Boolean = false,
    val historyPage: Int = 0,
    val historyPageSize: Int = 20,           // baris per halaman
    val historyTotalCount: Int = 0,          // total data dari DB
    val tampilkanYangDihapus: Boolean = false, // toggle: tampilkan transaksi yang dihapus juga

    // Payment & Logistic
    val selectedLokasi: String = "BANTUL",
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "UNIT",
    val isCardPayment: Boolean = false,
    val cashInput: String = "",
    val cardInput: String = "",
    val pointPayInput: String = "",   // input nominal pembayaran point member
    val discAkhirInput: String = "",
    val selectedBank: String = "",
    val availableBanks: List<String> = listOf("BCA", "MANDIRI", "BRI", "BNI"),
    val nomorKartu: String = "",
    val chargePersenInput: String = "",
    val metodeBayar: String? = null,      // "Bayar Nanti" / "Tukar Barang"
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // PPOB
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null,

    // Modal
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,
    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = false,
    val isPendingSaveVisible: Boolean = false,

    // Mopul States
    val mopulSaldo: String = "0",
    val mopulResponseText: String = "Pilih layanan...",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val lastMopulClickTimestamp: Long = 0L,

    // Tombol Beli PPOB per-kategori
    val showPpobConfirmDialog: Boolean = false,    // tampilkan ConfirmDialog sebelum transaksi PPOB
    val mopulPeringatanBeliUlang: String = "",     // pesan peringatan beli ulang dari gate MoPul

    // CheckPraBeli dialog state
    val praBeliNomorDiverifikasi: String = "",  // nomor yang sudah diverifikasi sukses
    val praBeliNomorPakai: String = "",          // hasil vektor recipient_no (bisa dikoreksi user)
    val praBeliNama: String = "",                // hasil vektor desc_1 (nama register)
    val praBeliDetail: String = "",              // hasil vektor desc_2 (detail: kuota/masa aktif)
    val praBeliJenisNomor: String = "",          // badge: Pelanggan Baru / Paket Aktif / Kick Off / Masa Tenggang
    val praBeliJenis: String = "",               // "tenggang" / "aktif" / "baru" / "kickoff"
    val isPraBeliLoading: Boolean = false,       // loading saat panggil API

    // Cek PPOB dialog (GrayBtn "Cek Pembayaran" / "Cek Pembelian")
    val cekPpobDaftar: List<OpsiCekPpob> = emptyList(),
    val cekPpobHasil: String = "",
    val cekPpobKode: String = "",
    val isCekPpobLoading: Boolean = false,

    // Form Topup
    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val katalogPpob: List<MoPulPricelistModel> = emptyList(),
    val mopulRefId: String = "",

    // Navigation & Layout
    val selectedService: String = "PULSA PRABAYAR",
    val selectedServiceCode: String = "PPOB_PA",           // "PPOB_PA" / "PPOB_POSTPAID"
    val selectedCategory: String = "PULSA ELEKTRIK",        // PPOB category label
    val availableServices: List<Pair<String, String>> = emptyList(), // (category, serviceCode) for dropdown
    val isPostpaidCategory: Boolean = false,                 // true = postpaid/inquiry mode

    // Diskon Item
    val itemDiscInput: String = "0",           // diskon per-item (nilai input user)
    val activeBarang: v_BarangModel? = null,     // barang aktif di input field
    val activeKonversi: Double? = null,
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "Unit",
    val unitHargaTerendah: Double = 0.0,   // harga minimum setelah varian+unit dipilih
    val isScanProcessing: Boolean = false,       // blok clearFocus BCE saat proses scan

    // Setting Toggle
    val autoQty: Boolean = true,
    val autoSatuan: Boolean = true,
    val autoDisc: Boolean = true,
    val manualPrice: Boolean = false,
    val sellBelowLowest: Boolean = false,
    val jualStokKosong: String = "1",
    // Konfirmasi jualStokKosong=2: dialog muncul sebelum masuk keranjang
    val showStokKosongConfirm: Boolean = false,
    val stokKosongConfirmMessage: String = "",
    val stokKosongConfirmLanjut: Boolean = false,  // flag: user sudah konfirmasi
    val flexiblePrice: Boolean = false,
    val availableHargaOptions: List<Pair<String, Double>> = emptyList(), // label harga yang tersedia per barang
    val selectedHargaLabel: String = "",
    val ppnRate: Double = 0.0,           // dari TM_TOKEN NILAIPPN
    val tipePpn: String = "NON",         // dari TM_TOKEN TIPEPPN: NON / EXCL / INCL
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val activeFocus: FocusTarget = FocusTarget.None,
    val isCustomerInfoExpanded: Boolean = false,
    val isPpobExpanded: Boolean = false,

    // IPaymu
    val authState: AuthState = AuthState(),

    // Tombol Upgrade
    val showUpgradeDialog: Boolean = false,    // tampilkan UpgradeModal
    val upgradeMessage: String? = null,        // pesan custom (null = pakai UPGRADE_MESSAGE default)

    // Modal Simpan
    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,  // true = dari btnPending, false = dari btnSimpan / KodeResep

    // SIPNAP Data Pasien
    val showSipnapForm: Boolean = false,
    val sipnapNamaPasien: String = "",
    val sipnapNIK: String = "",
    val sipnapAlamat: String = "",
    val sipnapDokter: String = "",
    val sipnapNoSIP: String = "",
    val sipnapAsalResep: String = "",
    val sipnapAsalResepOptions: List<String> = listOf(
        "KWT TRI001 - MITRA A", "KWT TRI002 - MITRA B",
        "KWT TRI003 - MITRA C", "KWT TRI004 - MITRA D", "KWT TRI005 - MITRA E",
        "KWT TRI006 - MITRA F", "KWT TRI007 - MITRA G",
        "KWT TRI008 - MITRA H", "KWT TRI009 - MITRA I", "KWT TRI010 - MITRA J",
        "KWT TRI011 - MITRA K", "KWT TRI012 - MITRA L", "KWT TRI013 - MITRA M",
        "KWT TRI014 - MITRA N", "KWT TRI015 - MITRA O", "KWT TRI016 - MITRA P",
        "KWT TRI017 - MITRA Q", "KWT TRI018 - MITRA R",
        "KWT TRI019 - MITRA S", "KWT TRI020 - MITRA T",
        "KWT TRI021 - MITRA U",
    ),
    val sipnapError: String? = null,

    // Void
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "PENJUALAN",   // "PENJUALAN" | "ORDER" | "PEMBELIAN"
    val voidTargetNoTrx: String = "",
    val voidTargetNoOrder: String? = null,       // hanya untuk PENJUALAN (link ke SalesOrder)
    val voidPreview: VoidPreviewData? = null,    // preview server & lokal

    // Edit Varian/Unit Item Keranjang
    // showEditVarian=true → tampilkan dialog PickItemVarianDialog untuk item keranjang
    val showEditVarian: Boolean = false,
    val editVarianList: List<BarangVarianEntity> = emptyList(),

    // Supervisor PIN
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPasswordInput: String = "",
    val supervisorPinError: String? = null,

    // ═════════════════════════════════════════════════════════════════
    // TAMBAHAN FITUR SALES ORDER
    // Field-field ini hidup paralel dengan field penjualan biasa.
    // trxMode menentukan apakah keranjang di-save ke TrhJual atau TrhSalesOrder.
    // ═════════════════════════════════════════════════════════════════

    /** Mode aktif layar. TRX = penjualan biasa, ORDER = sales order */
    val trxMode: TrxMode = TrxMode.TRX,

    // Header presets (diisi saat enterOrderMode)
    val soTglOrder: String = "",
    val soTglKirim: String = "",
    val soSalesman: String = "",
    val soSalesmanOptions: List<String> = emptyList(),  // daftar nama salesman untuk picker
    val soCatatan: String = "",
    val soStatus: String = "OPEN",            // OPEN | CLOSE

    // Mode readonly — true saat soStatus="CLOSE" (data dari server sudah ter-FAKTUR)
    // Field header tampil tapi disabled, tombol cart disabled.
    val soReadOnly: Boolean = false,

    // DatePicker untuk Tanggal Kirim
    val soShowTglKirimPicker: Boolean = false,

    // Stok warning saat konversi order → penjualan
    val soStokWarning: List<String> = emptyList(),

    // Cetak nota order
    val soPrintHtml: String? = null,

    // Dialog konfirmasi keluar saat keranjang belum kosong
    val soShowLeaveConfirm: Boolean = false,

    // Dipakai saat konversi: noOrder yang sedang dikonversi
    // (untuk label KonversiOrderModal + pesan status)
    val sourceNoOrder: String? = null,

    // Edit penjualan — noTrx dari server yang sedang diedit (null = mode baru)
    val editNoTrx: String? = null,
    // tanggal asli trx penjualan yang sedang diedit (format yyyy-MM-dd)
    val editTanggal: String? = null,
    // userid asli trx yang sedang diedit
    val editUserId: String? = null,

    // Gate notifikasi SO — true kalau token Mobile punya NOTIFSALESORDER=1.
    // Kalau false, fitur SO di sisi Mobile di-disable.
    val wajibSalesOrder: Boolean = false
) {
    // Selects which header the cart is saved under, as the comment above says. TRX is the default,
    // so a fresh state is always a plain sale. Only two modes exist, so any when over this enum
    // can be exhaustive without an else branch. Adding a value breaks every such when until it
    // handles the new case.
    enum class TrxMode {
        TRX,
        ORDER
    }

    // Target fokus input di layar penjualan
    enum class FocusTarget {
        /**
         * Default for both focusRequesterTarget and activeFocus, meaning no input is asked to take
         * focus. Keeping a neutral first entry lets a fresh state avoid moving focus anywhere.
         */
        None,
        /**
         * Item code field, where scanning and typing begin. isScanProcessing governs clearing
         * focus while a scan runs.
         */
        Kode,
        Qty,
        Harga,
        Satuan,
        Disc,
        /**
         * Cash and Card are separate targets because cashInput and cardInput are separate fields.
         * isCardPayment decides which of them is relevant.
         */
        Cash,
        Card,
        Customer,
        DiscAkhir,
        /**
         * Phone number input of the top-up form, backed by noHpInput.
         */
        NoHp,
        Bank,
        NoKartu,
        MetodeBayar,
        Charge,
        /**
         * Targets the giro number field, noBG. The related tglBG, jatuhTempoBG and bankBG fields
         * have no focus target of their own.
         */
        NoBG,
        /**
         * Targets below this point are action buttons or views rather than text inputs. Moving
         * focus to one selects a control instead of placing a cursor.
         */
        History,
        Simpan,
        Cetak,
        Pending
    }
}
