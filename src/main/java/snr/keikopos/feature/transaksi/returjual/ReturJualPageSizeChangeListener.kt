/*
 * Forwards each newly chosen page size to the view model's page-size handler.
 */
package snr.keikopos.feature.transaksi.returjual

private class ReturJualPageSizeChangeListener(private val viewModel: ReturJualViewModel) : (Int) -> Unit {
    override fun invoke(pageSize: Int) = viewModel.onPageSizeChange(pageSize)
}
