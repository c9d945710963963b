package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.runBlocking

fun PembelianViewModel.onQtyChange(value: Double) {
    state = state.copy(qty = value)
}

fun PembelianViewModel.onHPPChange(value: Double) {
    state = state.copy(hpp = value)
}

fun PembelianViewModel.openBatchDialog(index: Int) {
    // An invalid index or an item without a product code leaves the dialog closed.
    val item = state.cartItems.getOrNull(index) ?: return
    val kodeBarang = item.kodeBarang ?: return
    // Batch lookup failures just leave the dialog without suggestions
    val batches = try {
        // runBlocking suspends the calling thread until the batch lookup returns, so the dialog
        // opens only after suggestions are loaded.
        runBlocking { sumberStok.batchBarang(kodeBarang) }
    } catch (e: Exception) {
        emptyList()
    }
    state = state.copy(
        showBatchDialog = true,
        batchDialogIndex = index,
        batchDialogNoBatch = item.noBatch ?: "",
        batchDialogTglExpired = item.tglExpired ?: "",
        batchDialogBatches = batches
    )
}

fun PembelianViewModel.closeBatchDialog() {
    state = state.copy(showBatchDialog = false)
}

fun PembelianViewModel.onBatchDialogSelect(noBatch: String, tglExpired: String) {
    val idx = state.batchDialogIndex
    // The stored index can be stale if the cart changed while the dialog was open; an out-of-range
    // index drops the selection without closing the dialog.
    if (idx !in state.cartItems.indices) return
    val item = state.cartItems[idx]
    state = state.copy(
        cartItems = state.cartItems.toMutableList().apply {
            // Blank input clears the stored value
            this[idx] = item.copy(
                noBatch = noBatch.ifBlank { null },
                tglExpired = tglExpired.ifBlank { null }
            )
        },
        showBatchDialog = false
    )
}

fun PembelianViewModel.onDisc1Change(value: Double) {
    state = state.copy(disc1 = value)
}

fun PembelianViewModel.onDisc2Change(value: Double) {
    state = state.copy(disc2 = value)
}

fun PembelianViewModel.onDiscAkhirChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(discAkhir = value))
}

fun PembelianViewModel.bukaKartuInfoPembelian() {
    // Both cards are expanded together; if both are already open, state is left untouched.
    if (!state.isSupplierInfoExpanded || !state.isExtraInfoExpanded) {
        state = state.copy(isSupplierInfoExpanded = true, isExtraInfoExpanded = true)
    }
}

fun PembelianViewModel.onTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(tunai = value))
}
