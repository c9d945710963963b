/*
 * Delegates straight to loadHistory with the given view model and returns nothing.
 */
package snr.keikopos.feature.transaksi.pembelian

internal fun pembelianLoadHistoryEffect(
    viewModel: PembelianViewModel
) {
    loadHistory(viewModel)
}
