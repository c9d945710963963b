/*
 * Compose UI tests that drive the accounting screens through button text and field labels, using
 * the klik and isian helpers. Each test gets a freshly seeded shop database and reads results
 * straight from the DAOs after the clicks. klik always takes the last node with the given text. So
 * when a confirmation dialog repeats a button label, a second klik with that label hits the
 * dialog's button.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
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
import snr.keikopos.feature.akuntansi.jurnal.JurnalTransaksiScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.tools.CekJurnalScreen
import snr.keikopos.feature.tools.JurnalPenutupScreen
import snr.keikopos.feature.tools.TutupBukuScreen

/** Layar CoA, Connected Account, Tutup Buku, Jurnal Penutup, Cek Jurnal dan Jurnal Umum dijalankan lewat tombolnya. */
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
        // The new account is expected in the database right after SIMPAN.
        assertEquals("Beban Listrik", toko.db.akunDao().selectByKodeAkun("6111011001")?.nama)

        rule.isian("Cari").performTextInput("listrik")
        // Searching for "listrik" is expected to hide the seeded 4411011001 Penjualan row.
        rule.onNodeWithText("4411011001  Penjualan").assertDoesNotExist()
        // List rows read as the code, two spaces, then the name. Clicking one loads it into the
        // form, which the UPDATE below relies on.
        rule.onNodeWithText("6111011001  Beban Listrik").performClick(); rule.waitForIdle()
        rule.isian("Nama Akun").performTextReplacement("Beban Listrik & Air")
        rule.klik("UPDATE")
        assertEquals("Beban Listrik & Air", toko.db.akunDao().selectByKodeAkun("6111011001")?.nama)

        rule.onNodeWithText("6111011001  Beban Listrik & Air").performClick(); rule.waitForIdle()
        // The first HAPUS is the screen's button, and the second confirms in the dialog.
        rule.klik("HAPUS")
        rule.klik("HAPUS")
        // Deleting is expected to keep the row and only set isDeleted to 1.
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
        // The closed month comes from characters 5–6 of hariIni(); for "2025-07-15" that gives 7.
        val bulan = hariIni().substring(5, 7).toInt()
        assertEquals(1, toko.db.periodStatusDao().select(bulan, 2024)?.isClosed)
        rule.klik("Buka Kembali")
        rule.klik("BUKA")
        assertEquals(0, toko.db.periodStatusDao().select(bulan, 2024)?.isClosed)
    }

    @Test
    fun jurnalPenutupDanCekJurnal() {
        toko.jurnal("J1", "2023-02-01", Triple("1111011001", 900.0, 0.0), Triple("4411011001", 0.0, 900.0))
        // RUSAK has only one debit line of 5, so it is unbalanced and is expected to be the single
        // problem Cek Jurnal reports.
        toko.jurnal("RUSAK", "2023-02-02", Triple("1111011001", 5.0, 0.0))
        val layar = androidx.compose.runtime.mutableStateOf("penutup")
        // Switching this state lets one setContent show the closing screen first and the checking
        // screen after it.
        rule.setContent { if (layar.value == "penutup") JurnalPenutupScreen(onBack = {}) else CekJurnalScreen(onBack = {}) }
        rule.isian("Tahun").performTextReplacement("2023")
        rule.klik("BUAT JURNAL PENUTUP")
        assertNotNull(toko.db.jurnalHeadDao().selectByJurnalNo("JP-2023"))

        layar.value = "cek"
        // Polling with fetchSemanticsNodes does not fail while the check is still loading, as
        // assertExists would.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("1 masalah ditemukan")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("RUSAK", substring = true).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Jurnal RUSAK")).fetchSemanticsNodes().isNotEmpty() }
        rule.klik("TUTUP")
        rule.onNodeWithText("Jurnal RUSAK").assertDoesNotExist()
        assertNull(toko.db.jurnalHeadDao().selectByJurnalNo("JP-2022"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun jurnalUmumSimpanDaftarRincianUbahHapusPosting() {
        rule.setContent { JurnalTransaksiScreen(onBack = {}) }
        // Journal rows repeat the same labels, so the index picks which editable field of that
        // label to use.
        fun sel(label: String, i: Int) = rule.onAllNodes(hasText(label) and hasSetTextAction())[i]
        fun baris(i: Int, akun: String, debet: String, kredit: String) {
            // Enter is pressed after the account code is typed, before the amounts are filled in.
            sel("Akun", i).performTextInput(akun); sel("Akun", i).performKeyInput { pressKey(Key.Enter) }
            sel("Debet", i).performTextReplacement(debet); sel("Kredit", i).performTextReplacement(kredit)
        }
        fun jurnal(ket: String, vararg b: Triple<String, String, String>) {
            sel("Keterangan", 0).performTextReplacement(ket)
            // The first two rows are already there, so TAMBAH BARIS is clicked only for the third
            // row onward.
            b.forEachIndexed { i, (a, d, k) -> if (i > 1) rule.klik("TAMBAH BARIS"); baris(i, a, d, k) }
            rule.klik("SIMPAN")
        }
        // The debit of 150000 against credits of 100000 + 40000 = 140000 is off by 10000, so the
        // imbalance warning is expected. Changing the third credit to 50000 balances it.
        jurnal("Setoran", Triple("1111011001", "150000", "0"), Triple("4411011001", "0", "100000"), Triple("3111021001", "0", "40000"))
        rule.onNodeWithText("Jurnal tidak seimbang", substring = true).assertExists()
        sel("Kredit", 2).performTextReplacement("50000")
        rule.klik("SIMPAN")
        jurnal("Modal", Triple("1111011001", "7000", "0"), Triple("4411011001", "0", "7000"))
        // Sorting on keterangan != "Setoran" puts Setoran first, since false sorts before true, so
        // j1 is Setoran and j2 is Modal.
        val (j1, j2) = toko.db.jurnalHeadDao().selectByRefType("JURNAL_UMUM").sortedBy { it.keterangan != "Setoran" }
        assertEquals(listOf(150000.0, 7000.0), listOf(j1.total, j2.total))

        // Riwayat terbaru dulu: j2 di atas; klik kartu j1 membuka rinciannya.
        rule.onNodeWithText("${j1.jurnalNo}  ·  ", substring = true).performClick(); rule.waitForIdle()
        rule.onNodeWithText("3111021001 Laba Ditahan").assertExists()
        rule.klik("TUTUP")
        // The newest entry comes first, so index 0 is j2, which is edited to 8000 on both sides.
        rule.onAllNodesWithContentDescription("Ubah")[0].performClick(); rule.waitForIdle()
        sel("Debet", 0).performTextReplacement("8000"); sel("Kredit", 1).performTextReplacement("8000")
        rule.klik("SIMPAN")
        // Each line has one side at zero, so debet + kredit gives its amount, which is expected to
        // be 8000 on both lines.
        assertEquals(listOf(8000.0, 8000.0), toko.db.jurnalDetailDao().selectByJurnalNo(j2.jurnalNo).map { it.debet + it.kredit })
        rule.onNodeWithText("8.000").assertExists()
        rule.onAllNodesWithContentDescription("Hapus")[0].performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        assertEquals(listOf(j1.jurnalNo), toko.db.jurnalHeadDao().selectByRefType("JURNAL_UMUM").map { it.jurnalNo })
        rule.onNodeWithText("${j2.jurnalNo}  ·  ", substring = true).assertDoesNotExist()
        // With j2 deleted, only j1 is left, so there is a single Posting button. After posting, j1
        // is expected to show no Ubah button.
        rule.onNodeWithContentDescription("Posting").performClick(); rule.waitForIdle()
        rule.onNodeWithText("Diposting").assertExists()
        rule.onNodeWithContentDescription("Ubah").assertDoesNotExist()
    }
}
