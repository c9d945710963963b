package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.internal.StabilityInferred
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel

/**
 * Index fields such as batchDialogIndex and editItemIndex use -1 when no cart row is selected.
 * Money and quantity inputs are held as raw strings and are only parsed by the getters below.
 */
@StabilityInferred(parameters = 0)
data class PenjualanState(
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "0",
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<BatchStockEntity> = emptyList(),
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
    val editHargaInput: String = "",
    val editLowestHarga: Double = 0.0,
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianId: String? = null,
    val editUnitId: String? = null,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.SUCCESS,
    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),
    val customerKode: String = "",
    val customerNama: String = "",
    val customerSaldo: Double = 0.0,
    val customerModel: CustomerModel? = null,
    val customerTipeHarga: String? = null,
    val noTrx: String = "",

    val showHistory: Boolean = false,
    val showOrderHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "hari ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "No Nota",
    val historySearchCategories: List<String> = listOf("No Nota", "Nama Pelanggan", "Nominal"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,
    val historyPage: Int = 0,
    val historyPageSize: Int = 20,
    val historyTotalCount: Int = 0,
    val tampilkanYangDihapus: Boolean = false,

    val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",

    val isCardPayment: Boolean = false,
    val cashInput: String = "0",
    val cardInput: String = "0",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "0",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",
    val chargePersenInput: String = "0",

    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",

    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,

    val pendingKasNavigation: String? = null,

    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,

    val showUnderpaidConfirmation: Boolean = false,

    val shouldPrintAfterConfirm: Boolean = false,

    val isPendingSaveVisible: Boolean = false,

    val mopulSaldo: String = ""
) {
    // A null qty on a cart line adds 0, so an empty cart gives 0.0.
    val totalQty: Double get() = cartItems.sumOf { it.qty ?: 0.0 }
    // Each line contributes margin × qty plus its own mydisc, with nulls as 0. For example, margin
    // 500, qty 2 and mydisc 1000 give 2000 for that line.
    val totalMarginLabarugi: Double get() = cartItems.sumOf { ((it.margin ?: 0.0) * (it.qty ?: 0.0)) + (it.mydisc ?: 0.0) }
    // Returns an empty string when the cart is empty or the first line has no tanggal.
    val firstItemTanggal: String get() = cartItems.firstOrNull()?.tanggal ?: ""
    val customerDisc: Double get() = customerModel?.diskon ?: 0.0
    val customerChargePersen: Double get() = customerModel?.charge_persen ?: 0.0
    // Needs both a MEMBER price type, compared case-insensitively, and a positive customer diskon.
    // A null customerTipeHarga or a missing customerModel gives false.
    val isMember: Boolean get() = customerTipeHarga?.equals("MEMBER", ignoreCase = true) == true && customerDisc > 0.0
    val isCartEmpty: Boolean get() = cartItems.isEmpty()

    val totalNominal: Double get() = cartItems.sumOf { it.nominal ?: 0.0 }

    // Both this gate and the check inside calculatedChargeGlobal return 0 unless isCardPayment is
    // set.
    val totalChargeGlobal: Double get() = if (isCardPayment) calculatedChargeGlobal else 0.0

    val calculatedChargeGlobal: Double
        get() {
            if (!isCardPayment) return 0.0
            val card = cardInput.toDoubleOrNull() ?: 0.0
            val persen = chargePersenInput.toDoubleOrNull() ?: 0.0
            // The percentage applies to the card amount only, not the bill. For example, cardInput
            // 200000 with chargePersenInput 2.5 gives 5000.
            return card * (persen / 100.0)
        }

    // Per-line charges are ignored when the payment is not by card, even if the lines carry them.
    val totalChargeItem: Double get() = if (isCardPayment) cartItems.sumOf { it.charge ?: 0.0 } else 0.0
    val totalCharge: Double get() = totalChargeGlobal + totalChargeItem

    val totalDiskonItem: Double get() = cartItems.sumOf { it.mydisc ?: 0.0 }
    // Counts item discounts only. The manual end discount from discAkhirInput is added separately
    // in totalDisc.
    val totalDiskon: Double get() = totalDiskonItem

    val totalManualDiskon: Double get() = discAkhirInput.toDoubleOrNull() ?: 0.0
    val totalDisc: Double get() = totalDiskon + totalManualDiskon

    // For example, nominal 100000 plus charge 5000 minus discounts 3000 gives a bill of 102000.
    val totalTagihan: Double get() = totalNominal + totalCharge - totalDisc

    // Cash, card and point inputs are summed as the amount paid. The payment can only count as
    // receivable when customerTipeHarga is non-null and not UMUM, because a null type makes the
    // comparison with false fail.
    val isPiutang: Boolean get() {
        val cash = cashInput.toDoubleOrNull() ?: 0.0
        val card = cardInput.toDoubleOrNull() ?: 0.0
        val pointPay = pointPayInput.toDoubleOrNull() ?: 0.0
        val totalPaid = cash + card + pointPay
        // For numbers starting with MO, any shortfall counts. Otherwise a shortfall of 100 or less
        // is tolerated. For example, bill 50000 with 49950 paid is not receivable, but 49800 paid
        // is.
        return if (noTrx.startsWith("MO")) {
            totalPaid < totalTagihan && customerTipeHarga?.equals("UMUM", ignoreCase = true) == false
        } else {
            (kotlin.math.abs(totalPaid) + 100.0 < kotlin.math.abs(totalTagihan)) && customerTipeHarga?.equals("UMUM", ignoreCase = true) == false
        }
    }

    val showFitur: Boolean get() {
        // True only on an untouched screen: empty cart, no customer, no payment method, not card
        // payment, no charge, no item discount, and a noTrx that does not start with MO.
        return cartItems.isEmpty() && customerModel == null && metodeBayar == null && !isCardPayment && totalCharge == 0.0 && totalDiskon == 0.0 && !noTrx.startsWith("MO")
    }

    // True only when isPiutang and showFitur both hold for the same state.
    val showJtHighlight: Boolean get() = isPiutang && showFitur && metodeBayar == null
}
