/*
 * Tests the financial reports built from the seeded journals: profit and loss, a balanced balance
 * sheet with last period's figures, the HTML balance sheet, the cash ledger and the cash flow. All
 * queries cover March 2025, using epoch-millisecond bounds.
 */
package snr.keikopos.feature.laporan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.feature.sections.htmlLaporanAkuntansi
import snr.keikopos.shared.repository.LaporanAkuntansiRepository

/** Laporan keuangan dari jurnal: neraca seimbang, laba rugi, buku besar dan arus kas. */
class LaporanAkuntansiTest {
    private val toko = TokoLaporanUji()
    private val repo = LaporanAkuntansiRepository()
    private val awal = toEpochMillis("2025-03-01")
    private val akhir = toEpochMillis("2025-03-31")

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun neracaDanLabaRugi() {
        val lr = repo.getLabaRugi(awal, akhir)
        // Worked: 32000 revenue − 25500 cost of goods = 6500 profit.
        assertEquals(listOf(32000.0, 25500.0, 6500.0), listOf(lr.pendapatan(), lr.hpp(), lr.labaBersih()))

        val neraca = repo.getNeraca(akhir)
        // Kas 412.000 + persediaan 94.500 = modal 500.000 + laba berjalan 6.500; akhir Februari: kas = modal.
        assertEquals(mapOf("Kas" to 412000.0, "Persediaan Barang" to 94500.0, "Modal" to 500000.0, "Laba (Rugi) Berjalan" to 6500.0),
            neraca.associate { it.namaAkun to it.saldo })
        // Assets in golongan 1 (412000 + 94500 = 506500) must equal golongan 2 and 3 together
        // (500000 + 6500).
        assertEquals(neraca.filter { it.golongan == 1 }.sumOf { it.saldo }, neraca.filter { it.golongan in 2..3 }.sumOf { it.saldo })
        // Only Kas and Modal carry a previous balance, 500000 each.
        assertEquals(mapOf("Kas" to 500000.0, "Modal" to 500000.0), neraca.filter { it.saldoLalu != 0.0 }.associate { it.namaAkun to it.saldoLalu })

        val html = runBlocking { htmlLaporanAkuntansi(repo, "Neraca - Skontro", "", "2025-03-31", false, "", "Toko Uji", "", "") }!!
        // The HTML total is expected with comma grouping, as 506,500.
        assertTrue("TOTAL ASET" in html && "506,500" in html, html)
    }

    @Test
    fun bukuBesarDanArusKas() {
        val bb = repo.getBukuBesar("1111011001", awal, akhir)
        assertEquals(500000.0, bb.saldoAwal)
        // Worked: 500000 + 32000 = 532000, then 532000 − 120000 = 412000.
        assertEquals(listOf(532000.0, 412000.0), bb.baris.map { it.saldo })

        val kas = repo.getArusKas(awal, akhir)
        // The net of masuk − keluar per account, sorted by name so the order is fixed.
        assertEquals(listOf("Penjualan" to 32000.0, "Persediaan Barang" to -120000.0), kas.baris.map { it.namaAkun to it.masuk - it.keluar }.sortedBy { it.first })
        assertEquals(500000.0 to 412000.0, kas.saldoAwal to kas.saldoAkhir)
    }
}
