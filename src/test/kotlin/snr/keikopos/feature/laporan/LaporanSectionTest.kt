/*
 * Drives the Laporan menu and related screens through the Compose test rule on the data seeded by
 * TokoLaporanUji. The tests cover opening a report card and exporting to Excel, opening the
 * dashboard from today's sale and going back to the menu, and saving, reopening and deleting a
 * custom report design. They also check the date-range invoice list. Composables are hosted in a
 * Voyager Navigator through Layar. Waits poll the semantics tree or the file system because
 * loading and writing happen asynchronously.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.custom.ui.CustomReportScreen
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.TransaksiRentangScreen
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.HakAksesModel

/**
 * Menu Laporan: buka laporan dari kartunya, isi periode, ekspor; dashboard dan kembali ke menu;
 * desain Laporan Saya; layar daftar nota rentang tanggal.
 */
class LaporanSectionTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoLaporanUji()

    @AfterTest
    fun tutup() { DocTabs.reset(); toko.tutup() }

    /**
     * Matches only editable fields, so a label that also appears as plain text is not picked.
     */
    private fun isian(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun laporanDariMenuDieksporKeExcel() {
        val sesi = SessionManager.getInstance()
        sesi.level = "Admin"
        // Grants the Admin level the access keys as a JSON list before the menu is composed.
        runBlocking { sesi.replaceHakAkses(listOf(HakAksesModel("h1", "Admin", "[\"LPenjualan\",\"LSJualBarang\"]"))) }
        rule.setContent { Navigator(Layar { LaporanSection(sesi, onNavigate = {}) }) }
        rule.onNodeWithText("Rekap per Barang").performScrollTo().performClick()
        rule.waitForIdle()
        isian("Dari").performTextReplacement("2025-03-01")
        isian("Sampai").performTextReplacement("2025-03-02")
        rule.onNodeWithText("Excel").performClick()
        // Ditunggu sampai berkas selesai ditulis (zip utuh), bukan sekadar ada.
        rule.waitUntil(10_000) {
            // Opening the file as a zip succeeds only once the workbook has been fully written,
            // which avoids reading a half-written file.
            File(getTempDir()).listFiles().orEmpty().any { it.name.endsWith(".xlsx") && runCatching { ZipFile(it).close() }.isSuccess }
        }
        val berkas = File(getTempDir()).listFiles()!!.single { it.name.endsWith(".xlsx") }
        val lembar = ZipFile(berkas).use { z -> z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).readBytes().decodeToString() }
        // Same totals as the direct report check: the Gula row and the 36,000 value.
        assertTrue("B1 — Gula" in lembar && "<v>36000</v>" in lembar, lembar)
    }

    @Test
    fun dashboardLabaKotorLaluBukaLaporan() {
        // Nota hari ini: 2 Gula @15.000 diskon baris 2.000 (subTotal sudah bersih 28.000), HPP 24.000.
        val jam = "${todayStr()} 09:00:00"
        toko.db.jualDao().upsertHead(JualHeadEntity(noTrx = "J3", tanggal = jam, total = 28000.0, bayar = 28000.0))
        // Gross profit on the dashboard is 28,000 net − 2 × 12,000 HPP = 4,000.
        toko.db.jualDao().insertDetail(JualDetailEntity(noTrx = "J3", tanggal = jam, kodeBarang = "B1", harga = 15000.0, qty = 2.0,
            hpp = 12000.0, subTotal = 28000.0, subDiscount = 2000.0))
        val sesi = SessionManager.getInstance()
        rule.setContent {
            // When a tab is active its content replaces the menu, so after Buka Laporan the menu
            // card must be visible again.
            Navigator(Layar { val tab = DocTabs.activeTab; if (tab != null) tab.content(tab.id) else LaporanSection(sesi, onNavigate = {}) })
        }
        rule.onNodeWithText("Dashboard").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Laba kotor: ${formatCurrency(4000)}")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Buka Laporan").performScrollTo().performClick()
        rule.onNodeWithText("Rekap per Barang").assertExists()
    }

    @Test
    fun desainLaporanKustomDisimpanDibukaLagiDanDihapus() {
        // Used as a key: each increment throws away CustomReportScreen and composes a fresh one
        // with new state.
        var mulai by mutableIntStateOf(0)
        rule.setContent { key(mulai) { CustomReportScreen(onBack = {}) } }
        pilih("Kelompokkan per", "Kasir")
        isian("Nama desain").performTextInput("Omzet Kasir")
        rule.onNodeWithText("Simpan Desain").performClick()
        // Program dimulai ulang: database toko dibuka lagi, layar baru dengan desain bawaan.
        DatabaseHelper.openFor("laporan@toko.uji")
        mulai++
        rule.waitForIdle()
        // Jumlah Baris serves as the marker of the saved design; the fresh default design does not
        // show it.
        rule.onNodeWithText("Jumlah Baris").assertDoesNotExist()
        pilih("Laporan Saya", "Omzet Kasir")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Jumlah Baris")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Hapus Desain").performClick()
        // Recreates the screen after deleting, so the Laporan Saya list is reloaded from storage.
        mulai++
        rule.onNode(hasText("Laporan Saya")).performClick()
        rule.onNodeWithText("Omzet Kasir").assertDoesNotExist()
    }

    private fun pilih(label: String, nilai: String) {
        rule.onNode(hasText(label)).performClick()
        // The chosen value can also appear in the field itself; onLast targets the item in the
        // opened menu.
        rule.onAllNodes(hasText(nilai) and hasClickAction()).onLast().performClick()   // butir menu terbuka
    }

    @Test
    fun transaksiRentangTanggalMenampilkanNotaDanTotal() {
        rule.setContent { TransaksiRentangScreen(onBack = {}) }
        isian("Dari").performTextReplacement("2025-03-01")
        isian("Sampai").performTextReplacement("2025-03-02")
        // Loading is asynchronous; runCatching turns the failed assertion into a false result
        // while polling.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("J2").assertExists() }.isSuccess }
        rule.onNodeWithText("J1").assertExists()
        // Both invoices together total 36,000.
        rule.onNodeWithText("36,000").assertExists()
    }
}

/** Layar navigator pembungkus isi uji. */
private class Layar(val isi: @Composable () -> Unit) : Screen {
    @Composable
    override fun Content() = isi()
}
