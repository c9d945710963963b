/*
 * Runs PiutangRepository against one customer note of 50,000. It makes a 30,000 payment into bank
 * account 1112, tries a rejected overpayment, then cancels the payment twice, checking the note's
 * sisa, the customer saldo and the journal under source "PembayaranPiutang".
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.PembayaranPiutangEntity
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji
import snr.keikopos.shared.repository.PiutangRepository

/** Penerimaan piutang mengurangi sisa nota dan saldo customer, posting Bank/Kas (D) / Piutang (K). */
class PenerimaanPiutangTest {
    private val db = BukuUji.buka()
    private val repo = PiutangRepository()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun terimaMengurangiPiutang() {
        db.upsert(CustomerEntity(kode = "C1", nama = "Ani", saldo = 50000.0))
        db.upsert(JualHeadEntity(noTrx = "FJ-1", customer = "C1", total = 50000.0, sisa = 50000.0, lunas = 0))
        val p = PembayaranPiutangEntity(noTrx = "PP-1", tanggal = "2026-03-02 10:00:00", customer = "C1", noNota = "FJ-1",
            bayar = 30000.0, bank = "1112")
        repo.bayar(p)
        // 50,000 − 30,000 leaves 20,000 on both the note and the customer saldo.
        assertEquals(20000.0, db.jualDao().selectHeadByNoTrx("FJ-1")!!.sisa)
        assertEquals(20000.0, db.customerDao().selectByKode("C1")!!.saldo)
        // The bank account given on the payment is debited, and the account resolved for "PIUTANG"
        // is credited.
        assertEquals(mapOf("1112" to (30000.0 to 0.0), BukuUji.akun("PIUTANG") to (0.0 to 30000.0)),
            BukuUji.jurnal(db, "PembayaranPiutang", "PP-1"))
        assertFailsWith<IllegalStateException> {
            // 20,001 is above the remaining 20,000, so bayar throws IllegalStateException.
            repo.bayar(PembayaranPiutangEntity(noTrx = "PP-2", tanggal = "2026-03-02", customer = "C1", noNota = "FJ-1", bayar = 20001.0))
        }
        // Batal mengembalikan sisa nota dan saldo sekali saja, juga bila dibatalkan lagi dari daftar lama.
        repo.hapus(p); repo.hapus(p)
        // Both values are back at 50,000 after two cancels, which also shows the rejected payment
        // left nothing behind.
        assertEquals(50000.0 to 50000.0, db.jualDao().selectHeadByNoTrx("FJ-1")!!.sisa to db.customerDao().selectByKode("C1")!!.saldo)
    }
}
