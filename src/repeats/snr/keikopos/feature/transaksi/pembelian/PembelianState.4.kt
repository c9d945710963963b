/*
 * Holds every value the purchase form shows or edits: header inputs, payment and expedition
 * fields, entry fields for the current item, the cart, dialog flags, edit buffers and pending
 * price updates. Three getters derive values on each read instead of storing them. inputDiskon
 * passes the four entry fields to hitungDiskonBeli, while subtotalAll and discountAll fold over
 * cartItems. For example, items with subTotal 20000.0, 15000.0 and null give a subtotalAll of
 * 35000.0. The nested FocusTarget enum names which input focus handling should move to.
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
import snr.keikopos.models.v_BarangModel

/**
 * Immutable screen state for the purchase form. Every field has a default, so PembelianState() is
 * a valid empty form. Changes are made by copy(), which produces a new state rather than mutating
 * fields. An index of -1 in batchDialogIndex or editItemIndex means no row is selected, so code
 * that reads those fields must check for -1 before indexing a list. inputQty and konversi both
 * start at 1.0, which keeps quantity times conversion equal to the entered quantity until a unit
 * is picked. inputJatuhTempoDays starts at 30 days. selectedUangMukaIds is a Set, so selecting the
 * same down payment twice keeps only one entry. totalSum, bayarSum and sisaSum are stored values
 * rather than getters, so whoever changes the cart or the payment must also update them.
 */
data class PembelianState(
    val transactions: List<BeliHeadModel> = emptyList(),
    // ========== Input fields ==========
    val inputNoTransaksi: String = "",
    val inputSupplier: SupplierModel? = null,
    val selectedLokasi: String = "",
    val inputKodeBrg: String = "",
    val inputNoDo: String = "",
    val inputTanggal: String = "",
    val inputKodeProduksi: String = "",
    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    val inputTipeBiayaPerolehan: String = "",

    // ========== Expedisi Fields ==========
    // ✅ HANYA 1 variable: selectedExpedisiId (String?)
    val selectedExpedisiId: String? = null,

    // Pembayaran & BG Fields
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    // Master Data
    val listExpedisi: List<ExpedisiEntity> = emptyList(),

    // Input baru untuk expedisi (hanya field data, BUKAN ID)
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
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // Toast message state
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,
    // History
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    // UI toggles
    val isSupplierInfoExpanded: Boolean = false,
    val isExtraInfoExpanded: Boolean = false,
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    val showEditBarangModal: Boolean = false,
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val tempSnapshot: TempTransaksiEntity? = null,
    // Price update modal state
    val showPriceUpdateModal: Boolean = false,
    val showKonfirmasiUbahHargaJual: Boolean = false,
    val focusRequesterTarget: FocusTarget? = null,
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double = 0.0,
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHPPInput: String = "",
    val editDisc1Input: String = "",
    val editDisc2Input: String = "",
    val editSatuanInput: String = "", // edit satuan di cart
    val editLokasiInput: String = "", // edit lokasi di cart
    val isEditingPriceUpdate: Boolean = false,
    // Varian tekstil
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    // ✅ MULTI-UNIT FITUR (Tekstil)
    val showUnitSheet: Boolean = false,
    // Auth
    val authState: AuthState = AuthState(),
    // Pending updates
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    val pendingBarangHargaCustomerUpdates: List<BarangHargaCustomerEntity> = emptyList(),
    // input jatuh tempo (hari)
    val inputJatuhTempoDays: Int = 30,
    val inputJatuhTempo: String = "",
    val totalSum: Double = 0.0,
    val bayarSum: Double = 0.0,
    val sisaSum: Double = 0.0,

    val ppnRate: Double = 0.0,
    val inputTipePpn: String = "",

    val historyDateFilter: String = "Semua",
    val historyDateOptions: List<String> = emptyList(),
    val historyStartDate: String = "",
    val cartItems: List<BeliDetailModel> = emptyList(),
) {
    // Names the input that should take focus next. focusRequesterTarget is nullable and the enum
    // also has None, so both null and None need handling wherever focus is applied.
    enum class FocusTarget {
        /**
         * A when expression over FocusTarget that is used as a value must cover every constant or
         * have an else branch. Adding a constant here therefore forces those expressions to be
         * updated before they compile. Ordinals follow declaration order with None at 0, so
         * reordering the constants changes them.
         */
        None, Barcode, Qty, HPP, Disc1, Disc2, DiscAkhir, Tunai, NonTunai, HargaJual, JatuhTempo, Satuan
    }
    /**
     * Diskon item saat ini — dipakai di UI & SSOT.
     * Delegates ke hitungDiskonBeli() agar logic diskon dimiliki
     * hanya oleh DiskonBeli.kt, bukan didefinisikan ulang di sini.
     */
    val inputDiskon: DiskonBeli
        get() = hitungDiskonBeli(inputHPP, inputQty, inputDisc1Persen, inputDisc2Persen)

    /**
     * SUBTOTAL ALL: Jumlahkan subTotal setiap item di keranjang (null dihitung 0).
     */
    val subtotalAll: Double
        get() = cartItems.sumOf { it.subTotal ?: 0.0 }

    // Sums subDiscount across the cart, counting a null as 0 in the same way subtotalAll does.
    // Because it is a getter, it is recomputed from the current cart on every read and can never
    // drift from the items. For example, two items with subDiscount 5000.0 and null give 5000.0.
    // An empty cart gives 0.0.
    val discountAll: Double
        get() = cartItems.sumOf { it.subDiscount ?: 0.0 }
}
