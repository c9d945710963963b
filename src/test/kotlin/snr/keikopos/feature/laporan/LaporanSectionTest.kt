package snr.keikopos.feature.laporan

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.TransaksiRentangScreen
import snr.keikopos.models.HakAksesModel

/** Menu Laporan: buka laporan dari kartunya, isi periode, ekspor; layar daftar nota rentang tanggal. */
class LaporanSectionTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoLaporanUji()

    @AfterTest
    fun tutup() = toko.tutup()

    private fun isian(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun laporanDariMenuDieksporKeExcel() {
        val sesi = SessionManager.getInstance()
        sesi.level = "Admin"
        runBlocking { sesi.replaceHakAkses(listOf(HakAksesModel("h1", "Admin", "[\"LPenjualan\",\"LSJualBarang\"]"))) }
        rule.setContent { Navigator(Layar { LaporanSection(sesi, onNavigate = {}) }) }
        rule.onNodeWithText("Rekap per Barang").performScrollTo().performClick()
        rule.waitForIdle()
        isian("Dari").performTextReplacement("2025-03-01")
        isian("Sampai").performTextReplacement("2025-03-02")
        rule.onNodeWithText("Excel").performClick()
        // Ditunggu sampai berkas selesai ditulis (zip utuh), bukan sekadar ada.
        rule.waitUntil(10_000) {
            File(getTempDir()).listFiles().orEmpty().any { it.name.endsWith(".xlsx") && runCatching { ZipFile(it).close() }.isSuccess }
        }
        val berkas = File(getTempDir()).listFiles()!!.single { it.name.endsWith(".xlsx") }
        val lembar = ZipFile(berkas).use { z -> z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).readBytes().decodeToString() }
        assertTrue("B1 — Gula" in lembar && "<v>36000</v>" in lembar, lembar)
    }

    @Test
    fun transaksiRentangTanggalMenampilkanNotaDanTotal() {
        rule.setContent { TransaksiRentangScreen(onBack = {}) }
        isian("Dari").performTextReplacement("2025-03-01")
        isian("Sampai").performTextReplacement("2025-03-02")
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("J2").assertExists() }.isSuccess }
        rule.onNodeWithText("J1").assertExists()
        rule.onNodeWithText("36,000").assertExists()
    }
}

/** Layar navigator pembungkus isi uji. */
private class Layar(val isi: @Composable () -> Unit) : Screen {
    @Composable
    override fun Content() = isi()
}
