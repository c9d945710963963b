/*
 * Wraps PembelianViewModel.onDateFilterChange as a one-string function value, forwarding each
 * value unchanged.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianDateFilterChange(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onDateFilterChange(value)
    }
}
