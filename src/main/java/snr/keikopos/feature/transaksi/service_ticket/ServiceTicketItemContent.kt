/*
 * Renders one row of a lazy ticket list. It picks the ticket at the given index and looks up that
 * ticket's device in the UI state. It then passes both to a card, with callbacks that call the
 * view model for that ticket.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.ServiceTicketEntity

private class ServiceTicketItemContent(
    private val items: List<ServiceTicketEntity>,
    private val state: ServiceTicketUiState,
    private val viewModel: ServiceTicketViewModel,
    private val sessionManager: SessionManager,
    private val deleteTarget: MutableState<ServiceTicketEntity?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside the bounds of items.
        val ticket = items[index]
        // Takes the first device whose id equals the ticket's deviceId, or null if none matches.
        val dev = state.devices.firstOrNull { it.id == ticket.deviceId }
        ServiceTicketCard(
            ticket,
            dev,
            { viewModel.openEdit(ticket) },
            { viewModel.openAddItem(ticket) },
            // Remembers the ticket so the delete confirmation can be shown
            { deleteTarget.value = ticket },
            { viewModel.printTicket(ticket) },
            { status -> viewModel.updateStatus(ticket, status) },
            { viewModel.createInvoice(ticket, sessionManager.getUserId()) }
        )
    }
}
