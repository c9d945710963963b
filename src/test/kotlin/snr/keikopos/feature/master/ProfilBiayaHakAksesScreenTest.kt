/*
 * Drives the company, expense and access-level master screens through their buttons and labelled
 * fields, then checks the result in the session singleton, the store's database or a repository.
 * Each test builds a fresh TokoMasterUji and closes it afterwards, so no data carries over between
 * tests. The klik, tampil, isian and konfirmasi helpers advance the test clock past snackbars, so
 * a message from one step does not cover the next button.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.shared.repository.HakAksesRepository

/** Layar perusahaan, biaya dan hak akses lewat tombolnya. */
class ProfilBiayaHakAksesScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun perusahaanTersimpanKeSesi() {
        rule.setContent { PerusahaanScreen(onBack = {}) }
        rule.klik("SIMPAN")
        rule.tampil("Nama perusahaan tidak boleh kosong")
        rule.isian("Nama Perusahaan").performTextInput("Toko Maju")
        rule.isian("Tarif PPN (%)").performTextInput("11")
        rule.klik("SIMPAN")
        // klik does not wait for the save to finish, so the test polls the session for up to 5,000
        // ms until a company appears before reading it.
        rule.waitUntil(5_000) { SessionManager.getInstance().currentPerusahaan != null }
        // The rate typed as the text "11" is expected back as the number 11.0.
        assertEquals("Toko Maju" to 11.0, SessionManager.getInstance().currentPerusahaan!!.let { it.naPer to it.ppnVal })
    }

    @Test
    fun biayaDenganKodeBerikutnyaDiHeader() {
        CoASeeder.seed(toko.db, null)   // bagan akun toko baru, header-nya ikut terisi
        rule.setContent { BiayaScreen(onBack = {}) }
        rule.waitForIdle()
        rule.onNodeWithText("Header Akun").performClick(); rule.waitForIdle()
        rule.onNodeWithText("551101 - Harga Pokok Penjualan").performClick(); rule.waitForIdle()
        // Once header 551101 is chosen, no node reading "Kas" may remain on screen.
        rule.onNodeWithText("Kas").assertDoesNotExist()
        rule.klik("SIMPAN")
        rule.tampil("Nama tidak boleh kosong")
        rule.isian("Nama Biaya").performTextInput("Listrik")
        rule.klik("SIMPAN")
        // Typing appends to a field, so this yields "Air" only because a successful save clears
        // the name field; otherwise the second row would be "ListrikAir".
        rule.isian("Nama Biaya").performTextInput("Air")
        rule.klik("SIMPAN")
        val biaya = { toko.db.akunDao().selectAllList().filter { it.header == 551101 }.map { it.kodeAkun to it.nama } }
        // Each save takes the next code under the chosen header: Listrik gets 5511011002, and Air
        // gets the one after it, 5511011003.
        assertEquals(listOf("5511011002" to "Listrik", "5511011003" to "Air"), biaya())

        // The lower-case query "air" must still match "Air" while hiding "Listrik".
        rule.isian("Cari Daftar Biaya").performTextInput("air")
        rule.waitForIdle()
        rule.onNodeWithText("Listrik").assertDoesNotExist()
        rule.onNodeWithText("Air").performClick(); rule.waitForIdle()
        rule.isian("Nama Biaya").performTextReplacement("Air PDAM")
        rule.klik("UPDATE")
        // An update changes only the name; the code 5511011003 stays the same.
        assertEquals(listOf("5511011002" to "Listrik", "5511011003" to "Air PDAM"), biaya())
        rule.onNodeWithText("Air PDAM").performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        // konfirmasi clicks the last "HAPUS" node, which is the dialog button, because the
        // screen's own HAPUS button has the same text.
        rule.konfirmasi("HAPUS")
        assertEquals(listOf("5511011002" to "Listrik"), biaya())
    }

    @Test
    fun hakAksesSatuBarisPerLevel() {
        val repo = HakAksesRepository()
        rule.setContent { HakAksesScreen(onBack = {}) }
        rule.klik("SIMPAN")
        rule.tampil("Level tidak boleh kosong")
        rule.isian("Level").performTextInput("Kasir")
        rule.klik("Penjualan")
        rule.klik("SIMPAN")
        // The form is empty again after the first save, so the same level is typed a second time,
        // this time with only "Barang" ticked.
        rule.isian("Level").performTextInput("Kasir")
        rule.klik("Barang")
        rule.klik("SIMPAN")
        val kasir = toko.db.hakAksesDao().selectAllList().single()
        // Saving an existing level replaces its row and its permissions instead of adding a row or
        // merging them. The result is one row, with Barang allowed and Penjualan no longer
        // allowed.
        assertTrue(kasir.hasPermission("Barang") && !kasir.hasPermission("Penjualan"))

        rule.onNodeWithText("Kasir").performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        // The deletion is read back through HakAksesRepository, which must return an empty list.
        assertEquals(emptyList(), repo.getAllHakAkses())
    }
}
