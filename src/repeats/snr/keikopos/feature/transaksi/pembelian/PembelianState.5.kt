/*
 * Holds every value the purchase-entry screen works with, as one immutable data class with a
 * default for each field: cart lines and their units, supplier and expedition input, payment
 * fields, modal flags, batch-dialog input and paged history. Changes are made by copying the state
 * with new values. The cart, the header discounts, the tax type and the PPN rate feed a chain of
 * getters, dpp to ppnAmount and grandTotal to totalBayar to sisa, which recalculate on every read.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel

/**
 * Only constructor parameters take part in copy, equals and hashCode, so the computed getters
 * below are never stored or compared and always reflect the current fields.
 */
data class PembelianState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    // UI State
    val isLoading: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val isCardPayment: Boolean = false,
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 10,

    val beliHead: BeliHeadModel = BeliHeadModel(),
    val cartItems: List<BeliDetailModel> = emptyList(),
    val cartUnits: MutableMap<Int, List<BarangUnitEntity>> = mutableMapOf(),
    val expandedCartIndex: Int = -1,

    // ── Unit Quick-Add state ─
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "",
    val unitFocusBarcodeTrigger: Int = 0,
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "GUDANGA1",

    val inputKodeBrg: String = "",
    val inputNoDo: String = "",
    val inputTanggal: String = java.time.LocalDate.now().toString(),
    val inputKodeProduksi: String = "",
    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    val inputTipeBiayaPerolehan: String = "PERSEN",
    val selectedExpedisiId: String? = null,

    // Pembayaran
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    val listExpedisi: List<ExpedisiEntity> = emptyList(),
    val showFindExpedisiModal: Boolean = false,
    val searchExpedisi: String = "",
    val showInputExpedisiBaru: Boolean = false,
    val inputNamaExpedisiBaru: String = "",
    val inputAlamatExpedisiBaru: String = "",
    val inputTeleponExpedisiBaru: String = "",

    val inputQty: Double = 1.0,
    val inputHPP: Double = 0.0,
    val inputDisc1Persen: Double = 0.0,  // (%)
    val inputDisc2Persen: Double = 0.0,  // (%)

    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    val selectedBarang: BarangModel? = null,

    // Multi Harga
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 0.0,
    val satuan2: String? = null,

    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    // History Modal
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val isSupplierInfoExpanded: Boolean = true,
    val isExtraInfoExpanded: Boolean = true,

    // Modals Shared
    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    val showEditBarangModal: Boolean = false,
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val tempSnapshot: TempTransaksiEntity? = null,
    val showPriceUpdateModal: Boolean = false,
    val showKonfirmasiUbahHargaJual: Boolean = false,
    val focusRequesterTarget: FocusTarget? = FocusTarget.None,
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double = 0.0,
    // Saran Harga Multi
    val hargaMultiSaran: List<BarangMultiPriceModel> = emptyList(),

    // Edit Item di List
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHPPInput: String = "",
    val editDisc1Input: String = "",
    val editDisc2Input: String = "",
    val editSatuanInput: String = "",
    val showVarianSelector: Boolean = false,
    val ppnRate: Double = 0.0,

    val inputTipePpn: String = "EXCLUDED" // "INCLUDED" (Sudah TK), "NON_PPN" (Non PPN), lainnya = Belum TK
) {
    // Names the input that focusRequesterTarget points at. That field defaults to None but is
    // nullable, so code reading it may see null as well as None.
    enum class FocusTarget { None, Barcode, Qty, HPP, Disc1, Disc2, DiscAkhir, Tunai, NonTunai, HargaJual, JatuhTempo, Satuan }

    // ── Calculated Values ──────────────────────────

    // DPP = Total nilai barang BKP dikurangi diskon SEBELUM pajak
    val dpp: Double get() {
        // For NON_PPN there is no taxable base, so ppnAmount and totalBayar carry no tax either.
        if (inputTipePpn == "NON_PPN") return 0.0

        // Only lines with bkp equal to 1 count; a null bkp is read as 0 and excluded, and a null
        // subTotal or subDiscount counts as 0. Example: lines of 100000 less 10000 (bkp 1) and
        // 50000 (bkp null) give 90000.
        return cartItems.filter { (it.bkp ?: 0) == 1 }
            .sumOf { ((it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0)) }
    }

    val ppnAmount: Double get() {
        // ppnRate is a percentage, and a zero or negative rate yields no tax, whatever the tax
        // type.
        if (inputTipePpn == "NON_PPN" || ppnRate <= 0.0) return 0.0

        // With dpp 90000 and ppnRate 11, the result is 90000 × 11 / 100 = 9900.
        return dpp * ppnRate / 100.0
    }

    // discountAll and a null discAkhir (read as 0) are subtracted from subtotalAll with no floor,
    // so large discounts make this negative.
    val grandTotal: Double get() = subtotalAll - discountAll - (beliHead.discAkhir ?: 0.0)

    // For INCLUDED, ppnAmount is still computed but not added. Example with grandTotal 200000 and
    // ppnAmount 9900: the default EXCLUDED gives 209900, INCLUDED gives 200000, and NON_PPN gives
    // 200000.
    val totalBayar: Double get() = when(inputTipePpn) {
        "INCLUDED" -> grandTotal // PPN sudah ada di dalam grandTotal, jadi jangan tambah lagi
        "NON_PPN" -> grandTotal
        else -> grandTotal + ppnAmount // Belum TK: tambahkan PPN ke total
    }

    // Cash and non-cash payments are subtracted, with null read as 0. Example: 209900 − 100000
    // tunai − null nonTunai = 109900. Overpayment makes the result negative.
    val sisa: Double get() = totalBayar - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)
}
