/*
 * Forwards each page size unchanged to PembelianViewModel.onPageSizeChange, with no validation
 * here.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianPageSizeChange(
    private val viewModel: PembelianViewModel
) : (Int) -> Unit {

    override fun invoke(size: Int) {
        viewModel.onPageSizeChange(size)
    }
}
