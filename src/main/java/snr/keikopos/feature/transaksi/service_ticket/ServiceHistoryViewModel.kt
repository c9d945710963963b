/*
 * Holds the history screen's state and its database actions. state is Compose snapshot state that
 * is replaced whole on each change, so the composables reading it recompose. Each action launches
 * on the class's own scope, writes to the DB, then calls load() to reread tickets, items, devices
 * and mechanics. The search is applied at read time by tampil(), not stored as a filtered list.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.feature.service.ServiceTicketRepository

/** Riwayat servis: semua tiket (termasuk yang dihapus) dengan item per nomor tiket. */
data class ServiceHistoryUiState(
    val tickets: List<ServiceTicketEntity> = emptyList(),
    val devices: List<DeviceCustomerEntity> = emptyList(),
    val mekanikList: List<MekanikEntity> = emptyList(),
    val itemsByTicket: Map<String, List<TicketItemEntity>> = emptyMap(),
    val expanded: Set<String> = emptySet(),
    val searchQuery: String = "",
    val message: String? = null,
)

class ServiceHistoryViewModel {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var state by mutableStateOf(ServiceHistoryUiState())
        private set
    private val db get() = DatabaseHelper.database

    fun load() {
        scope.launch {
            try {
                val tickets = db.serviceTicketDao().selectRiwayat()
                // One item query per ticket, keeping only items with isDeleted == 0. The result is
                // keyed by noTicket, so a repeated number keeps the last ticket's items.
                val items = tickets.associate { t -> t.noTicket to db.ticketItemDao().selectByTicket(t.noTicket).filter { it.isDeleted == 0 } }
                // load does not clear message, so the last message stays after a reload.
                state = state.copy(tickets = tickets, itemsByTicket = items,
                    devices = db.deviceCustomerDao().selectAll(), mekanikList = db.mekanikDao().selectAll())
            } catch (e: Exception) { state = state.copy(message = "Gagal memuat: ${e.message}") }
        }
    }

    fun onSearch(q: String) { state = state.copy(searchQuery = q) }

    /** Tiket yang cocok dengan pencarian (nomor, teknisi, invoice, merek/model/serial device). */
    fun tampil(): List<ServiceTicketEntity> {
        val q = state.searchQuery
        // A blank query returns every loaded ticket unfiltered.
        if (q.isBlank()) return state.tickets
        return state.tickets.filter { t ->
            val d = state.devices.firstOrNull { it.id == t.deviceId }
            // Matches as a case-insensitive substring against any field, with null fields treated
            // as empty. Example: q "ab" matches noTicket "TAB-1".
            listOf(t.noTicket, t.teknisi, t.noTrx, d?.merek, d?.model, d?.serialNumber).any { it.orEmpty().contains(q, true) }
        }
    }

    fun toggleExpand(noTicket: String) {
        // Flips membership of one number, so several tickets can be expanded at once.
        state = state.copy(expanded = if (noTicket in state.expanded) state.expanded - noTicket else state.expanded + noTicket)
    }

    /** Ubah status [t] lalu muat ulang. */
    fun quickUpdate(t: ServiceTicketEntity, status: String) {
        scope.launch {
            val ok = ServiceTicketRepository.updateTicketStatus(t.noTicket, status)
            // The message is set before load() runs, and load() is launched as a separate
            // coroutine that keeps it.
            state = state.copy(message = if (ok) "${t.noTicket}: $status" else "Gagal update status")
            load()
        }
    }

    /** Tiket diambil user yang masuk sebagai teknisi dan mulai dikerjakan. */
    fun ambilOleh(t: ServiceTicketEntity) {
        scope.launch {
            // teknisi takes the session's getUserId value and keeps the old one when that is null.
            val nama = SessionManager.getInstance().getUserId()
            // Status is set to DIKERJAKAN whatever it was before.
            db.serviceTicketDao().upsert(t.copy(teknisi = nama ?: t.teknisi, status = "DIKERJAKAN", updatedAt = System.currentTimeMillis(), syncStatus = 0))
            load()
        }
    }

    /** Pulihkan tiket terhapus beserta itemnya. */
    fun restore(t: ServiceTicketEntity) {
        scope.launch {
            val now = System.currentTimeMillis()
            // The ticket and its items receive the same timestamp now, and the ticket is written
            // before its items.
            db.serviceTicketDao().upsert(t.copy(isDeleted = 0, updatedAt = now, syncStatus = 0))
            db.ticketItemDao().restoreByNoTicket(t.noTicket, now)
            state = state.copy(message = "Tiket ${t.noTicket} dipulihkan")
            load()
        }
    }
}
