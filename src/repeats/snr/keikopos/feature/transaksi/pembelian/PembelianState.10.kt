/*
 * Holds one immutable snapshot of everything the purchase screen shows and edits: the paged
 * history list, the invoice header being filled in, the cart with its per-item unit lists, payment
 * and down-payment choices, the shipping picker, the item-input and edit forms, and the
 * open/closed flag of every dialog and sheet. Changes are made by building a new instance, usually
 * through the data-class copy, and never by mutating one. The hand-written equals decides when two
 * snapshots count as the same. Several fields point into cartItems by position, so those positions
 * must be updated whenever cart items are removed or reordered.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.internal.StabilityInferred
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

/**
 * Every property has a default except authState, so each construction must pass it; a fresh state
 * starts with showList and isLoading true, page 1, an empty cart and every modal closed. cartUnits
 * keys and expandedCartIndex are positions in cartItems: after removing item 0 of three, the units
 * stored under key 1 belong to the new item 0 unless the map is rebuilt. unitFocusBarcodeTrigger
 * matters only through its change: raising it from 3 to 4 makes the new state unequal to the old
 * one even when nothing else differs. Quantities and prices in the item form are Doubles, while
 * the edit form keeps them as raw text.
 */
@StabilityInferred(parameters = 0)
data class PembelianState(
    val showList: Boolean = true,
    val isSaving: Boolean = false,
    val isLoading: Boolean = true,
    val isHistoryLoading: Boolean = false,
    val isCardPayment: Boolean = false,

    // Daftar riwayat transaksi
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    // Jumlah data per halaman riwayat — default 500.
    val historyPageSize: Int = 500,

    // Header transaksi pembelian yang sedang diisi
    val beliHead: BeliHeadModel = BeliHeadModel(),

    val cartItems: List<BeliDetailModel> = emptyList(),
    // Daftar varian unit per item keranjang (index → units).
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    // Index item keranjang yang sedang expand area varian (-1 = tidak ada expand).
    val expandedCartIndex: Int = -1,
    // Form input unit baru di dalam sheet.
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "1",
    // Pemicu fokus ulang ke input barcode unit.
    val unitFocusBarcodeTrigger: Int = 0,
    val listSupplier: List<SupplierModel> = emptyList(),

    // Lokasi
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",
    val inputKodeBrg: String = "", // Untuk Scan Barcode

    // --- BAGIAN INPUT DATA FAKTUR ---
    val inputNoDo: String = "",
    val inputTanggal: String = "",
    val inputKodeProduksi: String = "",
    val inputBiayaPerolehan: Double = 0.0, // Biaya Cash fisik
    val inputBiayaPerolehanHutang: Double = 0.0, // Biaya Tambahan yang jadi Hutang Rekanan
    val inputTipeBiayaPerolehan: String = "Amortisasi",

    // --- BAGIAN EXPEDISI (Ekspedisi/Logistik) ---
    val selectedExpedisiId: String? = null, // ID ekspedisi yang dipilih
    // --- State untuk Metode Bayar ---
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // Pelunasan hutang lewat Pelunasan Uang Muka
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    val listExpedisi: List<ExpedisiEntity> = emptyList(),
    val showFindExpedisiModal: Boolean = false,
    val searchExpedisi: String = "",
    val showInputExpedisiBaru: Boolean = false,
    val inputNamaExpedisiBaru: String = "",
    val inputAlamatExpedisiBaru: String = "",
    val inputTeleponExpedisiBaru: String = "",

    // --- Input item barang ---
    val inputQty: Double = 0.0,
    val inputHPP: Double = 0.0,
    val inputDisc1Persen: Double = 0.0,
    val inputDisc2Persen: Double = 0.0,

    // --- State untuk Dialog Input Batch ---
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(), // Daftar pilihan satuan untuk barang terpilih
    val konversi: Double = 1.0,
    val satuan2: String? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.SUCCESS,

    // State untuk Detail Info Transaksi
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),

    // Status buka/tutup blok info
    val isSupplierInfoExpanded: Boolean = true,
    val isExtraInfoExpanded: Boolean = true,

    // Visibility Modals & Cart
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,

    val showAddBarangModal: Boolean = false,
    val showEditBarangModal: Boolean = false,
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val tempSnapshot: TempTransaksiEntity? = null,
    
    // Modal Custom Update Harga
    val showPriceUpdateModal: Boolean = false,
    val showKonfirmasiUbahHargaJual: Boolean = false,


    val focusRequesterTarget: FocusTarget? = null,
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double = 0.0, // HPP awal sebagai pembanding selama sesi update harga
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),

    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    // Field edit disimpan sebagai String.
    val editQtyInput: String = "0",
    val editHPPInput: String = "0",
    val editDisc1Input: String = "0",
    val editDisc2Input: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val isEditingPriceUpdate: Boolean = false,

    // State pemilih varian
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    // Sheet daftar unit/varian dalam keranjang
    val showUnitSheet: Boolean = false,

    val authState: AuthState,

    // Update barang yang menunggu disimpan
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    
) {
    /** Cek apakah dua state identik secara nilai (struktural). */
    override fun equals(other: Any?): Boolean {
        // Returns at once when both references are the same instance, skipping the long
        // field-by-field walk below.
        if (this === other) return true
        // Null and any other type are never equal. The check also smart-casts other, so the fields
        // below can be read without a cast.
        if (other !is PembelianState) return false
        // The chain is joined with &&, so it stops at the first field that differs. Double fields
        // use compareTo(...) == 0 rather than ==, which treats two NaN values as equal and 0.0 and
        // -0.0 as different. For example, inputQty of NaN on both sides matches, but 0.0 against
        // -0.0 does not. Lists and maps are compared by content, so two separate list instances
        // with the same entries match. List order counts: [a, b] differs from [b, a].
        // selectedUangMukaIds is a Set, so the order of its ids does not count. Model and entity
        // fields are compared through their own equals.
        return showList == other.showList &&
            isSaving == other.isSaving &&
            isLoading == other.isLoading &&
            isHistoryLoading == other.isHistoryLoading &&
            isCardPayment == other.isCardPayment &&
            historyResult == other.historyResult &&
            searchTerm == other.searchTerm &&
            currentPage == other.currentPage &&
            historyPageSize == other.historyPageSize &&
            beliHead == other.beliHead &&
            cartItems == other.cartItems &&
            cartUnits == other.cartUnits &&
            expandedCartIndex == other.expandedCartIndex &&
            unitInputBarcode == other.unitInputBarcode &&
            unitInputNama == other.unitInputNama &&
            unitInputHargaJual == other.unitInputHargaJual &&
            unitInputQty == other.unitInputQty &&
            unitFocusBarcodeTrigger == other.unitFocusBarcodeTrigger &&
            listSupplier == other.listSupplier &&
            listLokasi == other.listLokasi &&
            selectedLokasi == other.selectedLokasi &&
            inputKodeBrg == other.inputKodeBrg &&
            inputNoDo == other.inputNoDo &&
            inputTanggal == other.inputTanggal &&
            inputKodeProduksi == other.inputKodeProduksi &&
            inputBiayaPerolehan.compareTo(other.inputBiayaPerolehan) == 0 &&
            inputBiayaPerolehanHutang.compareTo(other.inputBiayaPerolehanHutang) == 0 &&
            inputTipeBiayaPerolehan == other.inputTipeBiayaPerolehan &&
            selectedExpedisiId == other.selectedExpedisiId &&
            metodeBayar == other.metodeBayar &&
            noBG == other.noBG &&
            tglBG == other.tglBG &&
            jatuhTempoBG == other.jatuhTempoBG &&
            bankBG == other.bankBG &&
            availableUangMuka == other.availableUangMuka &&
            selectedUangMukaIds == other.selectedUangMukaIds &&
            listExpedisi == other.listExpedisi &&
            showFindExpedisiModal == other.showFindExpedisiModal &&
            searchExpedisi == other.searchExpedisi &&
            showInputExpedisiBaru == other.showInputExpedisiBaru &&
            inputNamaExpedisiBaru == other.inputNamaExpedisiBaru &&
            inputAlamatExpedisiBaru == other.inputAlamatExpedisiBaru &&
            inputTeleponExpedisiBaru == other.inputTeleponExpedisiBaru &&
            inputQty.compareTo(other.inputQty) == 0 &&
            inputHPP.compareTo(other.inputHPP) == 0 &&
            inputDisc1Persen.compareTo(other.inputDisc1Persen) == 0 &&
            inputDisc2Persen.compareTo(other.inputDisc2Persen) == 0 &&
            showBatchDialog == other.showBatchDialog &&
            batchDialogIndex == other.batchDialogIndex &&
            batchDialogNoBatch == other.batchDialogNoBatch &&
            batchDialogTglExpired == other.batchDialogTglExpired &&
            batchDialogAvailable == other.batchDialogAvailable &&
            selectedBarang == other.selectedBarang &&
            listMultiPrice == other.listMultiPrice &&
            konversi.compareTo(other.konversi) == 0 &&
            satuan2 == other.satuan2 &&
            toastMessage == other.toastMessage &&
            toastLevel == other.toastLevel &&
            showDetailModal == other.showDetailModal &&
            selectedDetail == other.selectedDetail &&
            listDetailItems == other.listDetailItems &&
            historyDetails == other.historyDetails &&
            isSupplierInfoExpanded == other.isSupplierInfoExpanded &&
            isExtraInfoExpanded == other.isExtraInfoExpanded &&
            showFindBarangModal == other.showFindBarangModal &&
            showFindSupplierModal == other.showFindSupplierModal &&
            showAddBarangModal == other.showAddBarangModal &&
            showEditBarangModal == other.showEditBarangModal &&
            showDeleteModal == other.showDeleteModal &&
            itemToDelete == other.itemToDelete &&
            showCancelModal == other.showCancelModal &&
            tempSnapshot == other.tempSnapshot &&
            showPriceUpdateModal == other.showPriceUpdateModal &&
            showKonfirmasiUbahHargaJual == other.showKonfirmasiUbahHargaJual &&
            focusRequesterTarget == other.focusRequesterTarget &&
            newHargaJual.compareTo(other.newHargaJual) == 0 &&
            newHargaCustomerMap == other.newHargaCustomerMap &&
            initialHPP.compareTo(other.initialHPP) == 0 &&
            hargaMultiSaran == other.hargaMultiSaran &&
            isEditItemVisible == other.isEditItemVisible &&
            editItemIndex == other.editItemIndex &&
            editQtyInput == other.editQtyInput &&
            editHPPInput == other.editHPPInput &&
            editDisc1Input == other.editDisc1Input &&
            editDisc2Input == other.editDisc2Input &&
            editSatuanInput == other.editSatuanInput &&
            editLokasiInput == other.editLokasiInput &&
            isEditingPriceUpdate == other.isEditingPriceUpdate &&
            showVarianSelector == other.showVarianSelector &&
            varianOptions == other.varianOptions &&
            selectedVarianId == other.selectedVarianId &&
            selectedVarianLabel == other.selectedVarianLabel &&
            showUnitSheet == other.showUnitSheet &&
            authState == other.authState &&
            pendingBarangUpdates == other.pendingBarangUpdates &&
            pendingBarangMultiPriceUpdates == other.pendingBarangMultiPriceUpdates &&
            pendingBarangHargaCustomerUpdates == other.pendingBarangHargaCustomerUpdates &&
            inputJatuhTempoDays == other.inputJatuhTempoDays &&
            inputJatuhTempo == other.inputJatuhTempo &&
            totalSum.compareTo(other.totalSum) == 0 &&
            bayarSum.compareTo(other.bayarSum) == 0 &&
            sisaSum.compareTo(other.sisaSum) == 0 &&
            ppnRate.compareTo(other.ppnRate) == 0 &&
            inputTipePpn == other.inputTipePpn &&
            historyDateFilter == other.historyDateFilter &&
            historyDateOptions == other.historyDateOptions &&
            historyStartDate == other.historyStartDate &&
            historyEndDate == other.historyEndDate &&
            tampilkanYangDihapus == other.tampilkanYangDihapus &&
            pendingAddBarangKode == other.pendingAddBarangKode &&
            showBarcodeAfterSave == other.showBarcodeAfterSave &&
            lastSavedItems == other.lastSavedItems &&
            isOcrScanning == other.isOcrScanning &&
            ocrItems == other.ocrItems &&
            ocrApiKey == other.ocrApiKey &&
            ocrModel == other.ocrModel &&
            ocrProviders == other.ocrProviders &&
            ocrBaseUrl == other.ocrBaseUrl &&
            showOcrPicker == other.showOcrPicker &&
            showExcelImportPicker == other.showExcelImportPicker &&
            showUnitImportPicker == other.showUnitImportPicker &&
            showUnitImportChoice == other.showUnitImportChoice &&
            showUnitImportPreview == other.showUnitImportPreview &&
            textileImportData == other.textileImportData &&
            templateExportedPath == other.templateExportedPath &&
            textileUnits == other.textileUnits &&
            ocrUnmatchedKodes == other.ocrUnmatchedKodes &&
            ocrKodeByCartIndex == other.ocrKodeByCartIndex &&
            showOcrAddBarang == other.showOcrAddBarang &&
            ocrAddBarangIndex == other.ocrAddBarangIndex &&
            ocrAddBarangNama == other.ocrAddBarangNama &&
            ocrAddBarangBarcode == other.ocrAddBarangBarcode &&
            ocrAddBarangHpp.compareTo(other.ocrAddBarangHpp) == 0 &&
            ocrAddBarangSatuan == other.ocrAddBarangSatuan &&
            ocrAddBarangQty.compareTo(other.ocrAddBarangQty) == 0 &&
            showOcrPreview == other.showOcrPreview &&
            ocrBelumCocok == other.ocrBelumCocok &&
            ocrPreviewNoNota == other.ocrPreviewNoNota &&
            ocrPreviewSupplierOcr == other.ocrPreviewSupplierOcr &&
            ocrPreviewBrand == other.ocrPreviewBrand &&
            ocrPreviewNoDo == other.ocrPreviewNoDo &&
            ocrPreviewPpnRate == other.ocrPreviewPpnRate &&
            ocrPreviewPpnAmount == other.ocrPreviewPpnAmount &&
            ocrPreviewDpp == other.ocrPreviewDpp &&
            ocrSupplierUsulNama == other.ocrSupplierUsulNama &&
            ocrSupplierUsulKode == other.ocrSupplierUsulKode &&
            ocrPreviewTotalTercetak == other.ocrPreviewTotalTercetak &&
            ocrPreviewSelisih == other.ocrPreviewSelisih &&
            showCartUpdateHarga == other.showCartUpdateHarga &&
            cartUpdateHargaIndex == other.cartUpdateHargaIndex &&
            cartUpdateHargaBarang == other.cartUpdateHargaBarang &&
            cartUpdateHargaJualInput == other.cartUpdateHargaJualInput &&
            cartUpdateMultiPrices == other.cartUpdateMultiPrices
    }

}
