/*
 * Adapts PembelianViewModel.applyCustomDateRange to a two-string function value, passing start
 * then end unchanged.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianApplyCustomDateRange(
    private val viewModel: PembelianViewModel
) : (String, String) -> Unit {

    override fun invoke(start: String, end: String) {
        viewModel.applyCustomDateRange(start, end)
    }
}
