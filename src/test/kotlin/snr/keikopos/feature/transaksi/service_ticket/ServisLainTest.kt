/*
 * The reminder and queue tests call plain functions on lists built by the tiket helper, with a
 * fixed date, so no clock is read. Only the diagnostic test touches a database, through its own
 * TokoServisUji closed in finally.
 */
package snr.keikopos.feature.transaksi.service_ticket

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.db.entities.ServiceTicketEntity

/** Reminder servis berkala, antrian dashboard dan diagnostik. */
class ServisLainTest {
    /**
     * The defaults give a ticket entered on 2025-01-01 that is not deleted; tglSelesai may be
     * null.
     */
    private fun tiket(no: String, dev: String, status: String, selesai: String?, masuk: String = "2025-01-01 08:00:00", hapus: Int = 0) =
        ServiceTicketEntity(noTicket = no, deviceId = dev, status = status, tglSelesai = selesai, tglMasuk = masuk, isDeleted = hapus)

    @Test
    fun reminderJatuhTempo() {
        val daftar = listOf(
            tiket("T1", "D1", "SELESAI", "2024-06-01 10:00:00"),
            tiket("T2", "D1", "DIAMBIL", "2025-01-01 10:00:00"),   // terakhir D1: jatuh 2025-04-01
            tiket("T3", "D2", "DIAMBIL", null, "2025-03-20 10:00:00"), // jatuh 2025-06-18: belum
            tiket("T4", "D3", "DIKERJAKAN", null),
            tiket("T5", "D4", "SELESAI", "2024-01-01", hapus = 1),
            tiket("T6", "D5", "SELESAI", "2025-01-10"),            // jatuh 2025-04-10
        )
        // With 90 days and today 2025-04-05, D1's latest ticket T2 falls due 2025-04-01 (−4 days)
        // and T6 on 2025-04-10 (5 days). T3 counts from its entry date to 2025-06-18 and is left
        // out. T4 is still DIKERJAKAN and T5 is deleted.
        val r = daftarReminder(daftar, emptyList(), 90, LocalDate.parse("2025-04-05"))
        assertEquals(listOf("T2" to -4L, "T6" to 5L), r.map { it.terakhir.noTicket to it.sisaHari })
        assertEquals(LocalDate.parse("2025-04-01"), r.first().jatuhTempo)
    }

    @Test
    fun antrianPerStatusUrutDanTanpaTerhapus() {
        val a = antrianPerStatus(listOf(tiket("A", "D", "SELESAI", null), tiket("B", "D", "DITERIMA", null),
            tiket("C", "D", "DITERIMA", null, hapus = 1), tiket("E", "D", "MENUNGGU PART", null)))
        // Keys follow STATUS_TIKET, with the unlisted MENUNGGU PART added last; deleted ticket C
        // is not counted, so DITERIMA holds only B.
        assertEquals(STATUS_TIKET + "MENUNGGU PART", a.keys.toList())
        assertEquals(listOf(1, 0, 1, 0, 0, 1), a.values.map { it.size })
    }

    @Test
    fun diagnostikTercatatDiTiket() {
        val toko = TokoServisUji()
        try {
            toko.db.serviceTicketDao().upsert(ServiceTicketEntity(noTicket = "TK-0001", catatan = "Mati total"))
            assertTrue(simpanDiagnostik("TK-0001", setOf("Layar"), "cek IC power"))
            val t = toko.db.serviceTicketDao().selectByNoTicket("TK-0001")!!
            assertEquals("DIKERJAKAN", t.status)
            // "Layar" was in the set and is OK, Menyala / power was not and is RUSAK, and the
            // diagnostic line starts on a new line after the existing note.
            assertTrue(t.catatan!!.startsWith("Mati total\nDiagnostik: Menyala / power RUSAK, Layar OK"))
            assertTrue(t.catatan!!.endsWith("; cek IC power"))
        } finally { toko.tutup() }
    }
}
