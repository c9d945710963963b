/*
 * Tests splitting stock in two ways, over the stock data from TokoStokUji, which is closed after
 * each test. The first test drives PecahStockViewModel as the screen would: it enters and searches
 * a source code and its qty, does the same for the result item, and saves. It then checks the
 * allocated value, the stock moves at TK, and that setting the DAO's deleted flag reverses both
 * moves and clearing it applies them again. The second test renders PecahStockScreen under a
 * Compose rule and works the fields through focus, key and text input.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji

/** Pecah stok lewat ViewModel layar: 2 SAK beras dipecah jadi 100 bungkus; hapus/pulihkan membalik stok. */
@OptIn(ExperimentalTestApi::class)
class PecahStockTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun pecahSumberKeluarHasilMasukDenganHppAlokasi() {
        // BRS1 is the result item; its own master HPP of 5,000 is not the HPP the split assigns,
        // as the 1,200 below shows.
        toko.db.barangDao().upsert(BarangEntity(kode = "BRS1", nama = "Beras 1/2 kg", satuan = "BKS", hpp = 5000.0))
        val vm = PecahStockViewModel(toko.switcher, SessionManager.getInstance())
        // Source BRS comes from the TokoStokUji data; the 120,000 and 18 checked below imply 20
        // units at TK and 60,000 per unit.
        vm.updateKodeSumberInput("BRS"); vm.cariSumberBarang()
        vm.updateQtySumberInput("2")
        vm.updateKodeHasilInput("BRS1"); vm.cariHasilBarang()
        vm.updateQtyHasilInput("100")
        // The source value is qty × HPP: 2 × 60,000 = 120,000.
        assertEquals(120000.0, vm.totalNilaiSumber)
        assertEquals(1200.0, vm.state.hasilList.single().hpp)   // 2 × 60.000 ÷ 100
        vm.save()

        assertEquals(true, vm.state.showSuccessModal)
        // 20 − 2 = 18 SAK are left, and BRS1 receives the 100 units made.
        assertEquals(mapOf("TK" to 18.0), toko.stok("BRS"))
        assertEquals(mapOf("TK" to 100.0), toko.stok("BRS1"))

        val dao = toko.db.pecahStockDao()
        // Setting isDeleted through the DAO alone moves the stock back, so the reversal follows
        // the flag and not the ViewModel.
        dao.setDeleted(vm.state.noTrx, 1)
        assertEquals(20.0 to 0.0, toko.stok("BRS")["TK"] to toko.stok("BRS1")["TK"])
        dao.setDeleted(vm.state.noTrx, 0)
        assertEquals(18.0 to 100.0, toko.stok("BRS")["TK"] to toko.stok("BRS1")["TK"])
    }

    /** F5 di kode hasil mencari barang hasil; qty baris hasil menerima titik desimal dan bisa dikosongkan saat diketik. */
    @Test
    fun f5DiKodeHasilDanQtyPecahanDiLayar() {
        // The screen focuses the source code field after composition, so the test waits up to 5 s
        // for that focus instead of asserting at once.
        rule.setContent { PecahStockScreen() }
        // Layar memfokuskan kode sumber saat dibuka; baru setelah itu pengguna pindah ke kode hasil.
        val kodeSumber = rule.onNode(hasText("Kode Barang Sumber") and hasSetTextAction())
        rule.waitUntil(5_000) { runCatching { kodeSumber.assertIsFocused() }.isSuccess }
        val kodeHasil = rule.onNode(hasText("Kode Barang Hasil") and hasSetTextAction())
        kodeHasil.performClick()
        // F5 on the result field opens the item search, and the next line types into its query
        // field.
        kodeHasil.performKeyInput { pressKey(Key.F5) }
        rule.onNode(hasText("Kode / barcode / nama") and hasSetTextAction()).performTextInput("GLA")
        rule.onNodeWithText("Gula").performClick()
        rule.waitForIdle()
        // If Gula had been put on the source side, its line with stock would be shown; no such
        // node may exist.
        assertEquals(0, rule.onAllNodesWithText("Gula — Stok", substring = true).fetchSemanticsNodes().size, "bukan barang sumber")

        // The qty field of the result row is the last editable node on screen.
        val qtyBaris = rule.onAllNodes(hasSetTextAction()).onLast()
        fun teksQty() = qtyBaris.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // The value "2." must survive as an in-between value, so that typing 5 afterwards gives
        // 2.5 and the dot is not dropped.
        qtyBaris.performTextReplacement("2.")
        qtyBaris.performTextInput("5")
        assertEquals("2.5", teksQty())
        // Clearing the field leaves it empty instead of forcing a value.
        qtyBaris.performTextReplacement("")
        assertEquals("", teksQty())
    }
}
