/*
 * Describes the whole purchase screen as one data class. It covers paged history, header and cart,
 * item entry fields, expedition and payment inputs, dialog flags and edit buffers, OCR and unit
 * import, and the cart price-update dialog. Every constructor property has a default, so the
 * no-argument constructor gives a state with the list view shown, page 1 and 40 rows per page.
 * Index fields such as expandedCartIndex, batchDialogIndex, editItemIndex, ocrAddBarangIndex and
 * cartUpdateHargaIndex start at -1, which lies outside any list, so readers must check them before
 * indexing. The only body member is hashCode, which folds every constructor property once, in
 * declaration order.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

/**
 * Immutable snapshot of the whole purchase screen: history list, cart, header inputs, dialogs, OCR
 * import and price-update flows. Each change should go through copy(), so state holders see a new
 * instance rather than a mutated one.
 */
data class PembelianState(

    // --- UI FLAGS ---
    val showList: Boolean = true,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val isCardPayment: Boolean = true,
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 40,

    // --- HEADER & CART ---
    val beliHead: BeliHeadModel = BeliHeadModel(),
    val cartItems: List<BeliDetailModel> = emptyList<BeliDetailModel>(),
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int = -1,
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "",
    val unitFocusBarcodeTrigger: Int = 0,

    val listSupplier: List<SupplierModel> = emptyList<SupplierModel>(),
    val listLokasi: List<LokasiModel> = emptyList<LokasiModel>(),
    val selectedLokasi: String = "",

    // --- INPUTS ---
    val inputKodeBrg: String = "",
    val inputNoDo: String = "",
    val inputTanggal: String = "",

    // Kode produksi
    val inputKodeProduksi: String = "",

    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    val inputTipeBiayaPerolehan: String = "",

    val selectedExpedisiId: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val availableUangMuka: List<snr.keikopos.db.entities.UangMukaSupplierEntity> = emptyList<snr.keikopos.db.entities.UangMukaSupplierEntity>(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    // --- EXPEDISI ---
    val listExpedisi: List<ExpedisiEntity> = emptyList<ExpedisiEntity>(),

    // Modal Find
    val showFindExpedisiModal: Boolean = false,
    val searchExpedisi: String = "",

    // Modal Input Baru
    val showInputExpedisiBaru: Boolean = false,
    val inputNamaExpedisiBaru: String = "",
    val inputAlamatExpedisiBaru: String = "",
    val inputTeleponExpedisiBaru: String = "",

    val inputQty: Double = 0.0,
    val inputHPP: Double = 0.0,
    val inputDisc1Persen: Double = 0.0,
    val inputDisc2Persen: Double = 0.0,
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "-",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList<BatchStockEntity>(),
    val selectedBarang: BarangModel? = null, // Object Barang Terpilih (Detail System)
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList<BarangMultiPriceModel>(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // --- NOTIFIKASI ---
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    // --- MODAL STATE ---
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList<BeliDetailModel>(),

    // CACHE: Map<NotaKode, List<Items>> untuk fitur Expand di Layar Utama
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val isSupplierInfoExpanded: Boolean = false,
    val isExtraInfoExpanded: Boolean = false, // State untuk kolom Extra Info
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    val showEditBarangModal: Boolean = false,

    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val tempSnapshot: TempTransaksiEntity? = null,

    // --- MODAL: UPDATE HARGA & MULTI PRICE ---
    val showPriceUpdateModal: Boolean = false,
    val showKonfirmasiUbahHargaJual: Boolean = false,
    val focusRequesterTarget: FocusTarget? = null,
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double = 0.0,
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList<BarangMultiPriceModel>(),

    // --- EDIT ITEM KERANJANG ---
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHPPInput: String = "",
    val editDisc1Input: String = "",
    val editDisc2Input: String = "",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",

    // Flag editing harga
    val isEditingPriceUpdate: Boolean = false,

    // State untuk select varian
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList<BarangVarianEntity>(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSheet: Boolean = false,
    val authState: snr.keikopos.feature.shared.AuthState = snr.keikopos.feature.shared.AuthState.FREE,

    val pendingBarangUpdates: List<BarangModel> = emptyList<BarangModel>(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList<BarangMultiPriceModel>(),
    val pendingBarangHargaCustomerUpdates: List<snr.keikopos.db.entities.BarangHargaCustomerEntity> = emptyList(),

    // Custom input jatuh tempo
    val inputJatuhTempoDays: Int = 0,
    val inputJatuhTempo: String = "",

    val inputTipePpn: String = "PPN11",
    // Filter history
    val historyDateFilter: String = "Bulan Ini", // String Label untuk UI
    val historyStartDate: String = "",
    val historyEndDate: String = "",

    // --- BARCODE LABEL ---
    val showBarcodeAfterSave: Boolean = false,
    val lastSavedItems: List<BeliDetailModel> = emptyList<BeliDetailModel>(),

    // --- OCR FAKTUR ---
    val isOcrScanning: Boolean = false,
    val ocrItems: List<OcrItemResult> = emptyList(),
    val ocrApiKey: String = "",
    val ocrModel: String = "meta-llama/llama-4-scout-17b-16e-instruct",
    val ocrProviders: List<String> = emptyList(),

    val ocrBaseUrl: String = "",
    val showOcrPicker: Boolean = false,
    val showExcelImportPicker: Boolean = false,
    val showUnitImportPicker: Boolean = false,
    val showUnitImportChoice: Boolean = false,
    val showUnitImportPreview: Boolean = false,
    val textileImportData: UnitImportData? = null,
    val templateExportedPath: String? = null,
    val textileUnits: List<BarangUnitEntity> = emptyList(),
    val ocrUnmatchedKodes: Set<String> = emptySet(),
    val ocrKodeByCartIndex: Map<Int, String> = emptyMap(),

    // OCR ADD BARANG DIALOG
    val showOcrAddBarang: Boolean = false,
    val ocrAddBarangIndex: Int = -1,
    val ocrAddBarangNama: String = "",
    val ocrAddBarangBarcode: String = "",
    val ocrAddBarangHpp: Double = 0.0,
    val ocrAddBarangSatuan: String = "Pcs",
    val ocrAddBarangQty: Double = 1.0,

    // OCR PREVIEW MODAL
    val showOcrPreview: Boolean = false,
    val ocrBelumCocok: List<OcrItemResult> = emptyList(),
    val ocrPreviewNoNota: String? = null,
    val ocrPreviewSupplierOcr: String? = null,
    val ocrPreviewBrand: String?       = null,
    val ocrPreviewNoDo: String?        = null,
    val ocrPreviewPpnRate: Double?     = null,
    val ocrPreviewPpnAmount: Double?   = null,
    val ocrPreviewDpp: Double?         = null,
    val ocrSupplierUsulNama: String?   = null,
    val ocrSupplierUsulKode: String?   = null,
    val ocrPreviewTotalTercetak: Double? = null,
    val ocrPreviewSelisih: Double?       = null,

    // DIALOG: UPDATE HARGA JUAL DARI KERANJANG
    val showCartUpdateHarga: Boolean = false,
    val cartUpdateHargaIndex: Int = -1,
    val cartUpdateHargaBarang: v_BarangModel? = null,
    val cartUpdateHargaJualInput: String = "",
    val cartUpdateMultiPrices: List<BarangMultiPriceModel> = emptyList(),
    ) {
    // Written by hand, so the compiler no longer generates hashCode for this data class. A new
    // constructor property is left out of the hash unless a line for it is added here. The
    // generated equals still compares only constructor properties.
    override fun hashCode(): Int {
        // Boolean.hashCode returns 1231 for true and 1237 for false, so with the default showList
        // = true the fold starts at 1231.
        var result = showList.hashCode()
        // Each step multiplies the running result by 31 before adding the next field. With the
        // defaults, isSaving = false gives 31 * 1231 + 1237 = 39398, and isLoading = false then
        // gives 31 * 39398 + 1237 = 1222575.
        result = 31 * result + isSaving.hashCode()
        result = 31 * result + isLoading.hashCode()
        result = 31 * result + isHistoryLoading.hashCode()
        // isCardPayment defaults to true, so it adds 1231, while the three false flags before it
        // add 1237 each.
        result = 31 * result + isCardPayment.hashCode()
        // Nullable fields add 0 when null, so a missing value and a value whose own hash is 0 give
        // the same contribution.
        result = 31 * result + (historyResult?.hashCode() ?: 0)
        // String.hashCode depends only on the characters, so two searchTerm values with the same
        // text always contribute the same amount.
        result = 31 * result + searchTerm.hashCode()
        // Int.hashCode is the number itself, so the default currentPage adds 1 and historyPageSize
        // on the next line adds 40.
        result = 31 * result + currentPage.hashCode()
        result = 31 * result + historyPageSize.hashCode()
        // beliHead adds whatever BeliHeadModel.hashCode returns, so this state hashes by value
        // only as far as that type does.
        result = 31 * result + beliHead.hashCode()
        // List.hashCode folds its elements in order with the same 31 scheme. The same cart items
        // in a different order therefore change the result, and every call walks the whole list.
        result = 31 * result + cartItems.hashCode()
        // Map.hashCode is the sum of key hash XOR value hash over all entries, so cartUnits
        // contributes the same amount whatever order its entries were added in.
        result = 31 * result + cartUnits.hashCode()
        // expandedCartIndex defaults to -1, and Int.hashCode keeps the sign, so this step adds -1.
        result = 31 * result + expandedCartIndex.hashCode()
        result = 31 * result + unitInputBarcode.hashCode()
        result = 31 * result + unitInputNama.hashCode()
        result = 31 * result + unitInputHargaJual.hashCode()
        result = 31 * result + unitInputQty.hashCode()
        // unitFocusBarcodeTrigger is a plain Int, so bumping it, say from 0 to 1, yields a
        // different hash even when no other field changed.
        result = 31 * result + unitFocusBarcodeTrigger.hashCode()
        result = 31 * result + listSupplier.hashCode()
        result = 31 * result + listLokasi.hashCode()
        // After a few steps the running value passes Int.MAX_VALUE. Kotlin Int arithmetic wraps
        // around without an exception, so a negative hash is normal.
        result = 31 * result + selectedLokasi.hashCode()
        result = 31 * result + inputKodeBrg.hashCode()
        result = 31 * result + inputNoDo.hashCode()
        result = 31 * result + inputTanggal.hashCode()
        result = 31 * result + inputKodeProduksi.hashCode()
        // Double.hashCode() is taken from the bit pattern. So 0.0 and -0.0 hash differently, and
        // NaN values hash alike.
        result = 31 * result + inputBiayaPerolehan.hashCode()
        result = 31 * result + inputBiayaPerolehanHutang.hashCode()
        result = 31 * result + inputTipeBiayaPerolehan.hashCode()
        // The six nullable String fields from selectedExpedisiId to bankBG each add 0 while null;
        // once they hold text, they add its String hash.
        result = 31 * result + (selectedExpedisiId?.hashCode() ?: 0)
        result = 31 * result + (metodeBayar?.hashCode() ?: 0)
        result = 31 * result + (noBG?.hashCode() ?: 0)
        result = 31 * result + (tglBG?.hashCode() ?: 0)
        result = 31 * result + (jatuhTempoBG?.hashCode() ?: 0)
        result = 31 * result + (bankBG?.hashCode() ?: 0)
        result = 31 * result + availableUangMuka.hashCode()
        // Set.hashCode is the sum of its elements' hashes, so selecting the same ids in any order
        // gives the same contribution.
        result = 31 * result + selectedUangMukaIds.hashCode()
        result = 31 * result + listExpedisi.hashCode()
        result = 31 * result + showFindExpedisiModal.hashCode()
        result = 31 * result + searchExpedisi.hashCode()
        result = 31 * result + showInputExpedisiBaru.hashCode()
        result = 31 * result + inputNamaExpedisiBaru.hashCode()
        result = 31 * result + inputAlamatExpedisiBaru.hashCode()
        result = 31 * result + inputTeleponExpedisiBaru.hashCode()
        // inputQty defaults to 0.0, whose bit pattern is all zeros, so it adds 0 here. The step
        // still multiplies the earlier result by 31, so its position still matters.
        result = 31 * result + inputQty.hashCode()
        result = 31 * result + inputHPP.hashCode()
        result = 31 * result + inputDisc1Persen.hashCode()
        result = 31 * result + inputDisc2Persen.hashCode()
        result = 31 * result + showBatchDialog.hashCode()
        // batchDialogIndex starts at -1 and batchDialogNoBatch on the next line starts at "-".
        // Both are non-null and always hashed directly.
        result = 31 * result + batchDialogIndex.hashCode()
        result = 31 * result + batchDialogNoBatch.hashCode()
        result = 31 * result + batchDialogTglExpired.hashCode()
        result = 31 * result + batchDialogAvailable.hashCode()
        // selectedBarang is null by default and adds 0; once set, it adds BarangModel's own hash.
        result = 31 * result + (selectedBarang?.hashCode() ?: 0)
        result = 31 * result + listMultiPrice.hashCode()
        // Double.hashCode folds the 64-bit pattern as high half XOR low half. For the default
        // konversi of 1.0 the pattern is 0x3FF0000000000000, so the contribution is 0x3FF00000,
        // which is 1072693248.
        result = 31 * result + konversi.hashCode()
        result = 31 * result + (satuan2?.hashCode() ?: 0)
        result = 31 * result + (toastMessage?.hashCode() ?: 0)
        // toastLevel is non-null and defaults to ToastLevel.INFO, so it always adds its own hash
        // rather than the 0 used for nulls.
        result = 31 * result + toastLevel.hashCode()
        result = 31 * result + showDetailModal.hashCode()
        result = 31 * result + (selectedDetail?.hashCode() ?: 0)
        result = 31 * result + listDetailItems.hashCode()
        // historyDetails maps each key to a list, so its hash sums key hash XOR list hash per
        // entry. Each call walks every cached detail item, so the cost grows with the cache.
        result = 31 * result + historyDetails.hashCode()
        result = 31 * result + isSupplierInfoExpanded.hashCode()
        result = 31 * result + isExtraInfoExpanded.hashCode()
        result = 31 * result + showFindBarangModal.hashCode()
        result = 31 * result + showFindSupplierModal.hashCode()
        result = 31 * result + showAddBarangModal.hashCode()
        result = 31 * result + showEditBarangModal.hashCode()
        result = 31 * result + showDeleteModal.hashCode()
        result = 31 * result + (itemToDelete?.hashCode() ?: 0)
        result = 31 * result + showCancelModal.hashCode()
        // tempSnapshot, like itemToDelete above, is nullable and adds 0 at its null default.
        result = 31 * result + (tempSnapshot?.hashCode() ?: 0)
        result = 31 * result + showPriceUpdateModal.hashCode()
        result = 31 * result + showKonfirmasiUbahHargaJual.hashCode()
        result = 31 * result + (focusRequesterTarget?.hashCode() ?: 0)
        result = 31 * result + newHargaJual.hashCode()
        result = 31 * result + newHargaCustomerMap.hashCode()
        result = 31 * result + initialHPP.hashCode()
        result = 31 * result + hargaMultiSaran.hashCode()
        result = 31 * result + isEditItemVisible.hashCode()
        // editItemIndex, like the other index fields, adds -1 at its default.
        result = 31 * result + editItemIndex.hashCode()
        result = 31 * result + editQtyInput.hashCode()
        result = 31 * result + editHPPInput.hashCode()
        result = 31 * result + editDisc1Input.hashCode()
        result = 31 * result + editDisc2Input.hashCode()
        result = 31 * result + editSatuanInput.hashCode()
        result = 31 * result + editLokasiInput.hashCode()
        result = 31 * result + isEditingPriceUpdate.hashCode()
        result = 31 * result + showVarianSelector.hashCode()
        // varianOptions is a List, so its term depends on the order of the options and walks all
        // of them on each call.
        result = 31 * result + varianOptions.hashCode()
        result = 31 * result + (selectedVarianId?.hashCode() ?: 0)
        result = 31 * result + selectedVarianLabel.hashCode()
        result = 31 * result + showUnitSheet.hashCode()
        // authState is non-null with the default AuthState.FREE, so it adds that value's own hash.
        result = 31 * result + authState.hashCode()
        result = 31 * result + pendingBarangUpdates.hashCode()
        result = 31 * result + pendingBarangMultiPriceUpdates.hashCode()
        result = 31 * result + pendingBarangHargaCustomerUpdates.hashCode()
        // inputJatuhTempoDays defaults to 0 and so adds 0, but like every step it still multiplies
        // the fields before it by 31.
        result = 31 * result + inputJatuhTempoDays.hashCode()
        result = 31 * result + inputJatuhTempo.hashCode()
        // inputTipePpn defaults to "PPN11" and historyDateFilter to "Bulan Ini", so a fresh state
        // already hashes these two texts.
        result = 31 * result + inputTipePpn.hashCode()
        result = 31 * result + historyDateFilter.hashCode()
        result = 31 * result + historyStartDate.hashCode()
        result = 31 * result + historyEndDate.hashCode()
        result = 31 * result + showBarcodeAfterSave.hashCode()
        result = 31 * result + lastSavedItems.hashCode()
        // Toggling isOcrScanning changes its term between 1231 and 1237, a difference of 6 that
        // then spreads through every later multiplication.
        result = 31 * result + isOcrScanning.hashCode()
        result = 31 * result + ocrItems.hashCode()
        // The OCR API key is part of the hash. Any change to it yields a different hash even when
        // nothing visible on screen changed.
        result = 31 * result + ocrApiKey.hashCode()
        result = 31 * result + ocrModel.hashCode()
        // ocrProviders is a List, so the order of the provider names affects the result.
        result = 31 * result + ocrProviders.hashCode()
        result = 31 * result + ocrBaseUrl.hashCode()
        result = 31 * result + showOcrPicker.hashCode()
        result = 31 * result + showExcelImportPicker.hashCode()
        result = 31 * result + showUnitImportPicker.hashCode()
        result = 31 * result + showUnitImportChoice.hashCode()
        result = 31 * result + showUnitImportPreview.hashCode()
        result = 31 * result + (textileImportData?.hashCode() ?: 0)
        result = 31 * result + (templateExportedPath?.hashCode() ?: 0)
        result = 31 * result + textileUnits.hashCode()
        // ocrUnmatchedKodes is a Set and ocrKodeByCartIndex is a Map, so both contribute sums that
        // do not depend on order, unlike the lists above.
        result = 31 * result + ocrUnmatchedKodes.hashCode()
        result = 31 * result + ocrKodeByCartIndex.hashCode()
        result = 31 * result + showOcrAddBarang.hashCode()
        // ocrAddBarangIndex defaults to -1. ocrAddBarangSatuan and ocrAddBarangQty below default
        // to "Pcs" and 1.0, and the 1.0 adds 1072693248, just as konversi does.
        result = 31 * result + ocrAddBarangIndex.hashCode()
        result = 31 * result + ocrAddBarangNama.hashCode()
        result = 31 * result + ocrAddBarangBarcode.hashCode()
        result = 31 * result + ocrAddBarangHpp.hashCode()
        result = 31 * result + ocrAddBarangSatuan.hashCode()
        result = 31 * result + ocrAddBarangQty.hashCode()
        result = 31 * result + showOcrPreview.hashCode()
        result = 31 * result + ocrBelumCocok.hashCode()
        // The OCR preview fields from here to ocrPreviewSelisih are all nullable and default to
        // null, so a fresh state adds 0 at each of these eleven steps.
        result = 31 * result + (ocrPreviewNoNota?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewSupplierOcr?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewBrand?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewNoDo?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewPpnRate?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewPpnAmount?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewDpp?.hashCode() ?: 0)
        result = 31 * result + (ocrSupplierUsulNama?.hashCode() ?: 0)
        result = 31 * result + (ocrSupplierUsulKode?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewTotalTercetak?.hashCode() ?: 0)
        result = 31 * result + (ocrPreviewSelisih?.hashCode() ?: 0)
        result = 31 * result + showCartUpdateHarga.hashCode()
        // cartUpdateHargaIndex defaults to -1, and cartUpdateHargaBarang on the next line is null
        // by default and adds 0.
        result = 31 * result + cartUpdateHargaIndex.hashCode()
        result = 31 * result + (cartUpdateHargaBarang?.hashCode() ?: 0)
        result = 31 * result + cartUpdateHargaJualInput.hashCode()
        // cartUpdateMultiPrices is the last constructor property, which keeps the fold in the same
        // order as the declarations.
        result = 31 * result + cartUpdateMultiPrices.hashCode()
        // The order of the lines above fixes the result. Reordering them changes every hash value
        // without changing which fields are covered.
        return result
    }

}
