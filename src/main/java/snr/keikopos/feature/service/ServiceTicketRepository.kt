/*
 * Changes one service ticket's status by reading it, editing a copy and writing that copy back
 * with upsert, and reports success as a Boolean.
 */
package snr.keikopos.feature.service

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.util.DateTimeUtils

/** Perubahan status tiket servis. */
object ServiceTicketRepository {
    /**
     * Ubah status tiket [noTicket]; saat menjadi SELESAI tanggal selesai diisi bila masih kosong.
     * false bila tiket tidak ada atau gagal disimpan.
     */
    fun updateTicketStatus(noTicket: String, status: String): Boolean = try {
        val dao = DatabaseHelper.database.serviceTicketDao()
        val t = dao.selectByNoTicket(noTicket)
        if (t == null) false else {
            // The finish time is set only the first time SELESAI arrives; any other status keeps
            // the stored tglSelesai unchanged.
            val selesai = if (status == "SELESAI" && t.tglSelesai.isNullOrBlank()) DateTimeUtils.getCurrentDateTimeString() else t.tglSelesai
            // syncStatus goes back to 0 on every change.
            dao.upsert(t.copy(status = status, tglSelesai = selesai, updatedAt = System.currentTimeMillis(), syncStatus = 0))
            true
        }
    } catch (e: Exception) {
        // Any exception is printed and turned into false.
        println("[ServiceTicketRepository] updateTicketStatus: ${e.message}"); false
    }
}
