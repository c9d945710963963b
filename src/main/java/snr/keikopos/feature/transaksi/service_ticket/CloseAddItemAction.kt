/*
 * Wraps the view model's closeAddItem call as a no-argument function value.
 */
package snr.keikopos.feature.transaksi.service_ticket

private class CloseAddItemAction(
    private val viewModel: ServiceTicketViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAddItem()
    }
}
