/*
 * Forwards each page selected in the pager to the view model.
 */
package snr.keikopos.feature.transaksi.returjual

private class ReturJualPageChangeListener(private val viewModel: ReturJualViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) = viewModel.onPageChange(page)
}
