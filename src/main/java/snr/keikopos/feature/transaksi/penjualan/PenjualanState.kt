/*
 * Holds the whole sales-screen UI state as one immutable data class whose fields all have
 * defaults, so an update is a copy with changed fields. Entry inputs, dialog flags, cart lines,
 * customer, payment, PPOB, void, supervisor and sales-order data all live side by side. The money
 * figures are computed getters rather than stored fields, and they run in a chain: cart lines give
 * subtotal and dpp, tipePpn picks the PPN formula, the final discount gives grandTotal, and then
 * PPN, card charge and tendered amounts give totalBayar and kembali. Each read recomputes from the
 * current cart and input strings, so a copied state never carries stale totals.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

// UI state of the sales (penjualan) screen: entry, cart, customer, payment, dialogs and panels.
data class PenjualanState(
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "0",
    val noBatchInput: String = "",       // input No. Batch / Dus/ Box / Karton
    val tglExpiredInput: String = "",    // input Tgl Expired
    val availableBatches: List<BatchStockEntity> = emptyList(),
    // Batch selection dialogs & typable batch input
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
    val editHargaInput: String = "0",
    val editLowestHarga: Double = 0.0,
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianId: String? = null,
    val editUnitId: String? = null,
    // Multi harga barang yang sedang diubah (pilihan satuan form ubah item)
    val selectedBarangMultiPrices: List<BarangMultiPriceModel> = emptyList(),

    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.INFO,

    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),

    val customerKode: String = "",
    val customerNama: String = "Walkin Customer",
    val customerSaldo: Double = 0.0,

    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null,
    val noTrx: String = "",
    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari ini",
    val historyDateOptions: List<String> = listOf("Hari ini", "Kemarin", "Minggu ini", "Bulan ini", "Rentang Tanggal"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "SEMUA",
    val historySearchCategories: List<String> = listOf("SEMUA", "No. Faktur", "Kode Barang", "Nama Barang"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,
    val historyPage: Int = 0,
    val historyPageSize: Int = 20,
    val historyTotalCount: Int = 0,
    val tampilkanYangDihapus: Boolean = false,

    val selectedLokasi: String = "Toko",
    val availableLokasi: List<String> = listOf("Toko", "Gudang"),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    // Payment
    val isCardPayment: Boolean = false,
    val cashInput: String = "0",
    val cardInput: String = "0",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "0",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",
    val chargePersenInput: String = "0", //persen charge kartu
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    // IAK / PPOB
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",

    // Cancel transaction confirmation
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null,
    // Kembalian
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,

    val showUnderpaidConfirmation: Boolean = false,
    val shouldPrintAfterConfirm: Boolean = false,
    val isPendingSaveVisible: Boolean = false,
    val mopulSaldo: String = "0",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val lastMopulClickTimestamp: Long = 0,
    val showPpobConfirmDialog: Boolean = false,

    // Pra Beli
    val mopulPeringatanBeliUlang: String = "",
    val praBeliNomorDiverifikasi: String = "",
    val praBeliNomorPakai: String = "",
    val praBeliNama: String = "",
    val praBeliDetail: String = "",
    val praBeliJenisNomor: String = "",
    val praBeliJenis: String = "",
    val isPraBeliLoading: Boolean = false,

    // Cek PPOB
    val cekPpobDaftar: List<OpsiCekPpob> = emptyList(),
    val cekPpobHasil: String = "",
    val cekPpobKode: String = "",
    val isCekPpobLoading: Boolean = false,

    // MoPul Variables
    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val katalogPpob: List<MoPulPricelistModel> = emptyList(),
    val mopulRefId: String = "",
    val selectedService: String = "",
    val selectedServiceCode: String = "",
    val selectedCategory: String = "",
    val availableServices: List<Pair<String, String>> = emptyList(),
    val isPostpaidCategory: Boolean = false,
    val itemDiscInput: String = "0",
    val activeBarang: v_BarangModel? = null, // Currently parsed barang (barcode scan)
    val activeKonversi: Double? = null,      // Konversi of matched MultiPrice (barcode scan)
    val showVarianSelector: Boolean = false,  // Show varian modal
    val varianOptions: List<BarangVarianEntity> = emptyList(), // Available varians for active barang
    val selectedVarianId: String? = null,     // Selected varian KodeVarian
    val selectedVarianLabel: String = "",     // Display label: [size/color]
    val showUnitSelector: Boolean = false,    // Show unit selector modal
    val unitOptions: List<BarangUnitEntity> = emptyList(), // Available units for active barang
    val selectedUnitId: String? = null,          // Selected unit KodeUnit
    val selectedUnitLabel: String = "",          // Display label dari unit terpilih
    val unitHargaTerendah: Double = 0.0,         // Harga terendah unit terpilih
    val isScanProcessing: Boolean = false,       // Loading state during scan
    val autoQty: Boolean = false,
    val autoSatuan: Boolean = false,
    val autoDisc: Boolean = false,
    val manualPrice: Boolean = false,            // boleh input manual harga/disc
    val sellBelowLowest: Boolean = false,
    val jualStokKosong: String = "TIDAK",
    val showStokKosongConfirm: Boolean = false,          // Dialog konfirmasi stok kosong visual
    val stokKosongConfirmMessage: String = "",           // Pesan konfirmasi
    val stokKosongConfirmLanjut: Boolean = false,        // Simpan flag "lanjut" dari percobaan sebelumnya
    val flexiblePrice: Boolean = false,
    val availableHargaOptions: List<Pair<String, Double>> = emptyList(), // Label+harga opsi
    val selectedHargaLabel: String = "",         // Label harga yang dipilih
    // PPN
    val ppnRate: Double = 0.0,
    val tipePpn: String = "",

    val focusRequesterTarget: FocusTarget = FocusTarget.Kode,
    val activeFocus: FocusTarget = FocusTarget.None,

    val isCustomerInfoExpanded: Boolean = false,
    val isPpobExpanded: Boolean = false,

    val authState: AuthState = AuthState(),
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,
    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,

    // SIPNAP
    val showSipnapForm: Boolean = false,
    val sipnapNamaPasien: String = "",
    val sipnapNIK: String = "",
    val sipnapAlamat: String = "",
    val sipnapDokter: String = "",
    val sipnapNoSIP: String = "",
    val sipnapAsalResep: String = "TIDAK ADA",
    val sipnapAsalResepOptions: List<String> = listOf("TIDAK ADA", "LOKAL", "LUAR"),
    val sipnapError: String? = null,

    // Void
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "pending",   // "pending" | "history"
    val voidTargetNoTrx: String = "",
    val voidTargetNoOrder: String? = null,   // NoOrder transaksi yang di-void
    val voidPreview: VoidPreviewData? = null, // data preview sebelum void

    // Edit Varian
    val showEditVarian: Boolean = false,
    val editVarianList: List<BarangVarianEntity> = emptyList(),

    // Supervisor PIN
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPasswordInput: String = "",
    val supervisorPinError: String? = null,
    val trxMode: TrxMode = TrxMode.TRX,            // mode transaksi penjualan / order

    // Sales Order (mode order)
    val soTglOrder: String = "",                   // tanggal order dibuat
    val soTglKirim: String = "",                   // tanggal kirim
    val soSalesman: String = "",
    val soSalesmanOptions: List<String> = emptyList(),
    val soCatatan: String = "",
    val soStatus: String = "P",
    val soReadOnly: Boolean = false,
    val soShowTglKirimPicker: Boolean = false,
    // baris barang yang stoknya tak cukup
    val soStokWarning: List<String> = emptyList(),
    val soPrintHtml: String? = null,               // cetak surat order
    val soShowLeaveConfirm: Boolean = false,       // konfirmasi keluar sebelum simpan

    // No order asal transaksi yang dimuat
    val sourceNoOrder: String? = null,
    // Mode edit transaksi
    val editNoTrx: String? = null,
    val editTanggal: String? = null,
    val editUserId: String? = null,
    val wajibSalesOrder: Boolean = false
) {
    // On the JVM, a Boolean property named isOrderMode gets a getter called isOrderMode(), which
    // would clash with the function below it. Renaming the getter to isOrderModeValue lets both
    // declarations exist. The value is true only when trxMode is ORDER.
    @get:JvmName("isOrderModeValue")
    val isOrderMode: Boolean get() = trxMode == TrxMode.ORDER
    // This gives callers a function form of the same check. It reads the property, so the two
    // forms cannot disagree.
    fun isOrderMode(): Boolean = isOrderMode

    // A line with a null subTotal adds 0. For example, lines of 100000, null and 50000 give a
    // subtotal of 150000. Every line counts here whatever its bkp flag, so this figure can be
    // larger than dpp.
    val subtotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    // This figure sums the per-line subDiscount values and is kept only for display. No other
    // getter subtracts it, so it never reduces subtotal, grandTotal or totalBayar.
    val discountTotal: Double get() = cartItems.sumOf { it.subDiscount ?: 0.0 }

    /**
     * DPP = nilai sebelum PPN, dihitung dari barang BKP (bkp=1).
     * Barang NON-BKP dikeluarkan dari DPP:
     *   DPP = Σ subTotal (sudah dikurangi diskon baris) untuk barang dengan bkp=1
     */
    val dpp: Double get() = cartItems
        .filter { it.bkp == 1 }
        .sumOf { it.subTotal ?: 0.0 }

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
            // This base starts from subtotal, which includes non-BKP lines, rather than from dpp.
            // With a subtotal of 111000, a discAkhirInput of "0" and a ppnRate of 11, the base is
            // 111000.
            val base = subtotal - discAkhirInput.toDoubleLocale()
            // This extracts the tax already inside the base. For example, 111000 × 11 / 111 =
            // 11000. For EXCLUDED, by contrast, a dpp of 100000 at 11 gives 100000 × 11 / 100 =
            // 11000. A ppnRate of zero or below yields 0 in either mode.
            base * ppnRate / (100.0 + ppnRate)
        } else 0.0
        else       -> 0.0
    }

    // The final discount is parsed from its text field on every read, and grandTotal never adds
    // PPN. For example, a subtotal of 150000 minus a discAkhirInput of "10000" gives 140000. Only
    // totalSebelumCharge adds ppnAmount, and only in EXCLUDED mode.
    val grandTotal: Double  get() = subtotal - discAkhirInput.toDoubleLocale()
    // EXCLUDED: grandTotal + ppn  |  INCLUDED: grandTotal sudah termasuk ppn
    val totalSebelumCharge: Double get() = when (tipePpn) {
        "EXCLUDED" -> grandTotal + ppnAmount
        "INCLUDED" -> grandTotal
        else       -> grandTotal
    }
    // A charge applies only when MetodeBayarJual.kenaCharge accepts the current metodeBayar;
    // otherwise the charge is 0. A null metodeBayar is passed straight to that check.
    val chargeKartu: Double get() = if (MetodeBayarJual.kenaCharge(metodeBayar)) {
        // The base is totalSebelumCharge, so in EXCLUDED mode the charge is computed on the amount
        // after PPN has been added. The rate comes from the chargePersenInput text through
        // persenChargeDariTeks.
        hitungChargeKartuKredit(totalSebelumCharge, persenChargeDariTeks(chargePersenInput))
    } else 0.0
    // This is the amount the customer owes. For example, in EXCLUDED mode with a grandTotal of
    // 140000 and a ppnAmount of 15400, the result is 155400 when no charge applies. When a charge
    // applies, that charge is added on top of 155400.
    val totalBayar: Double get() = totalSebelumCharge + chargeKartu
    // Cash, card and point inputs are parsed and summed, then totalBayar is subtracted. For
    // example, 200000 + 0 + 0 − 155400 gives 44600. The result is negative when the tendered
    // amounts fall short of totalBayar.
    val kembali: Double get() =
        cashInput.toDoubleLocale() + cardInput.toDoubleLocale() + pointPayInput.toDoubleLocale() - totalBayar

    // This enum selects between a normal sale and a sales order. The trxMode field defaults to
    // TRX, and isOrderMode tests for ORDER.
    enum class TrxMode {
        /**
         * TRX is the default sale mode and makes isOrderMode false.
         */
        TRX,
        /**
         * ORDER is the only value that makes isOrderMode true.
         */
        ORDER
    }

    // Two fields use this enum: focusRequesterTarget, which defaults to Kode, and activeFocus,
    // which defaults to None. Each constant names one input, button or panel on the sales screen.
    enum class FocusTarget {
        /**
         * None is the default for activeFocus.
         */
        None,
        /**
         * Kode is the default for focusRequesterTarget.
         */
        Kode,
        /**
         * Qty refers to the field backed by qtyInput, whose default is "1".
         */
        Qty,
        /**
         * Harga refers to the price entry backed by hargaInput.
         */
        Harga,
        /**
         * Satuan refers to the unit selection, whose chosen value is held in selectedSatuan.
         */
        Satuan,
        /**
         * Disc refers to the per-line discount entry backed by itemDiscInput.
         */
        Disc,
        /**
         * Cash refers to cashInput, one of the three amounts summed in kembali.
         */
        Cash,
        /**
         * Card refers to cardInput, which is also summed in kembali.
         */
        Card,
        /**
         * Customer refers to the customer entry, whose defaults are an empty customerKode and the
         * name "Walkin Customer".
         */
        Customer,
        /**
         * DiscAkhir refers to discAkhirInput, which reduces grandTotal and, in INCLUDED mode, the
         * PPN base.
         */
        DiscAkhir,
        /**
         * NoHp refers to noHpInput, which belongs to the MoPul fields.
         */
        NoHp,
        /**
         * Bank refers to the bank choice held in selectedBank.
         */
        Bank,
        /**
         * NoKartu refers to nomorKartu.
         */
        NoKartu,
        /**
         * MetodeBayar refers to metodeBayar, which decides whether chargeKartu applies.
         */
        MetodeBayar,
        /**
         * Charge refers to chargePersenInput, the text parsed for the card-charge percentage.
         */
        Charge,
        /**
         * NoBG refers to noBG, which is stored alongside tglBG, jatuhTempoBG and bankBG.
         */
        NoBG,
        /**
         * History refers to the history entry point.
         */
        History,
        /**
         * Simpan refers to the save action.
         */
        Simpan,
        /**
         * Cetak refers to the print action.
         */
        Cetak,
        /**
         * Pending refers to the pending-transaction action.
         */
        Pending
    }
}
