/*
 * Tests the stock card report: the period's movements with their counterparties, the total row,
 * the grouping per item when no item is chosen, and the opening balance worked backwards from the
 * first opname. The first test reads the seeded report data from TokoLaporanUji through
 * dataLaporan. The second test calls the pure helpers directly on hand-built rows.
 */
package snr.keikopos.feature.laporan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.html_builder.StockCardRow
import snr.keikopos.feature.laporan.html_builder.susunKartuStockTabel
import snr.keikopos.feature.laporan.stock.hitungStokAwalKartuStokDariOpname
import snr.keikopos.feature.sections.dataLaporan

/** Kartu stok: mutasi periode dengan lawan transaksi, saldo awal dihitung mundur dari stok sekarang. */
class KartuStokTest {
    private val toko = TokoLaporanUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun kartuStokBarangTerpilih() {
        // Stock card for March 2025, limited to item B1.
        val d = dataLaporan("Kartu Stok", filter("2025-03-01", "2025-03-31", barang = "B1"), RepositoryHelper.switcher)!!
        // Stok sekarang 8 = awal 0 + beli 10 − jual 2.
        assertEquals(listOf("Tanggal", "No. Trx", "Tipe", "Lawan", "Masuk", "Keluar", "Saldo"), d.headers)
        assertEquals(listOf(
            listOf("2025-03-01 08:00:00", "P1", "Pembelian", "PT Sumber", "10", "0", "10"),
            listOf("2025-03-01 10:00:00", "J1", "Penjualan", "Ani", "0", "2", "8"),
        ), d.rows)
        // The total row sums Masuk to 10 and Keluar to 2, and carries the last balance, 8.
        assertEquals(listOf("TOTAL", "", "", "", "10", "2", "8"), d.totalRow)
        // Tanpa barang terpilih: satu kelompok per barang yang bermutasi.
        val semua = dataLaporan("Kartu Stok", filter("2025-03-02", "2025-03-02"), RepositoryHelper.switcher)!!
        // With no item filter, each item that moved on that day is expected to get its own
        // "Barang:" group in the subtitle.
        assertTrue("Barang: B2 - Kopi" in semua.subtitle, semua.subtitle)
    }

    @Test
    fun saldoAwalDariOpnamePertama() {
        val rows = listOf(
            StockCardRow("2025-03-01", "P1", "Pembelian", 5.0, 0.0, 0.0),
            StockCardRow("2025-03-02", "OP1", "Opname", 3.0, 0.0, 0.0, keterangan = 100.0),
        )
        // Saldo mutlak 100 setelah opname, dikurangi +5 sebelum dan +3 baris opname itu sendiri.
        assertEquals(92.0, hitungStokAwalKartuStokDariOpname(rows))
        // Without an opname row there is nothing to count back from, so the result is null.
        assertEquals(null, hitungStokAwalKartuStokDariOpname(rows.take(1)))
        // Saldo baris opname berikutnya adalah qty fisiknya (85), bukan saldo berjalan 100 − 10 − 2.
        val tabel = susunKartuStockTabel(rows + listOf(StockCardRow("2025-03-03", "J1", "Penjualan", 0.0, 10.0, 0.0),
            StockCardRow("2025-03-04", "OP2", "Opname", 0.0, 2.0, 0.0, keterangan = 85.0)), 92.0)
        // Column 5 is the balance. Worked: 92 + 5 = 97, then OP1 sets its physical 100, the sale
        // brings it to 100 − 10 = 90, and OP2 sets its physical 85.
        assertEquals(listOf("97", "100", "90", "85"), tabel.baris.map { it[5] })
    }
}
