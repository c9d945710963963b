package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem

/** Cetak struk untuk pesanan meja yang sudah dibayar. */
private fun printPaidRestoBill(
    sessionManager: SessionManager,
    receiptService: ReceiptService,
    customerNamaState: MutableState<String>,
    cartItems: List<CartItem>,
    tax: TaxResult,
    noTrx: String,
    metodeBayar: String,
    cashAmount: Double,
    cardAmount: Double,
    change: Double,
) {
    val fmt = sessionManager.printerFormat
    // With no current company, pkp is 0, so pkpAktif is false.
    val pkp = sessionManager.currentPerusahaan?.pkp ?: 0
    val customerName = customerNamaState.value
    // Line numbers start at 1. The subtotal is price times quantity with no line discount, for
    // example 15000 × 2 = 30000.
    val receiptItems = cartItems.mapIndexed { i, cartItem ->
        ReceiptItem(
            no         = i + 1,
            kodeItem   = cartItem.kodeBarang,
            namaItem   = cartItem.namaBarang,
            qty        = cartItem.qty,
            harga      = cartItem.harga,
            subtotal   = cartItem.harga * cartItem.qty,
            diskon     = 0.0,
            isFree     = false
        )
    }
    // With no discount, dpp equals the subtotal, and totalTagihan equals grandTotal.
    receiptService.printReceipt(
        ReceiptData(
            printerFormat   = fmt,
            noTransaksi     = noTrx,
            pelangganNama   = customerName,
            items           = receiptItems,
            subtotal        = tax.subtotal,
            diskonPersen    = 0.0,
            diskon          = 0.0,
            dpp             = tax.subtotal,
            pajakDaerah     = tax.pajakDaerah,
            service         = tax.service,
            totalTagihan    = tax.grandTotal,
            grandTotal      = tax.grandTotal,
            tunai           = cashAmount,
            kartu           = cardAmount,
            kembalian       = change,
            kasir           = sessionManager.userName ?: "",
            storeName       = sessionManager.storeName,
            storeAddress    = sessionManager.storeAddress,
            storePhone      = sessionManager.storePhone,
            storeNpwp       = sessionManager.storeNpwp,
            tanggal         = receiptService.getCurrentDateTimeStr(),
            pkpAktif        = pkp == 1
        )
    )
}

/** Batalkan draft order (belum ada no_trx) — hanya reset meja + cart. */
private fun voidDraftOrderLocal(
    scope: CoroutineScope,
    tipeOrderState: MutableState<String>,
    selectedMejaState: MutableState<MejaEntity?>,
    mejaDao: MejaDao,
    listMejaState: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState,
) {
    // Only dine-in orders with a selected table reset the table. Other order types only clear the
    // cart.
    if (tipeOrderState.value == "DINE_IN" && selectedMejaState.value != null) {
        scope.launch {
            RestoOrderAction.voidDraftOrder(selectedMejaState.value)
            // The table list is reloaded after voidDraftOrder in the same coroutine, so it shows
            // the updated table state.
            listMejaState.value = mejaDao.selectAll()
        }
    }
    // This runs without waiting for the coroutine above.
    updateCart(
        cartPerMeja     = cartPerMeja,
        currentMejaId   = currentMejaId,
        scope           = scope,
        restoCartDao    = restoCartDao,
        items           = emptyList()
    )
    scope.launch {
        snackbarHostState.showSnackbar("Order dibatalkan")
    }
}

/** Logika utama void: tutup dialog alasan, batalkan order, lalu reset cart. */
private fun executeVoid(
    scope: CoroutineScope,
    showVoidReasonDialogState: MutableState<Boolean>,
    voidReasonState: MutableState<String>,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    voidTargetNoTrxState: MutableState<String>,
    selectedMejaState: MutableState<MejaEntity?>,
    snackbarHostState: SnackbarHostState,
    snackbarLevelState: MutableState<ToastLevel>,
    tipeOrderState: MutableState<String>,
    listMejaState: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao,
    reason: String
) {
    // The dialog is closed and the reason field is reset before the coroutine starts. The reason
    // survives because it is passed in as a parameter.
    showVoidReasonDialogState.value = false
    voidReasonState.value = ""

    // showSnackbar suspends until the snackbar is dismissed, so the cart reset and table reload
    // below wait for it.
    scope.launch {
        // A blank no_trx means the order was never saved, so only the local draft is voided. A
        // missing userId is sent as an empty string.
        if (voidTargetNoTrxState.value.isNotBlank()) {
            RestoOrderAction.voidOrder(
                selectedMeja = selectedMejaState.value,
                noTrx = voidTargetNoTrxState.value,
                reason = reason,
                userId = sessionManager.userId ?: ""
            ).onFailure { e ->
                snackbarHostState.showSnackbar("Gagal void: ${e.message}")
            }.onSuccess {
                // The level is set before showSnackbar because the call suspends until dismissal.
                // The failure path keeps whatever level was set before.
                snackbarLevelState.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Transaksi dibatalkan — tercatat di Log Void")
            }
        } else {
            voidDraftOrderLocal(
                scope = scope,
                tipeOrderState = tipeOrderState,
                selectedMejaState = selectedMejaState,
                mejaDao = mejaDao,
                listMejaState = listMejaState,
                cartPerMeja = cartPerMeja,
                currentMejaId = currentMejaId,
                restoCartDao = restoCartDao,
                snackbarHostState = snackbarHostState
            )
        }
        // The cart is cleared after either branch, whether voidOrder succeeded or failed.
        updateCart(
            cartPerMeja = cartPerMeja,
            currentMejaId = currentMejaId,
            scope = scope,
            restoCartDao = restoCartDao,
            items = emptyList()
        )
        if (tipeOrderState.value == "DINE_IN") {
            listMejaState.value = mejaDao.selectAll()
        }
    }
}
