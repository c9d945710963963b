/*
 * Holds the sales screen's whole state as one immutable data class: form and batch inputs, cart
 * lines, payment text fields, POS settings, dialog flags, sales-order fields and the context for
 * editing a transaction. Totals are never stored. They are recomputed on each read from cartItems
 * and the input strings through a chain: subtotal and grandTotal, then PPN, then
 * totalSebelumCharge, chargeKartu, totalBayar and kembali. Any copy() that changes a cart line or
 * an input string therefore refreshes every total. The PPN getters match tipePpn exactly against
 * "EXCLUDED" and "INCLUDED", and any other value gives no tax.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.JualDetailModel

/**
 * The defaults describe a fresh screen: quantity text "1", no payment method chosen (null),
 * batchDialogIndex -1 (outside any list index), focus None, transaction mode TRX and sales-order
 * status "O". Number fields are kept as raw strings and are parsed only when a total getter reads
 * them.
 */
data class PenjualanState(
    // ── Input form ────────────────────────────────────────────────────────────
    val kodeInput           : String            = "",
    val kodeInputRefresh    : Int               = 0,
    val qtyInput            : String            = "1",
    val hargaInput          : String            = "",
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<snr.keikopos.db.entities.BatchStockEntity> = emptyList(),
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",

    val cartItems           : List<JualDetailModel> = emptyList(),

    val cashInput           : String            = "",
    val cardInput           : String            = "",
    val pointPayInput       : String            = "",
    val discAkhirInput      : String            = "",
    val chargePersenInput: String    = "",
    val metodeBayar: String? = null, // null = belum dipilih

    val unitOptions         : List<BarangUnitEntity> = emptyList(),
    val selectedUnitId      : String?           = null,
    val selectedUnitLabel   : String            = "",
    val unitHargaTerendah : Double = 0.0,

    val isScanProcessing    : Boolean           = false,

    // ── Settings POS ─────────────────────────────────────────────────────────
    val autoQty             : Boolean           = false,
    val autoSatuan          : Boolean           = false,
    val autoDisc            : Boolean           = true,
    val manualPrice: Boolean = false,
    val sellBelowLowest: Boolean = true,
    val jualStokKosong      : String            = "warning", // "boleh" | "warning" | "tidak_boleh"
    val showStokKosongConfirm: Boolean          = false,
    val stokKosongConfirmMessage: String        = "",
    val stokKosongConfirmLanjut: Boolean        = false,

// ── Flexible price settings ───────────────────────────────────────────────
    val flexiblePrice: Boolean = false,
    val availableHargaOptions : List<Pair<String, Double>> = emptyList(),
    val selectedHargaLabel: String = "",

    // ── PPN ───────────────────────────────────────────────────────────────────
    val ppnRate: Double = 0.0,
    val tipePpn: String = "NONE",         // NONE | EXCLUDED | INCLUDED

    // ── Focus ─────────────────────────────────────────────────────────────────
    val focusRequesterTarget : FocusTarget       = FocusTarget.None,
    val activeFocus         : FocusTarget       = FocusTarget.None,

    // ── Layout collapse ───────────────────────────────────────────────────────
    val isCustomerInfoExpanded: Boolean         = false,
    val isPpobExpanded      : Boolean           = false,

    // ── Auth ──────────────────────────────────────────────────────────────────
    val authState           : AuthState         = AuthState(id = "-", nama = "-"),

    // ── Upgrade / Save ────────────────────────────────────────────────────────
    val showUpgradeDialog   : Boolean           = false,
    val upgradeMessage      : String?           = null,
    val showSaveOptionModal : Boolean           = false,
    val saveOptionIsPending : Boolean           = false,

    val showSipnapForm      : Boolean           = false,
    val sipnapNamaPasien    : String            = "",
    val sipnapNIK           : String            = "",
    val sipnapAlamat        : String            = "",
    val sipnapDokter        : String            = "",
    val sipnapNoSIP         : String            = "",
    val sipnapAsalResep: String = "",
    val sipnapAsalResepOptions: List<String> = emptyList(),
    val sipnapError         : String?           = null,

    // ── Void ──────────────────────────────────────────────────────────────────
    val showVoidReasonDialog: Boolean           = false,
    val voidReason          : String            = "",
    val voidTargetType      : String = "",   // "WAITING" | "USED"
    val voidTargetNoTrx     : String = "",
    val voidTargetNoOrder: String?   = null,
    val voidPreview: snr.keikopos.models.VoidPreviewData? = null,

    // ── Edit Varian ───────────────────────────────────────────────────────────
    val showEditVarian      : Boolean           = false,
    val editVarianList      : List<snr.keikopos.db.entities.BarangVarianEntity> = emptyList(),

    // ── Supervisor PIN ────────────────────────────────────────────────────────
    val showSupervisorPinDialog: Boolean        = false,
    val supervisorPinInput      : String        = "",
    val supervisorPasswordInput : String        = "",
    val supervisorPinError      : String?       = null,

    // ── Mode Transaksi (SALES ORDER) ──────────────────────────────────────────
    val trxMode          : TrxMode              = TrxMode.TRX,
    val soTglOrder       : String               = "",    // "dd-MM-yyyy"
    val soTglKirim       : String               = "",    // "dd-MM-yyyy"
    val soSalesman       : String               = "",
    val soSalesmanOptions: List<String>          = emptyList(),
    val soCatatan   : String         = "",
    val soStatus    : String         = "O",   // O | V | B
    val soReadOnly  : Boolean        = false,
    val soShowTglKirimPicker: Boolean = false,
    val soStokWarning: List<String>  = emptyList(),
    val soPrintHtml : String?        = null,  // trigger cetak
    val soShowLeaveConfirm: Boolean  = false,

    /** Nomor sales order asal. */
    val sourceNoOrder    : String?              = null,

    // ── Edit transaksi ────────────────────────────────────────────────────────
    val editNoTrx           : String?           = null,
    val editTanggal         : String?           = null,
    val editUserId          : String?           = null,

    val wajibSalesOrder: Boolean = false,
    ) {
    // ORDER switches the screen to sales-order entry, which uses the so-prefixed fields. TRX is
    // the default and is a normal sale.
    enum class TrxMode { TRX, ORDER }
    // Both focusRequesterTarget and activeFocus take values from this one enum, so a focus target
    // added here is available to both.
    enum class FocusTarget { None, Kode, Qty, Harga, Satuan, Disc, Cash, Card, Customer, DiscAkhir, NoHp, Bank, NoKartu, MetodeBayar, Charge, NoBG, History, Simpan, Cetak, Pending }

    // This is the only mode check in the class. It is true only for TrxMode.ORDER.
    val isOrderMode: Boolean get() = trxMode == TrxMode.ORDER

    // Adds each line's subTotal as stored and counts a null as 0.0, so an empty cart gives 0.0.
    // Line discounts are not subtracted here.
    val subtotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    // Sums each line's subDiscount, with null lines counted as zero, the same way subtotal treats
    // null.
    val discountTotal: Double get() = cartItems.sumOf { it.subDiscount ?: 0.0 }

    /**
     * DPP = nilai sebelum PPN, dihitung dari barang BKP (bkp=1).
     * Barang NON-BKP dikeluarkan dari DPP:
     *   DPP = Σ(subTotal - subDiscount) untuk barang dengan bkp=1
     */
    val dpp: Double get() = cartItems
        .filter { it.bkp == 1 }
        .sumOf { (it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0) }

    /**
     * PPN berdasarkan tipePpn dan ppnRate:
     *
     *   EXCLUDED : PPN = DPP × ppnRate%
     *   INCLUDED : PPN = base × ppnRate / (100 + ppnRate)
     *              dimana base = subtotal - discAkhirInput
     *   NONE     : PPN = 0
     */
    val ppnAmount: Double get() = when (tipePpn) {
        "EXCLUDED" -> if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0
        "INCLUDED" -> if (ppnRate > 0) {
            // The INCLUDED base is the whole subtotal minus the end-of-sale discount, not dpp.
            // Items with bkp other than 1 are therefore part of this base, unlike the EXCLUDED
            // branch.
            val base = subtotal - discAkhirInput.toDoubleLocale()
            // Takes the tax out of a price that already contains it. For example, base 111000 at
            // rate 11 gives 111000 × 11 / 111 = 11000.
            base * ppnRate / (100.0 + ppnRate)
        } else 0.0
        else       -> 0.0
    }

    // The end-of-sale discount text is parsed on every read and subtracted from subtotal. With
    // EXCLUDED, dpp 100000 and rate 11, PPN is 11000, so totalSebelumCharge is grandTotal + 11000.
    // With INCLUDED, grandTotal passes through unchanged.
    val grandTotal: Double  get() = subtotal - discAkhirInput.toDoubleLocale()
    // EXCLUDED: grandTotal + ppn  |  INCLUDED: grandTotal sudah termasuk ppn
    val totalSebelumCharge: Double get() = when (tipePpn) {
        "EXCLUDED" -> grandTotal + ppnAmount
        "INCLUDED" -> grandTotal
        else       -> grandTotal
    }
    // The card charge applies only when MetodeBayarJual.kenaCharge accepts the chosen method. Its
    // base is totalSebelumCharge, so under EXCLUDED the added PPN is part of what the charge is
    // computed on. The percentage comes from the chargePersenInput text.
    val chargeKartu: Double get() = if (MetodeBayarJual.kenaCharge(metodeBayar)) {
        hitungChargeKartuKredit(totalSebelumCharge, persenChargeDariTeks(chargePersenInput))
    } else 0.0
    // This is the amount due. When no charge applies it equals totalSebelumCharge.
    val totalBayar: Double get() = totalSebelumCharge + chargeKartu
    // Adds the cash, card and point payment texts and subtracts the amount due. A negative result
    // means the payment falls short. For example, with totalBayar 50000, cash 30000 and card 25000
    // the result is 5000 change.
    val kembali: Double get() =
        cashInput.toDoubleLocale() + cardInput.toDoubleLocale() + pointPayInput.toDoubleLocale() - totalBayar
}
