/*
 * The screen test types an item code and a quantity, confirms each with the IME action, presses
 * TRANSFER and checks that stock moved from TK to GD. The DAO test saves a two-row transfer
 * directly. It shows that setDeleted reverses the transfer only once and that undeleting applies
 * it again. It also shows that saving the same number again replaces the old rows.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity

/** Transfer stok: dari layar (kode → qty → TRANSFER), lalu aturan hapus/pulihkan/edit yang membalik stok. */
class TransferStockTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    private fun isian(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun transferDariLayarMemindahkanStok() {
        rule.setContent { TransferStockScreen() }
        isian("Kode Barang").performTextInput("BRS")
        isian("Kode Barang").performImeAction()
        isian("Qty").performTextReplacement("5")
        isian("Qty").performImeAction()
        rule.onNodeWithText("TRANSFER").performClick()
        // Lets the transfer finish and the confirmation show before the checks.
        rule.waitForIdle()

        rule.onNodeWithText("Transfer Berhasil").assertExists()
        // 20 − 5 = 15 stay at TK and 5 arrive at GD in a new row.
        assertEquals(mapOf("GD" to 5.0, "TK" to 15.0), toko.stok("BRS"))
        val head = toko.db.transferStockDao().selectHeads("0000", "9999").single()
        assertEquals(Triple("TK", "GD", 5.0), Triple(head.lokasiAsal, head.lokasiTujuan, head.total))
    }

    @Test
    fun hapusPulihkanDanEditMembalikStok() {
        val dao = toko.db.transferStockDao()
        val head = TransferStockHeadEntity(noTrx = "TS-1", tanggal = "2026-01-02 10:00:00", lokasiAsal = "TK", lokasiTujuan = "GD")
        fun baris(kode: String, qty: Double) = TransferStockDetailEntity(noTrx = "TS-1", kodeBarang = kode, qty = qty, dariLokasi = "TK", keLokasi = "GD")
        // After saving: BRS is TK 16 / GD 4, and GLA is TK 40 / GD 10.
        dao.simpan(head, listOf(baris("BRS", 4.0), baris("GLA", 10.0)))

        dao.setDeleted("TS-1", 1)
        dao.setDeleted("TS-1", 1)   // hapus dua kali tidak membalik dua kali
        // One reversal only: BRS is back to TK 20, and its GD row stays at 0 instead of being
        // removed.
        assertEquals(mapOf("GD" to 0.0, "TK" to 20.0), toko.stok("BRS"))
        dao.setDeleted("TS-1", 0)
        // Undeleting applies the transfer again: TK 16 / GD 4.
        assertEquals(mapOf("GD" to 4.0, "TK" to 16.0), toko.stok("BRS"))

        // Edit: simpan ulang nomor yang sama; pindahan lama dibalik dulu, baris yang hilang kembali ke asal.
        dao.simpan(head, listOf(baris("BRS", 1.0)))
        // The old 4 is reversed and the new 1 applied: TK 20 − 1 = 19, GD 1.
        assertEquals(mapOf("GD" to 1.0, "TK" to 19.0), toko.stok("BRS"))
        // GLA is not among the new rows, so its 10 go back to TK, which holds 50 again.
        assertEquals(mapOf("GD" to 0.0, "TK" to 50.0), toko.stok("GLA"))
    }
}
