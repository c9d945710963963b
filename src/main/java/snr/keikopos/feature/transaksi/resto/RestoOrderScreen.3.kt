package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.models.v_BarangModel

// State accessors for the restaurant order screen, the cart add, remove and
// quantity logic, and the receipt printing helpers.
private object RestoOrderLogic {
    fun addItem(
        currentMejaId: String,
        tipeOrder: MutableState<String>,
        cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
        selectedSlotId: MutableState<String>,
        nextOrderNum: MutableIntState,
        orderSlots: MutableState<List<OrderSlot>>,
        scope: CoroutineScope,
        restoCartDao: RestoCartDao,
        kode: String,
        nama: String,
        harga: Double
    ) {
        // Orders without a table need an active order slot before items are added
        if (getTipeOrder(tipeOrder) != "DINE_IN" && currentMejaId.isEmpty()) {
            // This runs before the cart is read, so the rest of this call sees the slot it sets
            // up.
            ensureActiveSlot(cartPerMeja, selectedSlotId, tipeOrder, nextOrderNum, orderSlots)
        }
        // The cart keeps one line per kodeBarang. Adding a code already present raises that line's
        // qty by 1 instead of appending a duplicate.
        val existing = currentCart(cartPerMeja, currentMejaId).find { it.kodeBarang == kode }
        if (existing != null) {
            val items = currentCart(cartPerMeja, currentMejaId).map {
                if (it.kodeBarang == kode) it.copy(qty = it.qty + 1) else it
            }
            updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
        } else {
            val items = currentCart(cartPerMeja, currentMejaId) + CartItem(kodeBarang = kode, namaBarang = nama, harga = harga)
            updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
        }
    }

    fun removeItem(
        cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
        currentMejaId: String,
        scope: CoroutineScope,
        restoCartDao: RestoCartDao,
        kode: String
    ) {
        // An unknown code leaves the list unchanged, but updateCart is still called with it.
        val items = currentCart(cartPerMeja, currentMejaId).filter { it.kodeBarang != kode }
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
    }

    fun updateQty(
        cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
        currentMejaId: String,
        scope: CoroutineScope,
        restoCartDao: RestoCartDao,
        kode: String,
        delta: Int
    ) {
        val items = currentCart(cartPerMeja, currentMejaId).map {
            // Quantity is clamped at 1, so decreasing never drops a line: qty 1 with delta -1
            // stays 1, and qty 3 with delta -5 becomes 1. Only removeItem takes a line out.
            if (it.kodeBarang == kode) it.copy(qty = maxOf(1, it.qty + delta)) else it
        }
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
    }
}

/**
 * Thin get and set wrappers over Compose state. Each write notifies readers of that state.
 */
private object RestoOrderState {
    fun setAllBarang(allBarang: MutableState<List<v_BarangModel>>, list: List<v_BarangModel>) {
        allBarang.value = list
    }

    fun getTaxConfig(taxConfig: MutableState<RestoTaxConfig>): RestoTaxConfig = taxConfig.value
    fun setTaxConfig(taxConfig: MutableState<RestoTaxConfig>, config: RestoTaxConfig) {
        taxConfig.value = config
    }

    fun getShowPaymentDialog(showPaymentDialog: MutableState<Boolean>): Boolean = showPaymentDialog.value
    fun setShowPaymentDialog(showPaymentDialog: MutableState<Boolean>, v: Boolean) {
        showPaymentDialog.value = v
    }

    fun getShowSplitDialog(showSplitDialog: MutableState<Boolean>): Boolean = showSplitDialog.value
    fun setShowSplitDialog(showSplitDialog: MutableState<Boolean>, v: Boolean) {
        showSplitDialog.value = v
    }

    fun getShowGabungDialog(showGabungDialog: MutableState<Boolean>): Boolean = showGabungDialog.value
    fun setShowGabungDialog(showGabungDialog: MutableState<Boolean>, v: Boolean) {
        showGabungDialog.value = v
    }

    fun getShowCartSheet(showCartSheet: MutableState<Boolean>): Boolean = showCartSheet.value
    fun setShowCartSheet(showCartSheet: MutableState<Boolean>, v: Boolean) {
        showCartSheet.value = v
    }

    fun getPendingGabungItems(pendingGabungItems: MutableState<List<CartItem>>): List<CartItem> =
        pendingGabungItems.value
    fun setPendingGabungItems(pendingGabungItems: MutableState<List<CartItem>>, list: List<CartItem>) {
        pendingGabungItems.value = list
    }

    fun getPendingGabungSubtotal(pendingGabungSubtotal: MutableDoubleState): Double = pendingGabungSubtotal.doubleValue
    fun setPendingGabungSubtotal(pendingGabungSubtotal: MutableDoubleState, v: Double) {
        pendingGabungSubtotal.doubleValue = v
    }

    fun getPendingGabungPajakDaerah(pendingGabungPajakDaerah: MutableDoubleState): Double = pendingGabungPajakDaerah.doubleValue
    fun setPendingGabungPajakDaerah(pendingGabungPajakDaerah: MutableDoubleState, v: Double) {
        pendingGabungPajakDaerah.doubleValue = v
    }

    fun getPendingGabungService(pendingGabungService: MutableDoubleState): Double = pendingGabungService.doubleValue
    fun setPendingGabungService(pendingGabungService: MutableDoubleState, v: Double) {
        pendingGabungService.doubleValue = v
    }

    fun getPendingGabungPpn(pendingGabungPpn: MutableDoubleState): Double = pendingGabungPpn.doubleValue
    fun setPendingGabungPpn(pendingGabungPpn: MutableDoubleState, v: Double) {
        pendingGabungPpn.doubleValue = v
    }

    fun getPendingGabungTotal(pendingGabungTotal: MutableDoubleState): Double = pendingGabungTotal.doubleValue
    fun setPendingGabungTotal(pendingGabungTotal: MutableDoubleState, v: Double) {
        pendingGabungTotal.doubleValue = v
    }

    fun getPendingGabungSelectedIds(pendingGabungSelectedIds: MutableState<Set<String>>): Set<String> =
        pendingGabungSelectedIds.value
    fun setPendingGabungSelectedIds(pendingGabungSelectedIds: MutableState<Set<String>>, v: Set<String>) {
        pendingGabungSelectedIds.value = v
    }

}

private fun printRestoBill(
    sessionManager: SessionManager,
    receiptService: ReceiptService,
    customerNama: MutableState<String>,
    cartItems: List<CartItem>,
    tax: TaxResult,
    isReprint: Boolean = false
) {
    val printerFormat = sessionManager.printerFormat
    receiptService.printReceipt(
        ReceiptData(
            format = printerFormat,
            invoiceId = "FB-${System.currentTimeMillis()}",
            customerNama = getCustomerNama(customerNama),
            items = cartItems.mapIndexed { i, it ->
                ReceiptItem(
                    no = i + 1,
                    kodeBarang = it.kodeBarang,
                    namaBarang = it.namaBarang,
                    qty = it.qty,
                    harga = it.harga,
                    total = it.harga * it.qty
                )
            },
            subtotal = tax.subtotal,
            pajakDaerah = tax.pajakDaerah,
            service = tax.service,
            subtotalSetelahDisc = tax.subtotal,
            grandTotal = tax.grandTotal,
            grandTotalAkhir = tax.grandTotal,
            kasir = sessionManager.userName ?: "",
            isReprint = isReprint,
            storeName = sessionManager.storeName,
            storeAddress = sessionManager.storeAddress,
            storePhone = sessionManager.storePhone,
            storeNpwp = sessionManager.storeNpwp,
            tanggal = receiptService.currentDateTimeStr,
            isCompanyPkp = sessionManager.currentPerusahaan?.pkp == 1
        )
    )
}

/**
 * A blank or whitespace-only table id falls back to the order type plus "-draft", so orders
 * without a table still get a print id.
 */
private fun currentPrintId(currentMejaId: String, tipeOrder: MutableState<String>): String =
    currentMejaId.ifBlank { "${getTipeOrder(tipeOrder)}-draft" }
