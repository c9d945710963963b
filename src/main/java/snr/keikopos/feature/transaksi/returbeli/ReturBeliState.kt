/*
 * Holds the whole screen state of the ReturBeli feature as one immutable value: the active header
 * and cart, dialog and selector flags, history paging and filters, PPN settings and toast text.
 * Updates produce a new instance through copy, whose extra parameters accept other names for the
 * same fields. Each such name defaults to the name before it in a chain, and only the last name in
 * the chain reaches the constructor. Money totals are not stored. Getters derive them on every
 * read from cartItems, inputTipePpn, ppnRate and returHead, so they always match the cart held by
 * the latest copy.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.feature.transaksi.pembelian.hitungHppByTipePpn
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.SupplierModel

/**
 * The custom copy below calls this constructor by position, so adding, removing or reordering a
 * field must be mirrored in that call. Neighbouring fields of the same type (the String or Boolean
 * runs) would otherwise swap silently instead of failing to compile. Alias precedence, traced:
 * copy(inputQty = 2.0) stores 2.0 through newBrgQty, qty and qtyInput, while copy(inputQty = 2.0,
 * qty = 3.0) stores 3.0 because qtyInput defaults to qty. The getters declared in the body are not
 * constructor properties, so they are left out of equals, hashCode, toString and the generated
 * copy. The default historyDateFilter is the first entry of historyDateOptions.
 */
data class ReturBeliState(

    // Dialog pilih batch
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    // Tampilan
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isCardPayment: Boolean = false,

    // Finance / pembayaran
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // Riwayat
    val historyResult: PagedResultModel<ReturBeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 100,

    // Data transaksi aktif
    val returHead: ReturBeliHeadModel = ReturBeliHeadModel(noTrx = "", tglTrx = ""),
    val cartItems: List<ReturBeliModel> = emptyList(),

    // Master data
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    // Input aktif
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // Toast
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,

    // Modal detail
    val showDetailModal: Boolean = false,
    val selectedDetail: ReturBeliHeadModel? = null,
    val listDetailItems: List<ReturBeliModel> = emptyList(),
    val isSupplierInfoExpanded: Boolean = true,

    // Modal & flow lanjutan
    val showFindBarangModal: Boolean = false,
    val showPilihFaktur: Boolean = false,
    val listFakturBelumLunas: List<FakturPilihan> = emptyList(),
    val memuatFaktur: Boolean = false,
    val fakturPotong: FakturPilihan? = null,
    val focusRequesterTarget: FocusTarget? = null,

    // Ringkasan hitungan
    val totalSum: Double = 0.0,

    // Filter riwayat
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",

    // Expand card riwayat
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),

    // Filter tampil yang dihapus
    val tampilkanYangDihapus: Boolean = false,

    // Auth
    val authState: AuthState = AuthState(),

    // Pilihan varian
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    // Pilihan unit (No. DO)
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",
    val selectedUnitNoDo: String? = null,
    val editUnitId: String? = null,

    // PPN (Pajak Pertambahan Nilai)
    val ppnRate: Double = 0.0,
    val inputTipePpn: String = "EXCLUDED",  // "EXCLUDED", "INCLUDED", "NON_PPN"

    // Kata cari di pemilih faktur potong
    val fakturSearchQuery: String = "",
) {
    // Menentukan target fokus cursor / layar
    enum class FocusTarget { None, Barcode, Qty, Harga, Satuan }

    // Computed properties - dihitung otomatis saat UI membaca state
    // Under INCLUDED the line amounts already contain PPN, so the base is taken out of them.
    val dpp: Double get() = if (inputTipePpn == "NON_PPN") 0.0 else cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }
        .let { hitungHppByTipePpn(it, inputTipePpn, ppnRate) }
    // Zero when the type is NON_PPN or ppnRate is zero or negative; otherwise dpp times the
    // percentage rate. For example, dpp 100000 at ppnRate 11 gives 11000. dpp itself is 0 for
    // NON_PPN, and otherwise it is built only from lines with bkp == 1, with a null subHarga
    // counted as 0. The value is still computed under INCLUDED, but totalBayar does not add it in
    // that case.
    val ppnAmount: Double get() = if (inputTipePpn == "NON_PPN" || ppnRate <= 0.0) 0.0 else (dpp * ppnRate / 100.0)
    // Sums subHarga over every cart line, BKP or not, with null counted as 0, so an empty cart
    // gives 0. This is the raw line total that totalBayar starts from.
    val grandTotal: Double get() = cartItems.sumOf { it.subHarga ?: 0.0 }
    // Any inputTipePpn other than INCLUDED or NON_PPN takes the else branch, so an unexpected
    // string is treated like EXCLUDED and gets PPN added. Example: grandTotal 150000 and ppnAmount
    // 11000 give 161000 under EXCLUDED, and 150000 under INCLUDED or NON_PPN.
    val totalBayar: Double get() = when (inputTipePpn) {
        "INCLUDED" -> grandTotal          // Harga sudah mencakup PPN
        "NON_PPN"  -> grandTotal          // Tidak ada PPN
        else       -> grandTotal + ppnAmount  // EXCLUDED: PPN ditambah
    }
    // A null nonTunai on the header counts as zero, so an untouched header makes the whole
    // totalBayar cash.
    val nonTunai: Double get() = returHead.nonTunai ?: 0.0
    // The cash part is not clamped. If nonTunai exceeds totalBayar, the result is negative, for
    // example 161000 − 200000 = −39000. It is recomputed on every read, so editing either the cart
    // or returHead.nonTunai changes it.
    val tunaiComputed: Double get() = totalBayar - nonTunai


    /** Nama lain [isSupplierInfoExpanded] dalam bentuk fungsi. */
    @JvmName("isSupplierInfoExpandedFn")
    fun isSupplierInfoExpanded(): Boolean = isSupplierInfoExpanded

    /** Jenis pesan toast untuk warna snackbar. */
    enum class ToastType { Info, Error }

    // Only ToastLevel.Danger maps to Error; every other level, including the default Info, falls
    // through to Info.
    val toastType: ToastType get() = if (toastLevel == ToastLevel.Danger) ToastType.Error else ToastType.Info

    // Nama lain daftar faktur potong untuk pemilih faktur.
    val fakturOptions: List<FakturPilihan> get() = listFakturBelumLunas
    // Alias of memuatFaktur, read through a getter, so it always matches the stored flag. Setting
    // it goes through copy's isFetchingFaktur or memuatFaktur parameters.
    val isLoadingFaktur: Boolean get() = memuatFaktur
    // Reads the global AppState on each access instead of holding a field. A change in screen
    // width therefore does not change this state's equality and does not by itself count as a new
    // state value.
    val isMobile: Boolean get() = !snr.keikopos.global.AppState.isWideScreen

    /**
     * Salinan dengan nama lain kolom yang dipakai sebagian fungsi view model (mis. qty/newBrgQty =
     * inputQty, hpp/newBrgHrg = inputHarga, barang = selectedBarang, info/message/simpleAlertMessage =
     * toastMessage, historyPage = currentPage). Nama setelah error tidak disimpan: isian layar lama
     * yang tidak dibaca layar ini.
     */
    fun copy(
        showBatchDialog: Boolean = this.showBatchDialog, batchDialogIndex: Int = this.batchDialogIndex,
        batchDialogNoBatch: String = this.batchDialogNoBatch,
        batchDialogTglExpired: String = this.batchDialogTglExpired,
        batchDialogAvailable: List<BatchStockEntity> = this.batchDialogAvailable,
        showList: Boolean = this.showList, isSaving: Boolean = this.isSaving,
        isLoading: Boolean = this.isLoading, isCardPayment: Boolean = this.isCardPayment,
        metodeBayar: String? = this.metodeBayar, noBG: String? = this.noBG, tglBG: String? = this.tglBG,
        jatuhTempoBG: String? = this.jatuhTempoBG, bankBG: String? = this.bankBG,
        historyResult: PagedResultModel<ReturBeliHeadModel>? = this.historyResult,
        searchTerm: String = this.searchTerm, currentPage: Int = this.currentPage,
        historyPageSize: Int = this.historyPageSize, returHead: ReturBeliHeadModel = this.returHead,
        cartItems: List<ReturBeliModel> = this.cartItems, listSupplier: List<SupplierModel> = this.listSupplier,
        listLokasi: List<LokasiModel> = this.listLokasi, selectedLokasi: String = this.selectedLokasi,
        inputKodeBrg: String = this.inputKodeBrg, inputQty: Double = this.inputQty,
        inputHarga: Double = this.inputHarga, selectedBarang: BarangModel? = this.selectedBarang,
        listMultiPrice: List<BarangMultiPriceModel> = this.listMultiPrice, konversi: Double = this.konversi,
        satuan2: String? = this.satuan2, toastMessage: String? = this.toastMessage,
        toastLevel: ToastLevel = this.toastLevel, showDetailModal: Boolean = this.showDetailModal,
        selectedDetail: ReturBeliHeadModel? = this.selectedDetail,
        listDetailItems: List<ReturBeliModel> = this.listDetailItems,
        isSupplierInfoExpanded: Boolean = this.isSupplierInfoExpanded,
        showFindBarangModal: Boolean = this.showFindBarangModal, showPilihFaktur: Boolean = this.showPilihFaktur,
        listFakturBelumLunas: List<FakturPilihan> = this.listFakturBelumLunas,
        memuatFaktur: Boolean = this.memuatFaktur, fakturPotong: FakturPilihan? = this.fakturPotong,
        focusRequesterTarget: FocusTarget? = this.focusRequesterTarget, totalSum: Double = this.totalSum,
        historyDateFilter: String = this.historyDateFilter,
        historyDateOptions: List<String> = this.historyDateOptions,
        historyStartDate: String = this.historyStartDate, historyEndDate: String = this.historyEndDate,
        expandedNoTrx: String? = this.expandedNoTrx,
        expandedDetails: Map<String, List<ReturBeliModel>> = this.expandedDetails,
        tampilkanYangDihapus: Boolean = this.tampilkanYangDihapus, authState: AuthState = this.authState,
        showVarianSelector: Boolean = this.showVarianSelector,
        varianOptions: List<BarangVarianEntity> = this.varianOptions,
        selectedVarianId: String? = this.selectedVarianId,
        selectedVarianLabel: String = this.selectedVarianLabel,
        showUnitSelector: Boolean = this.showUnitSelector,
        unitOptions: List<BarangUnitEntity> = this.unitOptions, selectedUnitId: String? = this.selectedUnitId,
        selectedUnitLabel: String = this.selectedUnitLabel, selectedUnitNoDo: String? = this.selectedUnitNoDo,
        editUnitId: String? = this.editUnitId, ppnRate: Double = this.ppnRate,
        inputTipePpn: String = this.inputTipePpn, fakturSearchQuery: String = this.fakturSearchQuery,
        barang: BarangModel? = selectedBarang, barcode: String = inputKodeBrg, barcodeInput: String = barcode,
        kodeInput: String = barcodeInput, batchDialogBatches: List<BatchStockEntity> = batchDialogAvailable,
        endDate: String = historyEndDate, startDate: String = historyStartDate,
        fakturBelumLunas: List<FakturPilihan> = listFakturBelumLunas,
        fakturYangDipotong: FakturPilihan? = fakturPotong, selectedFaktur: FakturPilihan? = fakturYangDipotong,
        filteredReturBeliTotal: Double = totalSum, focusTarget: FocusTarget? = focusRequesterTarget,
        nextFocus: FocusTarget? = focusTarget, hargaInput: Double = inputHarga, newBrgHrg: Double = hargaInput,
        hpp: Double = newBrgHrg, price: Double = hpp, historyCurrentPage: Int = currentPage,
        historyPage: Int = historyCurrentPage,
        historyData: PagedResultModel<ReturBeliHeadModel>? = historyResult, historyError: String? = toastMessage,
        info: String? = historyError, message: String? = info, simpleAlertMessage: String? = message,
        infoLevel: ToastLevel = toastLevel, simpleAlertLevel: ToastLevel = infoLevel,
        historySearchTerm: String = searchTerm, isFetchingFaktur: Boolean = memuatFaktur,
        isHistoryLoading: Boolean = isLoading, items: List<ReturBeliModel> = cartItems,
        konversiSatuan: Double = konversi, layoutUnit: Boolean = showUnitSelector,
        showUnitPopup: Boolean = layoutUnit, layoutVarianBrg: Boolean = showVarianSelector,
        showVarianPopup: Boolean = layoutVarianBrg, listUnit: List<BarangUnitEntity> = unitOptions,
        unitItems: List<BarangUnitEntity> = listUnit, listVarian: List<BarangVarianEntity> = varianOptions,
        varianList: List<BarangVarianEntity> = listVarian, lokasiBeliKode: String = selectedLokasi,
        selectedLokasiId: String = lokasiBeliKode, lokasiList: List<LokasiModel> = listLokasi,
        metodeBayarText: String? = metodeBayar, multiPrices: List<BarangMultiPriceModel> = listMultiPrice,
        multiSatuanNama: String? = satuan2, newBrgSatuan: String? = multiSatuanNama,
        newBrgQty: Double = inputQty, qty: Double = newBrgQty, qtyInput: Double = qty,
        retur: ReturBeliHeadModel = returHead, selectedUnitNama: String = selectedUnitLabel,
        selectedVarianItem: String = selectedVarianLabel, showFindBarangDialog: Boolean = showFindBarangModal,
        suppliers: List<SupplierModel> = listSupplier, tipePpn: String = inputTipePpn, ppnMode: String = tipePpn,
        error: String? = null, barangSuggestions: List<Any>? = null, batchList: List<Any>? = null,
        batchSearchTerm: String? = null, catatanItem: String? = null, returExisting: List<Any>? = null,
        showReturExisting: Boolean? = null, selectedBatch: Any? = null, selectedProduk: Any? = null,
        satuanOptions: List<Any>? = null, selectedSatuan: Any? = null, selectedVarian: Any? = null,
        showSatuanDialog: Boolean? = null, suggestionHistory: Boolean? = null,
    ) = ReturBeliState(
        showBatchDialog, batchDialogIndex, batchDialogNoBatch, batchDialogTglExpired, batchDialogBatches,
        showList, isSaving, isHistoryLoading, isCardPayment, metodeBayarText, noBG, tglBG, jatuhTempoBG, bankBG,
        historyData, historySearchTerm, historyPage, historyPageSize, retur, items, suppliers, lokasiList,
        selectedLokasiId, kodeInput, qtyInput, price, barang, multiPrices, konversiSatuan, newBrgSatuan,
        simpleAlertMessage, simpleAlertLevel, showDetailModal, selectedDetail, listDetailItems,
        isSupplierInfoExpanded, showFindBarangDialog, showPilihFaktur, fakturBelumLunas, isFetchingFaktur,
        selectedFaktur, nextFocus, filteredReturBeliTotal, historyDateFilter, historyDateOptions, startDate,
        endDate, expandedNoTrx, expandedDetails, tampilkanYangDihapus, authState, showVarianPopup, varianList,
        selectedVarianId, selectedVarianItem, showUnitPopup, unitItems, selectedUnitId, selectedUnitNama,
        selectedUnitNoDo, editUnitId, ppnRate, ppnMode, fakturSearchQuery,
    )
}
