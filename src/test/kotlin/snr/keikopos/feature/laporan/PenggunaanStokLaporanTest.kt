/*
 * Drives the stock usage screen against the TokoLaporanUji store, then checks that the saved usage
 * shows up as outgoing stock in four reports read through dataLaporan. The screen must finish
 * saving before any report is read, so the test waits on the stored stock quantity before it makes
 * the first assertion. Two quantities are entered, one per item row, and each report is then read
 * for date windows that do and do not include today.
 */
package snr.keikopos.feature.laporan

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.feature.sections.dataLaporan
import snr.keikopos.feature.transaksi.resto.StockUsageScreen

/** Pemakaian dari layar Penggunaan Stok masuk laporan Penggunaan Stok, Mutasi Stok dan Kartu Stok sebagai barang keluar. */
class PenggunaanStokLaporanTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Built once per test instance; its init points user.dir at a fresh temp folder and opens and
     * seeds the database, so every test starts from the same data.
     */
    private val toko = TokoLaporanUji()

    /**
     * Runs after each test to close the database, restore user.dir and delete the temp folder, so
     * the next instance starts clean.
     */
    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun pemakaianTercatatDiLaporan() {
        rule.setContent { StockUsageScreen(onBack = {}) }
        // Matches only editable fields labelled Pakai, which gives one node per item row; the
        // index order follows the screen's row order.
        val pakai = rule.onAllNodes(hasText("Pakai") and hasSetTextAction())
        // The screen fills its rows asynchronously, so the test waits until both item rows are
        // present before typing.
        rule.waitUntil(5_000) { pakai.fetchSemanticsNodes().size == 2 }
        pakai[0].performTextInput("1") // Gula (stok 8)
        pakai[1].performTextInput("2") // Kopi (stok 7)
        rule.onNodeWithText("SIMPAN").performClick()
        // B2 starts with 7 in stock, and after 2 are used 7 − 2 = 5; waiting for this value makes
        // sure the save has reached the database before any report is read.
        rule.waitUntil(5_000) { toko.db.stockDao().selectByKode("B2").single().qty == 5.0 }

        // The !! makes the test fail at once if dataLaporan returns null for a report name.
        fun data(nama: String, f: FilterLaporan) = dataLaporan(nama, f, RepositoryHelper.switcher)!!
        // Nilai = qty × HPP barang (baris stok belum ber-HPP): Gula 12.000, Kopi 1.500.
        assertEquals(listOf(listOf(todayStr(), "B1", "Gula", "PCS", "1", "12,000"), listOf(todayStr(), "B2", "Kopi", "PCS", "2", "3,000")),
            data("Penggunaan Stok", filter(todayStr(), todayStr())).rows)
        // A window that ends before today returns no rows, so the usage is dated on the day it is
        // saved.
        assertEquals(emptyList(), data("Penggunaan Stok", filter("2025-03-01", "2025-03-31")).rows)
        // Sejak 1 Maret: Gula awal 0, beli 10, keluar jual 2 + pakai 1; Kopi awal 10, jual 3 + pakai 2.
        val sejak = filter("2025-03-01", todayStr())
        // Each row reads awal, masuk, keluar, akhir, with akhir = awal + masuk − keluar: Gula 0 +
        // 10 − 3 = 7 and Kopi 10 + 0 − 5 = 5. Keluar adds sales and usage together.
        assertEquals(listOf(listOf("B1", "Gula", "PCS", "0", "10", "3", "7"), listOf("B2", "Kopi", "PCS", "10", "0", "5", "5")),
            data("Mutasi Stok", sejak).rows)
        // Picks the row by its position, as the second row of the first group, so adding or
        // reordering detail rows would move the usage line.
        assertEquals(listOf("Penggunaan", "1", "0", "1"), data("Mutasi Stok Detail", sejak).groups.first().rows[1])
        // The barang filter limits the stock card to B1 only.
        val kartu = data("Kartu Stok", filter("2025-03-01", todayStr(), barang = "B1"))
        assertTrue("Stok Awal: 0" in kartu.subtitle, kartu.subtitle)
        // Reads today's usage as the last row; drop(2) skips the first two columns, and the
        // closing 7 matches the Gula akhir in Mutasi Stok.
        assertEquals(listOf("Penggunaan", "", "0", "1", "7"), kartu.rows.last().drop(2))
    }
}
