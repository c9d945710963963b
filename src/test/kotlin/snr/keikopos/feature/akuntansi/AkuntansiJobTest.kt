/*
 * Tests that a posted general journal is locked, and that Proses Jurnal creates the daily journals
 * and makes the cross-check agree. Each test runs on a fresh shop database set up by
 * TokoAkuntansiUji, with seeded accounts and admin as the session user. The fixture is closed
 * after each test.
 */
package snr.keikopos.feature.akuntansi

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.akuntansi.jurnal.BarisJurnalUmum
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumViewModel
import snr.keikopos.feature.akuntansi.jurnal.prosesJurnal
import snr.keikopos.shared.repository.JurnalChecker

/** Jurnal Umum yang sudah diposting terkunci, dan Proses Jurnal dengan Cross-Check-nya. */
class AkuntansiJobTest {
    private val toko = TokoAkuntansiUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun jurnalDipostingTakBisaDiubahAtauDihapus() {
        val vm = JurnalUmumViewModel("admin")
        // Two rows, a debit of 500 and a credit of 500, make a balanced entry so simpan can store
        // it.
        vm.ubahBaris(0, BarisJurnalUmum("1111011001", debet = 500.0))
        vm.ubahBaris(1, BarisJurnalUmum("3111021001", kredit = 500.0))
        vm.simpan()
        vm.post(vm.riwayat.single())
        val diposting = vm.riwayat.single()
        // Once posted, both edit and hapus are expected to throw IllegalStateException, and the
        // history still holds the entry.
        assertFailsWith<IllegalStateException> { vm.edit(diposting) }
        assertFailsWith<IllegalStateException> { vm.hapus(diposting) }
        assertEquals(1, vm.riwayat.size)
    }

    @Test
    fun prosesJurnalMembuatPiutangDanHutangCocok() = runBlocking {
        val jual = toko.db.jualDao()
        // A sale of 300 with 100 unpaid, and a purchase of 500 with 200 unpaid; before processing,
        // no cross-check line is expected to match.
        jual.upsertHead(JualHeadEntity(noTrx = "N1", tanggal = "2024-03-05 10:00:00", total = 300.0, sisa = 100.0, lunas = 0))
        jual.insertDetail(JualDetailEntity(noTrx = "N1", kodeBarang = "B1", hpp = 50.0, qty = 2.0))
        toko.db.beliDao().upsertHead(BeliHeadEntity(noTrx = "F1", tanggal = "2024-03-05 09:00:00", total = 500.0, totalNet = 500.0, sisa = 200.0))
        assertTrue(crossCheck().none { it.cocok })

        val hasil = prosesJurnal("2024-03-05", "2024-03-05", "admin", pkpAktif = false)
        // Two journals are expected for the day. The skipped list is the failure message, so a
        // mismatch shows why.
        assertEquals(2, hasil.jurnal, hasil.dilewati.toString())
        assertEquals(emptyList(), JurnalChecker.periksa(toko.db))
        // After processing, receivables at 100 and payables at 200 are expected to be equal in the
        // books and in the journal.
        assertEquals(listOf(100.0 to 100.0, 200.0 to 200.0), crossCheck().map { it.buku to it.jurnal })
        // Diproses ulang: jurnal harian yang sama diganti.
        prosesJurnal("2024-03-05", "2024-03-05", "admin", pkpAktif = false)
        // Running the same day again is expected to replace its journals, so the count of active
        // journals stays at 2.
        assertEquals(2, toko.db.jurnalHeadDao().selectAktif().size)
    }
}
