/*
 * Forwards a page number unchanged to the view model's onPageChange, as a function value.
 */
package snr.keikopos.feature.transaksi.returbeli

/** Aksi `viewModel::onPageChange`. */
internal class PageChangeHandler(
    private val viewModel: ReturBeliViewModel,
) : (Int) -> Unit {
    override operator fun invoke(page: Int) = viewModel.onPageChange(page)
}
