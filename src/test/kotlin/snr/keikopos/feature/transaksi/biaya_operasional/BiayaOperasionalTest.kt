/*
 * Saves an operating expense with simpanBiaya, checks its journal through BukuUji, then deletes it
 * with hapusBiaya.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji

/** Biaya operasional: akun biaya (D) lawan Kas (K) bagian tunai dan akun bank (K) bagian non tunai. */
class BiayaOperasionalTest {
    private val db = BukuUji.buka()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun biayaMemostingJurnalKasDanBank() {
        // A 100,000 total with 60,000 cash leaves 40,000 for bank account 1112.
        val b = simpanBiaya(BiayaOperasionalEntity(tanggal = "2026-03-02 09:00:00", kodeBiaya = "6200", namaBiaya = "Listrik",
            jumlah = 100000.0, tunai = 60000.0, bank = "1112"))
        // The map is account to (debit, credit): expense debited 100,000, cash credited 60,000,
        // bank credited 40,000.
        assertEquals(mapOf("6200" to (100000.0 to 0.0), BukuUji.akun("KAS") to (0.0 to 60000.0), "1112" to (0.0 to 40000.0)),
            BukuUji.jurnal(db, "BiayaOperasional", b.noTrx))
        // 5,000 with no cash and no bank given is rejected with IllegalStateException.
        assertFailsWith<IllegalStateException> { simpanBiaya(BiayaOperasionalEntity(kodeBiaya = "6200", jumlah = 5000.0, tunai = 0.0)) }

        hapusBiaya(b)
        // Deleting removes the journal lines and the expense row.
        assertEquals(emptyMap(), BukuUji.jurnal(db, "BiayaOperasional", b.noTrx))
        assertEquals(emptyList(), db.biayaOperasionalDao().selectPeriode("2026-03-02", "2026-03-03"))
    }
}
