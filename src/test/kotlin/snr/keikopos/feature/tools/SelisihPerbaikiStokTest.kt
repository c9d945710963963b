/*
 * Covers stock checks on the TokoStokUji shop. muatSelisihStok compares item stock with
 * transaction history and lists locations below zero. On SelisihStokScreen, the Perbaiki Stok flow
 * sets item stock to the sum of its variants' stock.
 */
package snr.keikopos.feature.tools

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji

/** Selisih stok (buku vs aplikasi, minus) dan perbaikan stok barang dari jumlah stok variannya. */
class SelisihPerbaikiStokTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun selisihDanMinusTerdeteksi() {
        val db = toko.db
        // Stok awal uji tanpa riwayat: selisih buku 20 / 50. Penggunaan, SPK (bahan BRS keluar, hasil GLA masuk), SPK batal (bahan kembali) dan transfer
        // tercatat di riwayat, jadi tidak menambah selisih; minus terdeteksi.
        toko.pakaiDanProduksi()
        // Moving 25 out of TK takes BRS below zero there.
        db.stockDao().transferStok("BRS", "TK", "GD", 25.0)
        val selisih = muatSelisihStok(db).associateBy { it.kode }
        assertEquals(20.0 to 50.0, selisih.getValue("BRS").selisih to selisih.getValue("GLA").selisih)
        // TK shows −6, so it held 19 before the 25 left: 19 − 25 = −6.
        assertEquals(listOf("TK (-6)"), selisih.getValue("BRS").lokasiMinus)
    }

    @Test
    fun selisihStokMembukaPerbaikanYangMemperbaikiDuaBarang() {
        // Variant totals of 30 for GLA and 8 for BRS stand against item stock of 50 and 20, so
        // both items need fixing.
        toko.db.barangVarianDao().upsert(BarangVarianEntity(id = "V1", kodeBarang = "GLA", stok = 30.0))
        toko.db.barangVarianDao().upsert(BarangVarianEntity(id = "V2", kodeBarang = "BRS", stok = 8.0))
        rule.setContent { Navigator(Layar { SelisihStokScreen() }) }
        // Waits up to 5 s for the GLA row to appear.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("GLA — Gula")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Perbaiki Stok").performClick()
        rule.onNodeWithText("Pilih semua").performClick()
        // The button count shows both items are selected.
        rule.onNodeWithText("Periksa (2)").performClick()
        rule.onNodeWithText("GLA: Stok barang 50 ≠ jumlah stok varian 30").assertExists()
        // Perbaiki applies the fix to both selected items.
        rule.onNodeWithText("Perbaiki").performClick()
        // Sesudah perbaikan tinggal selisih terhadap riwayat (INFO), yang disesuaikan lewat stock opname.
        rule.onNodeWithText("BRS: Stok barang 20 ≠ jumlah stok varian 8").assertDoesNotExist()
        rule.onNodeWithText("GLA: Stok barang 50 ≠ jumlah stok varian 30").assertDoesNotExist()
        rule.onNodeWithText("GLA: Stok berbeda dari riwayat transaksi: selisih 30").assertExists()
        // Item stock now equals the variant sums, all at TK.
        assertEquals(mapOf("TK" to 30.0), toko.stok("GLA"))
        assertEquals(mapOf("TK" to 8.0), toko.stok("BRS"))
    }
}
