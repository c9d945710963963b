/*
 * Forwards each start-date string unchanged to PembelianViewModel.onStartDateChange as a function
 * value.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianStartDateChange(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onStartDateChange(value)
    }
}
