/*
 * Checks the Home summary figures against sales that TokoHomeUji seeds for its day. The figures
 * are checked once through DashboardRepository and JualRepository, and once through the
 * HomeDesktopRangkuman cards. Both tests run on the same seeded data, so their expected numbers
 * must agree.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.DashboardRepository
import snr.keikopos.shared.repository.JualRepository

/** Angka ringkasan Home dihitung dari database lokal, lewat kode yang dipanggil Home. */
class RangkumanHomeTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoHomeUji().apply { isiPenjualan() }

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun ringkasanHariIniDanHitunganTugas() = runBlocking {
        // The day's range runs from 00:00:00 to 23:59:59 of the store day.
        val r = DashboardRepository().getDashboardData("${toko.hari} 00:00:00", "${toko.hari} 23:59:59")
        // The 3 sales total 42,000 + 36,000 + 5,000 = 83,000, of which 36,000 is by card and 5,000
        // is on credit.
        assertEquals(listOf(83000.0, 3.0, 36000.0, 5000.0, 7.0), listOf(r.totalSales, r.countSales, r.cardSales, r.jualKredit, r.itemBarang))
        // Laba kotor = penjualan - HPP: 42.000-25.000 + 36.000-21.000 + 5.000-3.000.
        assertEquals(34000.0, r.labaKotor)
        val jual = JualRepository()
        assertEquals(1, jual.getKasbonBelumLunasCount().first())
        // Two items count as low stock; the card below states the limit as ≤ 5.
        assertEquals(2, jual.getLowStockItemsCount().first())
        // No offline transactions are expected.
        assertEquals(emptyList(), jual.getOfflineTransactions(SessionManager.getInstance()).value)
    }

    @Test
    fun kartuHomeMenampilkanTotalKasirDanTerlaris() {
        rule.setContent {
            HomeDesktopRangkuman(DashboardRepository(), JualRepository(), 0, 1, 2, {}, {}, {}, {}, {}, {})
        }
        // The cards load asynchronously, so the test waits up to 10,000 ms for the 83,000 total to
        // appear.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Rp 83.000")).fetchSemanticsNodes().isNotEmpty() }
        // Per kasir: ani 42.000 (dibayar 50.000, kembali 8.000) + 5.000 dari 2 nota, budi 36.000 non-tunai.
        rule.onNodeWithText("2 nota · tunai Rp 42.000").assertExists()
        // ani's total is 42,000 + 5,000 = 47,000.
        rule.onNodeWithText("47.000").assertExists()
        // budi's single sale was non-cash, so its cash part is 0.
        rule.onNodeWithText("1 nota · tunai Rp 0").assertExists()
        // Terlaris menurut nilai: Roti 4 × 12.000 di atas Kopi 2 × 15.000.
        rule.onNodeWithText("Rp 48.000").assertExists()
        rule.onNodeWithText("2 barang stok menipis (≤ 5)").assertExists()
        rule.onNodeWithText("1 nota pending belum difakturkan").assertExists()
    }
}
