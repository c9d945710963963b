/*
 * Wraps the view model's saveItem call as a no-argument function value.
 */
package snr.keikopos.feature.transaksi.service_ticket

private class SaveItemAction(
    private val viewModel: ServiceTicketViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.saveItem()
    }
}
