/*
 * Ends a transfer-stock save by clearing the saving flag and marking it saved.
 */
package snr.keikopos.feature.transaksi.transfer_stock

private fun TransferStockViewModel.resetSaveTransferState() {
    state = state.copy(
        isSavingTransferStock = false,
        isTransferStockSaved = true
    )
}
