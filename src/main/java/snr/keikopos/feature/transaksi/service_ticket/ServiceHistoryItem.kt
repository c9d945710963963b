/*
 * Adds one lazy-list row per service ticket, joining it with its device, expansion flag and
 * service items from the UI state. The card's two buttons go to view-model actions chosen by
 * ticket status.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import snr.keikopos.db.entities.ServiceTicketEntity

// ---------- Riwayat Service ----------
fun LazyListScope.ServiceHistoryItem(
    items: List<ServiceTicketEntity>,
    state: ServiceHistoryUiState,
    viewModel: ServiceHistoryViewModel
) {
    items(items) { t ->
        val dev = state.devices.firstOrNull { it.id == t.deviceId }
        val expanded = state.expanded.contains(t.noTicket)
        val sis = state.itemsByTicket[t.noTicket].orEmpty()
        val mekaniks = state.mekanikList

        // stabilkan callback supaya tidak re-create setiap frame
        val onFirst = remember(viewModel, t) {
            { if (t.status == "pending") viewModel.ambilOleh(t) else viewModel.toggleExpand(t.noTicket) }
        }
        // A dalam_proses ticket is set to selesai in one tap; any other status just toggles the
        // row, like onFirst does for non-pending tickets.
        val onSecond = remember(viewModel, t) {
            { if (t.status == "dalam_proses") viewModel.quickUpdate(t, "selesai") else viewModel.toggleExpand(t.noTicket) }
        }

        ServiceHistoryCard(
            ticket = t,
            device = dev,
            mekaniks = mekaniks,
            expanded = expanded,
            sis = sis,
            onFirstAction = onFirst,
            onSecondAction = onSecond
        )
    }
}
