package snr.keikopos.feature.transaksi.pembelian

import java.time.LocalDate
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.TempTransaksiEntity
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
import snr.keikopos.models.v_BarangModel

/** State layar transaksi pembelian. */
data class PembelianState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = true,
    val isHistoryLoading: Boolean = false,
    val isCardPayment: Boolean = false,

    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 0,
    val historyPageSize: Int = 50,

    val beliHead: BeliHeadModel = BeliHeadModel(),
    val cartItems: List<BeliDetailModel> = emptyList(),
    /** Daftar unit per index baris keranjang. */
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int = -1,
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "1",
    /** Increment trigger to request focus back to barcode input after add */
    val unitFocusBarcodeTrigger: Int = 0,

    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    val inputKodeBrg: String = "",
    val inputNoDo: String = "",
    val inputTanggal: String = LocalDate.now().toString(),
    val inputKodeProduksi: String = "",
    /** Input biaya perolehan terpisah — bisa cash **atau** hutang, flagged via inputTipeBiayaPerolehan */
    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    /** Tipe biaya perolehan: "CASH" atau "HUTANG" */
    val inputTipeBiayaPerolehan: String = "HUTANG",

    val selectedExpedisiId: String? = null,

    val metodeBayar: String? = null, // CASH, TRANSFER, CEK, BG
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    /** Uang muka supplier tersedia yang bisa dipakai sebagai pembayaran pembelian */
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    /** ID uang muka yang dipilih oleh user */
    val selectedUangMukaIds: Set<String> = emptySet(),

    val listExpedisi: List<ExpedisiEntity> = emptyList(),
    val showFindExpedisiModal: Boolean = false,
    val searchExpedisi: String = "",
    val showInputExpedisiBaru: Boolean = false,
    val inputNamaExpedisiBaru: String = "",
    val inputAlamatExpedisiBaru: String = "",
    val inputTeleponExpedisiBaru: String = "",

    val inputQty: Double = 0.0,
    val inputHPP: Double = 0.0,
    val inputDisc1Persen: Double = 0.0,
    val inputDisc2Persen: Double = 0.0,

    val showBatchDialog: Boolean = false,
    /** Baris keranjang yang sedang diedit batch-nya */
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    /** Batch stok barang yang sudah ada */
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 0.0,
    val satuan2: String? = null,

    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    /** Daftar item detail per no transaksi riwayat pembelian. */
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val isSupplierInfoExpanded: Boolean = true,
    val isExtraInfoExpanded: Boolean = true,

    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    /** Edit info-only dari item yang sudah di keranjang */
    val showEditBarangModal: Boolean = false,
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    /** Snapshot transaksi sementara */
    val tempSnapshot: TempTransaksiEntity? = null,
    /** Menampilkan modal update harga. */
    val showPriceUpdateModal: Boolean = false,
    /** Modal konfirmasi perubahan harga jual */
    val showKonfirmasiUbahHargaJual: Boolean = false,
    // --- UI Navigation & Control ---
    val focusRequesterTarget: FocusTarget? = null,
    /** Input harga jual baru dari modal update harga. */
    val newHargaJual: Double = 0.0,
    /** Harga jual per customer baru — key = kode customer, value = harga baru. */
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    /** HPP yang diinput user sebelum modal muncul (inputHPP). */
    val initialHPP: Double = 0.0,
    /** Acuan harga multi-price, ditampilkan di modal saat [showPriceUpdateModal] terbuka */
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    // Inputs
    val editQtyInput: String = "0",
    val editHPPInput: String = "0",
    val editDisc1Input: String = "0",
    val editDisc2Input: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",

    // --- UI Control Flags ---
    val isEditingPriceUpdate: Boolean = false, // Menandai flow berasal dari ubah HPP

    // --- Multi-Varian ---
    /** Mengontrol tampilan dialog pemilihan varian */
    val showVarianSelector: Boolean = false,
    /** Daftar varian yang tersedia untuk barang yang di-scan */
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    /** ID varian yang dipilih user untuk transaksi ini (null = tidak ada varian) */
    val selectedVarianId: String? = null,
    /** Label teks pendek untuk header tabel */
    val selectedVarianLabel: String = "",

    /** Tampilkan panel manage unit */
    val showUnitSheet: Boolean = false,
    val authState: AuthState = AuthState(),
    /** Daftar barang yang perubahannya tertunda */
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    /** Perubahan multi-price yang tertunda */
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    /** Perubahan harga per customer yang tertunda */
    val pendingBarangHargaCustomerUpdates: List<BarangHargaCustomerEntity> = emptyList(),

    val inputJatuhTempoDays: Int = 0,
    val inputJatuhTempo: String = LocalDate.now().toString(),

    val totalSum: Double = 0.0,
    val bayarSum: Double = 0.0,
    val sisaSum: Double = 0.0,
    /** Rate PPN per transaksi */
    val ppnRate: Double = 0.0,
    /** Tipe PPN per transaksi: "INCLUDE"/"EXCLUDE" */
    val inputTipePpn: String = "INCLUDE",

    /** Filter riwayat */
    val historyDateFilter: String = "Bulan Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Tahun Ini"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",

    /** Toggle filter riwayat: false = hanya yang tidak dihapus, true = hanya yang dihapus. */
    val tampilkanYangDihapus: Boolean = false,

    /** Kode barang yang menunggu ditambahkan */
    val pendingAddBarangKode: String = "",

    /** Tampilkan overlay barcode setelah pembelian ini disimpan */
    val showBarcodeAfterSave: Boolean = false,
    /** Snapshot item pembelian terakhir yang disimpan — untuk barcode labels di overlay */
    val lastSavedItems: List<BeliDetailModel> = emptyList(),

    /** True saat AI OCR sedang memproses gambar nota */
    val isOcrScanning: Boolean = false,
    /** Item-item hasil baca OCR */
    val ocrItems: List<OcrItemResult> = emptyList(),
    /** API key dan model untuk AI OCR */
    val ocrApiKey: String = "",
    val ocrModel: String = "",
    /** Daftar provider AI OCR */
    val ocrProviders: List<String> = emptyList(),
    /** Base URL custom untuk AI OCR provider */
    val ocrBaseUrl: String = "",
    val showOcrPicker: Boolean = false,
    val showExcelImportPicker: Boolean = false,
    val showUnitImportPicker: Boolean = false,
    val showUnitImportChoice: Boolean = false,
    val showUnitImportPreview: Boolean = false,
    val textileImportData: UnitImportData? = null,
    val templateExportedPath: String? = null,
    val textileUnits: List<BarangUnitEntity> = emptyList(),
    /** Kode barang yang tidak cocok dengan database saat OCR diproses */
    val ocrUnmatchedKodes: Set<String> = emptySet(),
    /** Kode OCR per index keranjang */
    val ocrKodeByCartIndex: Map<Int, String> = emptyMap(),
    /** Mengontrol tampilan modal "Tambah Barang Baru" saat OCR kode tidak cocok */
    val showOcrAddBarang: Boolean = false,
    val ocrAddBarangIndex: Int = -1,
    val ocrAddBarangNama: String = "",
    val ocrAddBarangBarcode: String = "",
    val ocrAddBarangHpp: Double = 0.0,
    val ocrAddBarangSatuan: String = "PCS",
    val ocrAddBarangQty: Double = 1.0,
    /** Modal preview OCR sebelum item ditambahkan ke keranjang */
    val showOcrPreview: Boolean = false,
    val ocrBelumCocok: List<OcrItemResult> = emptyList(),
    /** Nomor nota hasil OCR untuk preview */
    val ocrPreviewNoNota: String = "",
    /** Nama vendor/supplier hasil OCR, untuk verifikasi auto-match supplier */
    val ocrPreviewSupplierOcr: String = "",
    /** Nama brand dari OCR header nota */
    val ocrPreviewBrand: String = "",
    val ocrPreviewNoDo: String = "",
    val ocrPreviewPpnRate: Double? = null,
    val ocrPreviewPpnAmount: Double? = null,
    val ocrPreviewDpp: Double? = null,
    /** Nama supplier hasil OCR yang tidak cocok dengan database — untuk usul tambah baru */
    val ocrSupplierUsulNama: String = "",
    /** Kode supplier yang AI usulkan — untuk tambah baru */
    val ocrSupplierUsulKode: String = "",
    val ocrPreviewTotalTercetak: Double? = null,
    val ocrPreviewSelisih: Double? = null,
    /** Modal ubah harga untuk item yang sudah ada di keranjang */

    val showCartUpdateHarga: Boolean = false,
    val cartUpdateHargaIndex: Int = -1,
    val cartUpdateHargaBarang: v_BarangModel? = null,
    val cartUpdateHargaJualInput: String = "",
    val cartUpdateMultiPrices: List<BarangMultiPriceModel> = emptyList()
) {
    // Named targets the screen can ask to move keyboard focus to after an action, held in
    // focusRequesterTarget; null means no focus request is pending. The state only carries the
    // target, so adding a value here does nothing until the screen maps it to an input field.
    enum class FocusTarget {
        /**
         * Header inputs of the purchase form: supplier, delivery order number (inputNoDo) and
         * transaction date (inputTanggal). Used to step the cursor through the header one field at
         * a time.
         */
        CONFIG_SUPPLIER, CONFIG_NO_DO, CONFIG_TGL,
        /**
         * UNIT_BARCODE matches the unit panel's barcode field, which unitFocusBarcodeTrigger also
         * refocuses after each unit is added. The rest point at the customer price input, the
         * payment field, the item and supplier search boxes and the discount input. Because this
         * is an enum inside a data class, reordering or renaming values changes their ordinal and
         * name, which matters if a target is ever stored or compared by those.
         */
        UNIT_BARCODE, HARGA_CUSTOMER, BAYAR, CARI_BARANG, CARI_SUPPLIER, INPUT_DISC
    }
}
