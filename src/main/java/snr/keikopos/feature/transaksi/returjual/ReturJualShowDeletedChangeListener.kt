/*
 * Passes the show-deleted toggle's new state straight to onTampilkanYangDihapusChange on the view
 * model.
 */
package snr.keikopos.feature.transaksi.returjual

private class ReturJualShowDeletedChangeListener(private val viewModel: ReturJualViewModel) : (Boolean) -> Unit {
    override fun invoke(showDeleted: Boolean) = viewModel.onTampilkanYangDihapusChange(showDeleted)
}
