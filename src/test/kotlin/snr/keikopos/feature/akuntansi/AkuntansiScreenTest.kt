package snr.keikopos.feature.akuntansi

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.Rule
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.tools.CekJurnalScreen
import snr.keikopos.feature.tools.JurnalPenutupScreen
import snr.keikopos.feature.tools.TutupBukuScreen

/** Layar CoA, Connected Account, Tutup Buku, Jurnal Penutup dan Cek Jurnal dijalankan lewat tombolnya. */
class AkuntansiScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoAkuntansiUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun coaTambahUbahHapus() {
        rule.setContent { CoAScreen(onBackButton = {}) }
        rule.isian("Kode Akun").performTextInput("6111011001")
        rule.isian("Nama Akun").performTextInput("Beban Listrik")
        rule.klik("SIMPAN")
        assertEquals("Beban Listrik", toko.db.akunDao().selectByKodeAkun("6111011001")?.nama)

        rule.isian("Cari").performTextInput("listrik")
        rule.onNodeWithText("4411011001  Penjualan").assertDoesNotExist()
        rule.onNodeWithText("6111011001  Beban Listrik").performClick(); rule.waitForIdle()
        rule.isian("Nama Akun").performTextReplacement("Beban Listrik & Air")
        rule.klik("UPDATE")
        assertEquals("Beban Listrik & Air", toko.db.akunDao().selectByKodeAkun("6111011001")?.nama)

        rule.onNodeWithText("6111011001  Beban Listrik & Air").performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        rule.klik("HAPUS")
        assertEquals(1, toko.db.akunDao().selectByKodeAkun("6111011001")?.isDeleted)
    }

    @Test
    fun connectedAccountMenampilkanFungsi() {
        rule.setContent { ConnectedAccountScreen(onBackButton = {}) }
        rule.onNodeWithText("LABA_DITAHAN").assertExists()
        rule.onNodeWithText("PIUTANG").assertExists()
    }

    @Test
    fun tutupBukuLaluBukaKembali() {
        rule.setContent { TutupBukuScreen(onBack = {}) }
        rule.isian("Tahun").performTextReplacement("2024")
        rule.klik("TUTUP BUKU")
        rule.klik("TUTUP")
        val bulan = hariIni().substring(5, 7).toInt()
        assertEquals(1, toko.db.periodStatusDao().select(bulan, 2024)?.isClosed)
        rule.klik("Buka Kembali")
        rule.klik("BUKA")
        assertEquals(0, toko.db.periodStatusDao().select(bulan, 2024)?.isClosed)
    }

    @Test
    fun jurnalPenutupDanCekJurnal() {
        toko.jurnal("J1", "2023-02-01", Triple("1111011001", 900.0, 0.0), Triple("4411011001", 0.0, 900.0))
        toko.jurnal("RUSAK", "2023-02-02", Triple("1111011001", 5.0, 0.0))
        val layar = androidx.compose.runtime.mutableStateOf("penutup")
        rule.setContent { if (layar.value == "penutup") JurnalPenutupScreen(onBack = {}) else CekJurnalScreen(onBack = {}) }
        rule.isian("Tahun").performTextReplacement("2023")
        rule.klik("BUAT JURNAL PENUTUP")
        assertNotNull(toko.db.jurnalHeadDao().selectByJurnalNo("JP-2023"))

        layar.value = "cek"
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("1 masalah ditemukan")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("RUSAK", substring = true).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Jurnal RUSAK")).fetchSemanticsNodes().isNotEmpty() }
        rule.klik("TUTUP")
        rule.onNodeWithText("Jurnal RUSAK").assertDoesNotExist()
        assertNull(toko.db.jurnalHeadDao().selectByJurnalNo("JP-2022"))
    }
}
