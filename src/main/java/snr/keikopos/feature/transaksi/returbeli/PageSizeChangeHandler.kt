/*
 * Forwards a page size unchanged to the view model's onPageSizeChange, usable wherever an (Int) ->
 * Unit is expected.
 */
package snr.keikopos.feature.transaksi.returbeli

/** Aksi `viewModel::onPageSizeChange`. */
internal class PageSizeChangeHandler(
    private val viewModel: ReturBeliViewModel,
) : (Int) -> Unit {
    override operator fun invoke(size: Int) = viewModel.onPageSizeChange(size)
}
