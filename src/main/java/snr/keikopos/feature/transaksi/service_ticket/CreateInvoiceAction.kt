/*
 * Wraps invoice creation for one fixed ticket as a no-argument function value.
 */
package snr.keikopos.feature.transaksi.service_ticket

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.ServiceTicketEntity

private class CreateInvoiceAction(
    private val viewModel: ServiceTicketViewModel,
    private val ticket: ServiceTicketEntity,
    private val sessionManager: SessionManager
) : () -> Unit {
    override fun invoke() {
        // The user id is read from the session on each call, not at construction.
        viewModel.createInvoice(ticket, sessionManager.getUserId())
    }
}
