/*
 * Forwards the Boolean unchanged to the view model's onTampilkanYangDihapusChange, usable wherever
 * a (Boolean) -> Unit is expected.
 */
package snr.keikopos.feature.transaksi.returbeli

/** Aksi `viewModel::onTampilkanYangDihapusChange`. */
internal class TampilkanYangDihapusChangeHandler(
    private val viewModel: ReturBeliViewModel,
) : (Boolean) -> Unit {
    override operator fun invoke(tampilkan: Boolean) =
        viewModel.onTampilkanYangDihapusChange(tampilkan)
}
