/*
 * Forwards each search string unchanged to PembelianViewModel.onSearchTermChange, with no trimming
 * or debouncing here.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianSearchTermChange(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onSearchTermChange(value)
    }
}
