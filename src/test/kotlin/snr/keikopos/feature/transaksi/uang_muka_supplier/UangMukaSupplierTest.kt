/*
 * Uses the BukuUji ledger fixture from the cash-out tests, opened for each instance and closed
 * after each test. BukuUji.jurnal returns one pair of amounts per account for the journal of a
 * given source type and id.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji

/** Uang muka supplier: sisa = nominal, jurnal Uang Muka Supplier (D) / Kas (K); yang sudah dipakai tidak bisa dihapus. */
class UangMukaSupplierTest {
    private val db = BukuUji.buka()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun uangMukaMemostingJurnalDanTerkunciSetelahDipakai() {
        val u = simpanUangMuka(UangMukaSupplierEntity(supplier = "S1", tanggal = "2026-03-02 10:00:00", nominal = 250000.0), "kasir")
        assertEquals(250000.0, db.uangMukaSupplierDao().selectById(u.id)!!.sisa)
        // Each pair is debit then credit: 250000 debit on the supplier-advance account and 250000
        // credit on cash.
        assertEquals(mapOf(BukuUji.akun("UANG_MUKA_SUPPLIER") to (250000.0 to 0.0), BukuUji.akun("KAS") to (0.0 to 250000.0)),
            BukuUji.jurnal(db, "UangMukaSupplier", u.id))

        // Records a use of the advance directly through the DAO.
        db.uangMukaSupplierDao().updatePenggunaan(u.id, 100000.0, 150000.0, "PB-1", 1, false)
        // The entity is read again so it carries that use, and hapusUangMuka refuses with
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { hapusUangMuka(db.uangMukaSupplierDao().selectById(u.id)!!) }
        val u2 = simpanUangMuka(UangMukaSupplierEntity(supplier = "S1", tanggal = "2026-03-02 11:00:00", nominal = 5000.0), "kasir")
        hapusUangMuka(u2)
        // An unused advance can be deleted, and its journal entries are removed with it.
        assertEquals(emptyMap(), BukuUji.jurnal(db, "UangMukaSupplier", u2.id))
    }
}
