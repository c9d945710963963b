/*
 * Holds the whole state of the purchase screen in one immutable value. The state covers the paged
 * and date-filtered purchase history, the cart with its header and detail lines, the textile units
 * attached to cart lines, delivery, expedition and payment inputs, the batch and expiry dialog,
 * price-update prompts, and the OCR and Excel import previews. Every field has a default, so the
 * starting state is built with no arguments. Each change is made by copying the value with only
 * some fields altered. Two equal states compare equal field by field, which comes from the data
 * class.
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

data class PembelianState(
    // 🔄 Status UI dasar
    val showList: Boolean                   = true,
    val isSaving: Boolean                   = false,
    val isLoading: Boolean                  = false,   // loading di halaman input
    val isHistoryLoading: Boolean           = true,    // loading data riwayat (true saat pertama masuk)
    val isCardPayment: Boolean              = false,

    // 📋 History
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String                  = "",
    val currentPage: Int                    = 1,
    val historyPageSize: Int                = 5,

    // 🛒 Keranjang & Header Pembelian
    val beliHead: BeliHeadModel             = BeliHeadModel(),
    val cartItems: List<BeliDetailModel>    = emptyList(),

    // 📦 Input tekstil
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int              = -1,
    val unitInputBarcode: String            = "",
    val unitInputNama: String               = "",
    val unitInputHargaJual: String          = "",
    val unitInputQty: String                = "1",
    val unitFocusBarcodeTrigger: Int        = 0,

    // 🚚 Input Pengiriman
    val listSupplier: List<SupplierModel>      = emptyList(),
    val listLokasi: List<LokasiModel>           = emptyList(),
    val selectedLokasi: String                  = "",
    val inputKodeBrg: String                = "",
    val inputNoDo: String                   = "",
    val inputTanggal: String                = "",
    val inputKodeProduksi: String           = "",
    val inputBiayaPerolehan: Double         = 0.0,
    val inputBiayaPerolehanHutang: Double   = 0.0,  // Biaya per-hutang per-unit
    val inputTipeBiayaPerolehan: String     = "LANGSUNG", // "LANGSUNG" atau "HUTANG"
    val selectedExpedisiId: String?         = null,

    // 💳 Metode Bayar
    val metodeBayar: String?          = "CASH", // "CASH" atau "BG" (Giro)
    val noBG: String?               = "",
    val tglBG: String?              = "",
    val jatuhTempoBG: String?       = "",  // Tanggal jatuh tempo giro
    val bankBG: String?             = "",
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    // 🚛 Ekspedisi
    val listExpedisi: List<ExpedisiEntity>  = emptyList(),
    val showFindExpedisiModal: Boolean      = false,
    val searchExpedisi: String              = "",
    val showInputExpedisiBaru: Boolean      = false,
    val inputNamaExpedisiBaru: String       = "",
    val inputAlamatExpedisiBaru: String     = "",
    val inputTeleponExpedisiBaru: String    = "",

    // 📝 Input Eceran
    val inputQty: Double                    = 0.0,
    val inputHPP: Double                    = 0.0,
    val inputDisc1Persen: Double            = 0.0,
    val inputDisc2Persen: Double           = 0.0,

    // 🏷️ Batch / No Batch / Tgl Exp
    val showBatchDialog: Boolean            = false,
    val batchDialogIndex: Int               = -1,  // index item di cartItems yang sedang diatur batchnya
    val batchDialogNoBatch: String          = "",
    val batchDialogTglExpired: String       = "",
    // Daftar batch tersedia untuk supplier+barang terpilih
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    // 📑 Pendukung Transaksi & UOM
    val selectedBarang: BarangModel?        = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double                    = 1.0,
    val satuan2: String?                    = null,
    val toastMessage: String?               = null,
    val toastLevel: ToastLevel              = ToastLevel.INFO,

    // 🔍 Modal Detail History
    val showDetailModal: Boolean            = false,
    val selectedDetail: BeliHeadModel?             = null,
    val listDetailItems: List<BeliDetailModel>     = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val isSupplierInfoExpanded: Boolean     = true,
    val isExtraInfoExpanded: Boolean        = true,

    // 🔍 State Untuk Modal Pencarian & Aksi
    val showFindBarangModal: Boolean         = false,
    val showFindSupplierModal: Boolean           = false,
    val showAddBarangModal: Boolean         = false,
    val showEditBarangModal: Boolean        = false,
    val showDeleteModal: Boolean            = false,
    val itemToDelete: BeliHeadModel?               = null,
    val showCancelModal: Boolean            = false,
    val tempSnapshot: TempTransaksiEntity? = null,

    // 💰 Fitur Update Harga saat Kirim
    val showPriceUpdateModal: Boolean        = false,
    val showKonfirmasiUbahHargaJual: Boolean                 = false,
    val focusRequesterTarget: FocusTarget?   = null,
    val newHargaJual: Double                 = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double                   = 0.0,
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),

    // ✏️ Edit Item di Keranjang
    val isEditItemVisible: Boolean           = false,
    val editItemIndex: Int                   = -1,
    val editQtyInput: String                 = "",
    val editHPPInput: String                 = "",
    val editDisc1Input: String               = "",
    val editDisc2Input: String               = "",
    val editSatuanInput: String              = "",
    val editLokasiInput: String              = "",

    val isEditingPriceUpdate: Boolean        = false,

    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    // ✨ Kontrol Modal OptionUnitSheet
    val showUnitSheet: Boolean               = false,

    val authState: AuthState = AuthState(),
    // ✨ Pending Updates
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    val pendingBarangHargaCustomerUpdates: List<BarangHargaCustomerEntity> = emptyList(),
    val inputJatuhTempoDays: Int = 0,
    val inputJatuhTempo: String = "",
    val totalSum: Double = 0.0,
    val bayarSum: Double = 0.0,
    val sisaSum: Double = 0.0,   // totalSum - bayarSum
    val ppnRate: Double = 0.0,
    val inputTipePpn: String = "TANPA_PPN",

    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Kustom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    // Filter tampilan tabel faktur-faktur yang sudah dihapus (soft delete). Default: sembunyikan.
    val tampilkanYangDihapus: Boolean = false,
    val pendingAddBarangKode: String? = null,
    val showBarcodeAfterSave: Boolean = false,
    val lastSavedItems: List<BeliDetailModel> = emptyList(),

    // 📄 OCR Faktur Pembelian (AI)
    val isOcrScanning: Boolean = false,
    val ocrItems: List<OcrItemResult> = emptyList(),
    val ocrApiKey: String = "",
    val ocrModel: String = "",
    val ocrProviders: List<String> = emptyList(),
    val ocrBaseUrl: String = "",
    val showOcrPicker: Boolean = false,

    // 📊 Import Faktur Pembelian dari Excel
    val showExcelImportPicker: Boolean = false,

    // 🧵 Import Unit/Batch dari Excel (Tekstil)
    val showUnitImportPicker: Boolean = false,
    val showUnitImportChoice: Boolean     = false,
    val showUnitImportPreview: Boolean    = false,
    val textileImportData: UnitImportData? = null,
    val templateExportedPath: String?      = null,
    val textileUnits: List<BarangUnitEntity> = emptyList(),

    // 📄 OCR — hasil scan tetap di layar untuk preview/edit sebelum masuk keranjang
    val ocrUnmatchedKodes: Set<String> = emptySet(),
    // index keranjang → kode/nama scan
    val ocrKodeByCartIndex: Map<Int, String> = emptyMap(),
    val showOcrAddBarang: Boolean = false,
    val ocrAddBarangIndex: Int = -1,
    val ocrAddBarangNama: String = "",
    val ocrAddBarangBarcode: String = "",
    val ocrAddBarangHpp: Double = 0.0,
    val ocrAddBarangSatuan: String = "",
    val ocrAddBarangQty: Double = 0.0,
    val showOcrPreview: Boolean = false,
    val ocrBelumCocok: List<OcrItemResult> = emptyList(),

    // 🔧 Header faktur hasil OCR
    val ocrPreviewNoNota: String? = null,
    val ocrPreviewSupplierOcr: String? = null,
    val ocrPreviewBrand: String? = null,
    val ocrPreviewNoDo: String? = null,
    val ocrPreviewPpnRate: Double? = null,
    val ocrPreviewPpnAmount: Double? = null,
    val ocrPreviewDpp: Double? = null,
    val ocrSupplierUsulNama: String? = null,
    val ocrSupplierUsulKode: String? = null,
    val ocrPreviewTotalTercetak: Double? = null,
    val ocrPreviewSelisih: Double? = null,
    // Dialog update harga barang dari ItemCard di list keranjang
    val showCartUpdateHarga: Boolean = false,
    val cartUpdateHargaIndex: Int = -1,
    val cartUpdateHargaBarang: v_BarangModel? = null,
    val cartUpdateHargaJualInput: String = "",
    val cartUpdateMultiPrices: List<BarangMultiPriceModel> = emptyList(),
)
