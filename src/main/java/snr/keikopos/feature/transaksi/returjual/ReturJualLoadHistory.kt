/*
 * Suspends the caller while the view model loads the retur jual history.
 */
package snr.keikopos.feature.transaksi.returjual

private suspend fun loadReturJualHistory(viewModel: ReturJualViewModel) {
    viewModel.loadHistory()
}
