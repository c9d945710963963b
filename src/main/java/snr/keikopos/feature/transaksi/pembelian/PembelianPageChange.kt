/*
 * Forwards each page number unchanged to PembelianViewModel.onPageChange, with no range check
 * here.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianPageChange(
    private val viewModel: PembelianViewModel
) : (Int) -> Unit {

    override fun invoke(page: Int) {
        viewModel.onPageChange(page)
    }
}
