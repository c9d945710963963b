package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ServiceTicketEntity

/** Tiket servis. */
class ServiceTicketRepository {
    /** Simpan tiket; ditandai belum tersinkron. */
    fun save(ticket: ServiceTicketEntity) = DatabaseHelper.database.serviceTicketDao().upsert(ticket.copy(syncStatus = 0))
}
