/*
 * Checks journal rules in JurnalRepository on a freshly seeded database: journals must balance,
 * posting goes through connected-account names, closed periods are locked, and a year-end closing
 * journal moves profit and loss to retained earnings. The db field sets user.dir, reloads
 * settings, opens the database and seeds the chart of accounts and connected accounts before repo
 * is built. JurnalChecker and LaporanAkuntansiRepository then read the same data.
 */
package snr.keikopos.shared.repository

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.db.seeder.ConnectedAccountSeeder

/** Aturan jurnal: seimbang, posting lewat Connected Account, periode tertutup terkunci, jurnal penutup tahunan. */
class JurnalRepositoryTest {
    private val folder = Files.createTempDirectory("jurnal").toFile()
    private val userDirLama = System.getProperty("user.dir")
    /**
     * Field initialisers run in order, so the database is seeded before repo is created.
     */
    private val db = run {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        DatabaseHelper.openFor("uji@toko").also { CoASeeder.seed(it, null); ConnectedAccountSeeder.seed(it) }
    }
    private val repo = JurnalRepository()

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    /**
     * Saves a manual journal from account, debit and credit triples. Each row's urutan is its
     * index in the list.
     */
    private fun manual(no: String, tanggal: String, vararg baris: Triple<String, Double, Double>) = repo.simpanManual(
        JurnalHeadEntity(jurnalNo = no, tanggal = tanggal),
        baris.mapIndexed { i, (k, d, c) -> JurnalDetailEntity(jurnalNo = no, urutan = i, kodeAkun = k, debet = d, kredit = c) },
    )

    private fun kodeBaris(no: String) = repo.getDetails(no).map { Triple(it.kodeAkun, it.debet, it.kredit) }

    @Test
    fun jurnalHarusSeimbangDanMemakaiConnectedAccount() {
        // A debit of 100 against a credit of 90 is refused with IllegalStateException, and J1 is
        // not saved.
        assertFailsWith<IllegalStateException> { manual("J1", "2024-03-05", Triple("1111011001", 100.0, 0.0), Triple("4411011001", 0.0, 90.0)) }
        assertFailsWith<IllegalStateException> {
            // A posting that has only a debit line is refused as well.
            repo.posting("J2", "2024-03-05", "X", "Uji", "1", "", "u", listOf(BarisJurnal("KAS", null, 50.0, 0.0)))
        }
        assertNull(db.jurnalHeadDao().selectByJurnalNo("J1"))

        // Posting takes connected-account names such as KAS and PENJUALAN. They are turned into
        // the account codes mapped by the seeder.
        repo.posting("J2", "2024-03-05", "X", "Uji", "1", "", "u",
            listOf(BarisJurnal("KAS", null, 50.0, 0.0), BarisJurnal("PENJUALAN", null, 0.0, 50.0)))
        assertEquals(listOf(Triple("1111011001", 50.0, 0.0), Triple("4411011001", 0.0, 50.0)), kodeBaris("J2"))

        // After KAS is remapped, posting J2 again uses the new code and replaces the old rows
        // rather than adding to them. The total is 70.
        db.connectedAccountDao().upsert(ConnectedAccountEntity("KAS", "1111011002"))
        repo.posting("J2", "2024-03-05", "X", "Uji", "1", "", "u",
            listOf(BarisJurnal("KAS", null, 70.0, 0.0), BarisJurnal("PENJUALAN", null, 0.0, 70.0)))
        assertEquals(listOf(Triple("1111011002", 70.0, 0.0), Triple("4411011001", 0.0, 70.0)), kodeBaris("J2"))
        assertEquals(70.0, db.jurnalHeadDao().selectByJurnalNo("J2")!!.total)
    }

    @Test
    fun periodeTertutupTerkunci() {
        manual("J1", "2024-03-05 10:00:00", Triple("1111011001", 100.0, 0.0), Triple("4411011001", 0.0, 100.0))
        repo.tutupPeriode(3, 2024, "u")
        // Closing March and then April makes April the last closed period.
        repo.tutupPeriode(4, 2024, "u")
        assertEquals(4 to 2024, repo.periodeTutupTerakhir())
        // A new entry dated in a closed month and deleting an entry from one are both refused. May
        // is still open.
        assertFailsWith<IllegalStateException> { manual("J2", "2024-03-20", Triple("1111011001", 1.0, 0.0), Triple("4411011001", 0.0, 1.0)) }
        assertFailsWith<IllegalStateException> { repo.hapus("J1") }
        manual("J3", "2024-05-01", Triple("1111011001", 1.0, 0.0), Triple("4411011001", 0.0, 1.0))

        // Periods reopen newest first: March cannot open while April is closed.
        assertFailsWith<IllegalStateException> { repo.bukaPeriode(3, 2024) }
        repo.bukaPeriode(4, 2024)
        repo.bukaPeriode(3, 2024)
        repo.hapus("J1")
        assertEquals(listOf("J3"), db.jurnalHeadDao().selectAktif().map { it.jurnalNo })

        // Jurnal tidak seimbang di periode itu menahan tutup buku.
        db.jurnalHeadDao().simpan(JurnalHeadEntity(jurnalNo = "RUSAK", tanggal = "2024-06-02"),
            listOf(JurnalDetailEntity(jurnalNo = "RUSAK", kodeAkun = "1111011001", debet = 5.0)))
        assertEquals(listOf("RUSAK" to "NOT_BALANCE"), JurnalChecker.periksa(db).map { it.jurnalNo to it.issueType })
        assertFailsWith<IllegalStateException> { repo.tutupPeriode(6, 2024, "u") }
    }

    @Test
    fun jurnalPenutupMenolkanLabaRugiKeLabaDitahan() {
        manual("J1", "2023-02-01", Triple("1111011001", 1000.0, 0.0), Triple("4411011001", 0.0, 1000.0))
        manual("J2", "2023-02-01", Triple("5511011001", 600.0, 0.0), Triple("1111031001", 0.0, 600.0))
        manual("J3", "2024-01-10", Triple("1111011001", 50.0, 0.0), Triple("4411011001", 0.0, 50.0))
        // Only that year's journals count, so the 50 from the next year is left out. The amount is
        // debit minus credit, so revenue shows as −1,000. The 1111… accounts are not in the map.
        assertEquals(mapOf("4411011001" to -1000.0, "5511011001" to 600.0), repo.saldoNominal(2023))

        // The closing journal reverses each profit and loss balance and credits the difference,
        // 1,000 − 600 = 400, to 3111021001. It is stored under the year's JP- number.
        repo.buatJurnalPenutup(2023, "u")
        assertEquals(listOf(Triple("4411011001", 1000.0, 0.0), Triple("5511011001", 0.0, 600.0), Triple("3111021001", 0.0, 400.0)),
            kodeBaris("JP-2023"))
        // Dibuat ulang: jurnal yang sama diganti, bukan ditambah.
        repo.buatJurnalPenutup(2023, "u")
        assertEquals(1, repo.getByRefType(JurnalRepository.REF_PENUTUP).size)
        assertEquals(emptyList(), JurnalChecker.periksa(db))
        // Laba rugi tahun itu tetap terbaca; neraca memindahkan labanya ke Laba Ditahan.
        fun ms(t: String) = java.time.LocalDate.parse(t).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        val lap = LaporanAkuntansiRepository()
        // Profit and loss for the year is still 400 after closing, so the closing journal is left
        // out of it. The balance sheet shows the 400 in retained earnings, and the change in
        // equity reports the profit with no other change.
        assertEquals(400.0, lap.getLabaRugi(ms("2023-01-01"), ms("2023-12-31")).labaBersih())
        assertEquals(400.0, lap.getNeraca(ms("2023-12-31")).single { it.kodeAkun == "3111021001" }.saldo)
        assertEquals(400.0 to 0.0, lap.getPerubahanModal(ms("2023-01-01"), ms("2023-12-31")).let { it.labaBersih to it.perubahanModal })
    }
}
