/*
 * Tests the Home menu search: which catalog entries a query matches, which entries and reports
 * pass the permission and context checks, and how opening a result goes through MenuRequest and is
 * recorded in RecentMenuStore. The last test renders the whole MainScreen and opens screens from a
 * shortcut card and from the search palette, waiting on DocTabs. MenuRequest, RecentMenuStore,
 * DocTabs and the session are shared objects, so the tests reset what they touch; tutup resets
 * DocTabs and closes the TokoHomeUji store.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.MainScreen
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.feature.sections.home_android.KATALOG_MENU
import snr.keikopos.feature.sections.home_android.KonteksMenu
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.feature.sections.home_android.cariMenu
import snr.keikopos.feature.sections.home_android.tampilMenu
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.models.HakAksesModel
import snr.keikopos.mulaiKoin

/** Aturan pencarian menu Home: cocok judul/badge/section, gerbang izin, dan pembukaan lewat MenuRequest. */
class PencarianMenuTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoHomeUji()

    @AfterTest
    fun tutup() { DocTabs.reset(); toko.tutup() }

    @Test
    fun cariMenuMencocokkanJudulBadgeDanSection() {
        // A query made only of spaces returns nothing.
        assertEquals(emptyList(), cariMenu("   "))
        // Surrounding spaces are ignored and case does not matter; only titles starting with "Kas
        // " are compared, because other entries may also match.
        assertEquals(listOf("Kas Keluar", "Kas Masuk"), cariMenu("  KAS ").map { it.title }.filter { it.startsWith("Kas ") })
        // Piutang is found for "a/r", a query that does not appear in its title.
        assertEquals(listOf("Piutang"), cariMenu("a/r").map { it.title })
        val tools = cariMenu("tools").map { it.title }
        // A section name returns every catalog entry of that section, in catalog order.
        assertEquals(KATALOG_MENU.filter { it.bagian == NavigationItem.Tools }.map { it.title }, tools)
    }

    @Test
    fun menuTampilSesuaiKatalogIzinDanKonteks() {
        val label = ProductionLabels()
        // With the second KonteksMenu value at 3, Purchase Order is hidden; Transfer is hidden at
        // 1 and shown at 2.
        assertFalse(tampilMenu(NavigationItem.Transaksi, "Purchase Order", label, KonteksMenu(null, 3)))
        assertFalse(tampilMenu(NavigationItem.Transaksi, "Transfer", label, KonteksMenu(null, 1)))
        assertTrue(tampilMenu(NavigationItem.Transaksi, "Transfer", label, KonteksMenu(null, 2)))
        // The production menu title from ProductionLabels is shown with the default context.
        assertTrue(tampilMenu(NavigationItem.Transaksi, label.menuProduksi, label, KonteksMenu(null)))

        // The level's rights are given as a JSON array of names.
        val kasir = HakAksesEntity(level = "KASIR", hakAkses = """["Penjualan","LSJualTop"]""")
        val jual = KATALOG_MENU.first { it.title == "Penjualan" }
        val beli = KATALOG_MENU.first { it.title == "Pembelian" }
        assertTrue(izinLolos(jual, kasir))
        assertFalse(izinLolos(beli, kasir))
        // With no access entity, every entry passes.
        assertTrue(izinLolos(beli, null))
        // Each filter word must be found in the label regardless of case: "menu" and "laporan"
        // match, but "nota" does not match "BARANG".
        assertTrue(filterCocok("menu", "MENU · DATA") && filterCocok("laporan", "MENU · LAPORAN"))
        assertFalse(filterCocok("nota", "BARANG"))

        // Reports are searched for the given level: "produk terlaris" finds one report, and "kartu
        // hutang" finds none for kasir.
        assertEquals(listOf("Produk Terlaris"), cariLaporan("produk terlaris", kasir).map { it.judul })
        assertEquals(emptyList(), cariLaporan("kartu hutang", kasir))
    }

    @Test
    fun hasilDibukaLewatMenuRequestDanDicatat() {
        // Clicking the result sets the requested section to Laporan and queues the report title.
        cariLaporan("produk terlaris", null).single().onKlik()
        assertEquals(NavigationItem.Laporan, MenuRequest.bagian)
        // ambil for another section returns null and leaves the request in place, so intip and
        // ambil for Laporan still see it.
        assertNull(MenuRequest.ambil(NavigationItem.Transaksi))
        assertEquals("Produk Terlaris", MenuRequest.intip(NavigationItem.Laporan))
        assertEquals("Produk Terlaris", MenuRequest.ambil(NavigationItem.Laporan))
        // ambil for the matching section clears the pending request.
        assertNull(MenuRequest.pending)
        // The opened result is first in the recent list, with a count of 1.
        assertEquals(listOf("Produk Terlaris"), RecentMenuStore.terakhir())
        assertEquals(1, RecentMenuStore.hitungan()["Produk Terlaris"])
        // bagian is cleared by hand because MenuRequest is shared and tutup does not reset it.
        MenuRequest.bagian = null
    }

    @Test
    fun hasilPaletDanKartuPintasanMembukaLayarTransaksiDariLayarUtama() {
        val sesi = SessionManager.getInstance()
        sesi.level = "Admin"
        // The session expiry is set one year after the store day before MainScreen renders.
        sesi.muExpired = toko.hari.plusYears(1).toString()
        runBlocking { sesi.replaceHakAkses(listOf(HakAksesModel("h1", "Admin", "[\"KasMasuk\",\"Pembelian\",\"Supplier\"]"))) }
        mulaiKoin()
        rule.setContent { ProvideKeikoPOSTheme { Navigator(MainScreen()) } }

        // The shortcut card opens the Pembelian tab; the tab appears asynchronously, so the test
        // waits up to 5,000 ms.
        rule.onNodeWithText("Stok masuk · F2").performClick()
        rule.waitUntil(5_000) { DocTabs.activeTab?.title == "Pembelian" }

        // Tombol cari di bilah atas membuka palet juga di luar Home (di sini dari tab Pembelian).
        rule.onNodeWithContentDescription("Cari").performClick()
        // The palette's text field is taken as the last node with a set-text action.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Kas Masuk")
        // Several nodes may read "Kas Masuk"; the last one is clicked.
        rule.onAllNodesWithText("Kas Masuk").onLast().performClick()
        rule.waitUntil(5_000) { DocTabs.activeTab?.title == "Kas Masuk" }
        // Tak ada permintaan tertinggal yang nanti membuka dialog laporan "Pembelian" di Laporan.
        assertNull(MenuRequest.pending)

        // Palet yang membuka hasil mulai kosong lagi: "Supplier" tidak tersambung ke kata sebelumnya.
        rule.onNodeWithContentDescription("Cari").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Supplier")
        rule.onAllNodesWithText("Supplier").onLast().performClick()
        // Waits until Supplier heads the recent list and no request is left pending.
        rule.waitUntil(5_000) { RecentMenuStore.terakhir().firstOrNull() == "Supplier" && MenuRequest.pending == null }
    }
}
