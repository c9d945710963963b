package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * Immutable screen state for the sales-return screen; change it through copy() so each update is a
 * new value. The totals below are getters recomputed from cartItems and ppnRate on every read, so
 * they never go stale, but totalSum is a separate stored field that these getters never read or
 * update. The default batchDialogIndex of -1 is outside every valid cart index, and the default
 * historyDateFilter is the first entry of historyDateOptions, so keep those two lists in step when
 * renaming filters.
 */
data class ReturJualState(
    // ── Batch Picker Dialog ──
    val showBatchDialog         : Boolean               = false,
    val batchDialogIndex        : Int                   = -1,
    val batchDialogNoBatch      : String                = "",
    val batchDialogTglExpired   : String                = "",
    val batchDialogAvailable    : List<BatchStockEntity> = emptyList(),
    // ── Posted list ───────────────────────────────────────────────────────────
    val showList            : Boolean               = false,
    val isSaving            : Boolean               = false,
    val isLoading           : Boolean               = false,

    // ── Payment ───────────────────────────────────────────────────────────────
    val isCardPayment       : Boolean               = false,
    val metodeBayar         : String?               = null,
    val noBG                : String?               = null,
    val tglBG               : String?               = null,
    val jatuhTempoBG        : String?               = null,
    val bankBG              : String?               = null,

    // ── History ───────────────────────────────────────────────────────────────
    val historyResult       : PagedResultModel<ReturJualHeadModel>? = null,
    val searchTerm          : String                = "",
    val currentPage         : Int                   = 1,
    val historyPageSize     : Int                   = 100,

    // ── Transaction Head state ────────────────────────────────────────────────
    val returHead           : ReturJualHeadModel    = ReturJualHeadModel(
                                                        noTrx   = "",
                                                        tgl     = ""
                                                    ),

    // ── Cart lines (items not yet posted) ─────────────────────────────────────
    val cartItems           : List<ReturJualModel>  = emptyList(),

    // ── Dropdown data ─────────────────────────────────────────────────────────
    val listCustomer        : List<CustomerModel>   = emptyList(),
    val listLokasi          : List<LokasiModel>     = emptyList(),

    // Selected location code
    val selectedLokasi      : String                = "",

    // ── Manual item input form ────────────────────────────────────────────────
    val inputKodeBrg        : String                = "",
    val inputQty            : Double                = 1.0,
    val inputHarga          : Double                = 0.0,

    // ── Selected barang detail ────────────────────────────────────────────────
    val selectedBarang      : v_BarangModel?        = null,
    val listMultiPrice      : List<BarangMultiPriceModel> = emptyList(),
    val konversi            : Double                = 1.0,
    val satuan2             : String?               = null,

    // ── UI / messages ─────────────────────────────────────────────────────────
    val toastMessage        : String?               = null,
    val toastLevel          : ToastLevel            = ToastLevel.Info,

    // ── History Detail Modal ──────────────────────────────────────────────────
    val showDetailModal     : Boolean               = false,
    val selectedDetail      : ReturJualHeadModel?   = null,
    val listDetailItems     : List<ReturJualModel>  = emptyList(),
    val isCustomerInfoExpanded: Boolean             = true,
    val showFindBarangModal : Boolean               = false,

    // ── Pilih Faktur ────────────────────────────────────────────────────────
    val showPilihFaktur      : Boolean                    = false,
    val listFakturBelumLunas : List<FakturPilihan>        = emptyList(),
    val memuatFaktur         : Boolean                    = false,
    val fakturPotong         : FakturPilihan?             = null,

    // ── Focus request for specific input ────────────────────────────────────
    val focusRequesterTarget: FocusTarget? = null,
    val totalSum: Double = 0.0,

    // ── History Date Filter ────────────────────────────────────────────────────
    val historyDateFilter   : String                = "Hari Ini",
    val historyDateOptions  : List<String>          = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate    : String                = "",
    val historyEndDate      : String                = "",
    val expandedNoTrx       : String?               = null,
    val expandedDetails     : Map<String, List<ReturJualModel>> = emptyMap(),

    // ── Tampilkan yang dihapus ────────────────────────────────────────────────────
    val tampilkanYangDihapus: Boolean = false,

    // ── Otorisasi ─────────────────────────────────────────────────────────────
    val authState           : AuthState          = AuthState(),

    // ── PPN Rate ─────────────────────────────────────────────────────────────────
    val ppnRate             : Double             = 0.0,

    // ── Barang Varian & Unit selector ──────────────────────────────────────────
    val showVarianSelector  : Boolean               = false,
    val varianOptions       : List<BarangVarianEntity> = emptyList(),
    val selectedVarianId    : String?               = null,
    val selectedVarianLabel : String                  = "",
    val showUnitSelector    : Boolean               = false,
    val unitOptions         : List<BarangUnitEntity> = emptyList(),
    val selectedUnitId      : String?               = null,
    val selectedUnitLabel   : String                  = "",
    val editUnitId          : String?               = null
) {
    // focusRequesterTarget is nullable and this enum also has None, so "no focus request" can be
    // written two ways and code reading the target has to handle both.
    enum class FocusTarget { None, Barcode, Qty, Harga, Satuan }

    // ── Computed totals ──────────────────────────────────────────────────────
    // DPP = sum of sub_harga for BKP items (bkp == 1)
    val dpp: Double
        get() = cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }

    // PPN Amount = DPP × ppnRate / 100
    val ppnAmount: Double
        get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0

    // Grand Total = sum of all items
    val grandTotal: Double
        get() = cartItems.sumOf { it.subHarga ?: 0.0 }

    // Total Bayar = Grand Total + PPN
    val totalBayar: Double
        get() = grandTotal + ppnAmount

    // Tunai = Total Bayar - Non Tunai
    val nonTunai: Double get() = returHead.nonTunai ?: 0.0
    // Cash share of the return. Lines with a null subHarga count as 0, PPN is charged only on bkp
    // == 1 lines, and with a ppnRate of 0 or below no PPN is added. Grand total already includes
    // the BKP lines, and PPN is added on top of it. For example, a 100000 BKP line plus a 50000
    // non-BKP line at ppnRate 11 gives dpp 100000, ppnAmount 11000, grandTotal 150000 and
    // totalBayar 161000. With nonTunai 60000, tunai is 101000. A null nonTunai counts as 0.
    // Nothing clamps the result, so a nonTunai larger than totalBayar makes the cash amount
    // negative.
    val tunaiComputed: Double get() = totalBayar - nonTunai
}
