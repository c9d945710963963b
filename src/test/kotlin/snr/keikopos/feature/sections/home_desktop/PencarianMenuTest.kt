package snr.keikopos.feature.sections.home_desktop

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.feature.sections.home_android.KATALOG_MENU
import snr.keikopos.feature.sections.home_android.KonteksMenu
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.feature.sections.home_android.cariMenu
import snr.keikopos.feature.sections.home_android.tampilMenu

/** Aturan pencarian menu Home: cocok judul/badge/section, gerbang izin, dan pembukaan lewat MenuRequest. */
class PencarianMenuTest {
    private val toko = TokoHomeUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun cariMenuMencocokkanJudulBadgeDanSection() {
        assertEquals(emptyList(), cariMenu("   "))
        assertEquals(listOf("Kas Keluar", "Kas Masuk"), cariMenu("  KAS ").map { it.title }.filter { it.startsWith("Kas ") })
        assertEquals(listOf("Piutang"), cariMenu("a/r").map { it.title })
        val tools = cariMenu("tools").map { it.title }
        assertEquals(KATALOG_MENU.filter { it.bagian == NavigationItem.Tools }.map { it.title }, tools)
    }

    @Test
    fun menuTampilSesuaiKatalogIzinDanKonteks() {
        val label = ProductionLabels()
        assertFalse(tampilMenu(NavigationItem.Transaksi, "Purchase Order", label, KonteksMenu(null, 3)))
        assertFalse(tampilMenu(NavigationItem.Transaksi, "Transfer", label, KonteksMenu(null, 1)))
        assertTrue(tampilMenu(NavigationItem.Transaksi, "Transfer", label, KonteksMenu(null, 2)))
        assertTrue(tampilMenu(NavigationItem.Transaksi, label.menuProduksi, label, KonteksMenu(null)))

        val kasir = HakAksesEntity(level = "KASIR", hakAkses = """["Penjualan","LSJualTop"]""")
        val jual = KATALOG_MENU.first { it.title == "Penjualan" }
        val beli = KATALOG_MENU.first { it.title == "Pembelian" }
        assertTrue(izinLolos(jual, kasir))
        assertFalse(izinLolos(beli, kasir))
        assertTrue(izinLolos(beli, null))
        assertTrue(filterCocok("menu", "MENU · DATA") && filterCocok("laporan", "MENU · LAPORAN"))
        assertFalse(filterCocok("nota", "BARANG"))

        assertEquals(listOf("Produk Terlaris"), cariLaporan("produk terlaris", kasir).map { it.judul })
        assertEquals(emptyList(), cariLaporan("kartu hutang", kasir))
    }

    @Test
    fun hasilDibukaLewatMenuRequestDanDicatat() {
        cariLaporan("produk terlaris", null).single().onKlik()
        assertEquals(NavigationItem.Laporan, MenuRequest.bagian)
        assertNull(MenuRequest.ambil(NavigationItem.Transaksi))
        assertEquals("Produk Terlaris", MenuRequest.intip(NavigationItem.Laporan))
        assertEquals("Produk Terlaris", MenuRequest.ambil(NavigationItem.Laporan))
        assertNull(MenuRequest.pending)
        assertEquals(listOf("Produk Terlaris"), RecentMenuStore.terakhir())
        assertEquals(1, RecentMenuStore.hitungan()["Produk Terlaris"])
        MenuRequest.bagian = null
    }
}
