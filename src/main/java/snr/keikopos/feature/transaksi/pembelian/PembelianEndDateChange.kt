/*
 * Forwards each end-date string unchanged to PembelianViewModel.onEndDateChange as a function
 * value.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianEndDateChange(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onEndDateChange(value)
    }
}
