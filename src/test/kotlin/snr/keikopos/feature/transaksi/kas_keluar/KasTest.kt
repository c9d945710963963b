/*
 * Posts one cash-in and one cash-out through simpanKas and checks each journal under source "Kas".
 * It then checks that the period query filters by type, and that hapusKas removes both the kas row
 * and its journal.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.db.entities.KasEntity

/** Kas masuk/keluar memposting jurnal seimbang Kas lawan akun pilihan; hapus kas menghapus jurnalnya. */
class KasTest {
    private val db = BukuUji.buka()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun kasMemostingJurnalSeimbangDanHapusMenghapusnya() {
        val kas = BukuUji.akun("KAS")
        val masuk = simpanKas(KasEntity(tanggal = "2026-03-02 10:00:00", tipe = "MASUK", kodeAkun = "4900", jumlah = 75000.0))
        // For a cash-in of 75,000, Kas is debited 75,000 and the chosen account 4900 is credited
        // 75,000, each shown as a (debet, kredit) pair.
        assertEquals(mapOf(kas to (75000.0 to 0.0), "4900" to (0.0 to 75000.0)), BukuUji.jurnal(db, "Kas", masuk.noTrx))
        val keluar = simpanKas(KasEntity(tanggal = "2026-03-02 11:00:00", tipe = "KELUAR", kodeAkun = "6100", jumlah = 20000.0))
        // A cash-out mirrors it: the chosen account 6100 is debited and Kas is credited 20,000.
        assertEquals(mapOf("6100" to (20000.0 to 0.0), kas to (0.0 to 20000.0)), BukuUji.jurnal(db, "Kas", keluar.noTrx))
        // Both entries fall in the same day range, yet type MASUK returns only the cash-in.
        assertEquals(listOf(masuk.noTrx), db.kasDao().selectPeriode("MASUK", "2026-03-02", "2026-03-03").map { it.noTrx })

        hapusKas(keluar)
        assertTrue(BukuUji.jurnal(db, "Kas", keluar.noTrx).isEmpty())
        assertTrue(db.kasDao().selectPeriode("KELUAR", "2026-03-02", "2026-03-03").isEmpty())
    }
}
