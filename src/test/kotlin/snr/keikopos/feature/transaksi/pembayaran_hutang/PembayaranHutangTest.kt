/*
 * Runs HutangRepository against one supplier invoice of 100,000: a partial payment, a rejected
 * overpayment, a payment that settles the rest, and the first payment cancelled twice. After each
 * step it checks the invoice's sisa and lunas, the supplier saldo, the unpaid-invoice list and the
 * journal under source "PembayaranHutang".
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.PembayaranHutangEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji
import snr.keikopos.shared.repository.HutangRepository

/** Pembayaran hutang mengurangi sisa faktur dan saldo supplier, posting Hutang (D) / Kas (K); batal mengembalikannya. */
class PembayaranHutangTest {
    private val db = BukuUji.buka()
    private val repo = HutangRepository()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun bayarMengurangiHutangDanBatalMengembalikan() {
        db.upsert(SupplierEntity(kode = "S1", nama = "Toko Grosir", saldo = 100000.0))
        db.upsert(BeliHeadEntity(noTrx = "PB-1", supplier = "S1", total = 100000.0, sisa = 100000.0, lunas = 0))
        val p = PembayaranHutangEntity(noTrx = "PH-1", tanggal = "2026-03-02 10:00:00", supplier = "S1", noFaktur = "PB-1", bayar = 40000.0)
        repo.bayar(p)
        // 100,000 − 40,000 leaves 60,000 on both the invoice and the supplier saldo.
        assertEquals(60000.0, db.beliDao().selectHeadByNoTrx("PB-1")!!.sisa)
        assertEquals(60000.0, db.supplierDao().selectByKode("S1")!!.saldo)
        assertEquals(mapOf(BukuUji.akun("HUTANG") to (40000.0 to 0.0), BukuUji.akun("KAS") to (0.0 to 40000.0)),
            BukuUji.jurnal(db, "PembayaranHutang", "PH-1"))
        assertEquals(listOf("PB-1"), repo.getUnpaidInvoices("S1").map { it.noTrx })
        // 60,001 is above the remaining 60,000, so bayar throws IllegalStateException. The
        // following payment of exactly 60,000 still succeeds, so the rejected one changed nothing.
        assertFailsWith<IllegalStateException> { repo.bayar(p.copy(noTrx = "PH-2", bayar = 60001.0)) }

        repo.bayar(p.copy(noTrx = "PH-3", bayar = 60000.0))
        // Paying exactly the remainder sets lunas to 1, and the invoice drops out of the unpaid
        // list.
        assertEquals(1, db.beliDao().selectHeadByNoTrx("PB-1")!!.lunas)
        assertEquals(emptyList(), repo.getUnpaidInvoices("S1"))

        repo.hapus(p)
        // Cancelling PH-1 gives back its 40,000: sisa and saldo go from 0 to 40,000, and its
        // journal lines are removed.
        assertEquals(40000.0, db.beliDao().selectHeadByNoTrx("PB-1")!!.sisa)
        assertEquals(40000.0, db.supplierDao().selectByKode("S1")!!.saldo)
        assertEquals(emptyMap(), BukuUji.jurnal(db, "PembayaranHutang", "PH-1"))
        repo.hapus(p)   // batal kedua dari daftar lama tidak mengembalikan lagi
        // The repeated cancel of the same payment leaves both values at 40,000.
        assertEquals(40000.0 to 40000.0, db.beliDao().selectHeadByNoTrx("PB-1")!!.sisa to db.supplierDao().selectByKode("S1")!!.saldo)
    }
}
