/*
 * Composes the stock-usage screen over TokoStokUji's data plus 5 BRS at GD, enters a quantity in
 * one of the three rows and saves. It then reads stock per location back from the database.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.feature.transaksi.resto.StockUsageScreen
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji

/** Penggunaan stok: qty "Pakai" per baris stok dipotong dari baris stok itu saat SIMPAN. */
class PenggunaanStokTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun pakaiMemotongStokLokasi() {
        // A second BRS row at GD makes three rows in all: two for BRS and one for GLA.
        toko.db.stockDao().gerakStok("BRS", "GD", 5.0)
        rule.setContent { StockUsageScreen(onBack = {}) }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Pakai") and hasSetTextAction()).fetchSemanticsNodes().size == 3 }
        // Urut nama lalu lokasi: Beras@GD, Beras@TK, Gula@TK.
        rule.onAllNodes(hasText("Pakai") and hasSetTextAction())[1].performTextInput("3")
        rule.onNodeWithText("SIMPAN").performClick()
        // The save lands after the click, so the test waits for TK to reach 20 − 3 = 17.
        rule.waitUntil(5_000) { toko.stok("BRS")["TK"] == 17.0 }
        // Only the chosen row moves: GD keeps its 5 and GLA its 50.
        assertEquals(mapOf("GD" to 5.0, "TK" to 17.0), toko.stok("BRS"))
        assertEquals(mapOf("TK" to 50.0), toko.stok("GLA"))
    }
}
