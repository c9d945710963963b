/*
 * Forwards each Boolean toggle unchanged to PembelianViewModel.onTampilkanYangDihapusChange, so it
 * can be passed as a callback.
 */
package snr.keikopos.feature.transaksi.pembelian

internal class PembelianTampilkanYangDihapusChange(
    private val viewModel: PembelianViewModel
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        viewModel.onTampilkanYangDihapusChange(value)
    }
}
