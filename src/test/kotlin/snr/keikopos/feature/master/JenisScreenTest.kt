/*
 * Holds two tests for the jenis master. The screen test goes through empty-code rejection, save,
 * search, update and delete, and checks each step through JenisRepository. The repository test
 * saves twice with the same kode and shows that kode, not id, decides which row is written.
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
import org.junit.Rule
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.shared.repository.JenisRepository

/** Layar jenis: kode kosong ditolak, simpan, cari, ubah, hapus; kode unik (kode sama = baris sama). */
class JenisScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()
    private val repo = JenisRepository()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun simpanCariUbahHapus() {
        // MKN is seeded so there is a row that the search must hide and the delete must leave
        // alone.
        toko.db.jenisDao().upsert(JenisEntity("MKN", "Makanan"))
        rule.setContent { JenisScreen(onBack = {}) }
        rule.klik("SIMPAN")
        rule.tampil("Kode tidak boleh kosong")

        rule.isian("Kode").performTextInput("K1")
        rule.isian("Nama Jenis").performTextInput("snack")
        rule.klik("SIMPAN")
        // The name typed as "snack" is stored as "Snack", with its first letter upper-cased.
        assertEquals(listOf("K1" to "Snack", "MKN" to "Makanan"), repo.getJenisList().map { it.kode to it.nama }.sortedBy { it.first })

        rule.isian("Cari Daftar Jenis").performTextInput("sna")
        rule.waitForIdle()
        rule.onNodeWithText("Makanan").assertDoesNotExist()
        // Clicking a row loads it into the form, and the test waits for that before editing.
        rule.onNodeWithText("Snack").performClick()
        rule.waitForIdle()
        rule.isian("Nama Jenis").performTextReplacement("cemilan")
        rule.klik("UPDATE")
        // Lowercase input is capitalised again on update.
        assertEquals("Cemilan", repo.getJenisList().single { it.kode == "K1" }.nama)

        // Clears the search, because "Cemilan" does not contain "sna" and would otherwise stay
        // hidden.
        rule.isian("Cari Daftar Jenis").performTextReplacement("")
        rule.onNodeWithText("Cemilan").performClick()
        rule.waitForIdle()
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        assertEquals(listOf("MKN"), repo.getJenisList().map { it.kode })
    }

    @Test
    fun kodeSamaMenimpaBarisYangSama() {
        repo.saveJenis(snr.keikopos.models.JenisModel("K1", "Lama"))
        // A different id with the same kode still overwrites the row from the first save, leaving
        // a single K1 row.
        repo.saveJenis(snr.keikopos.models.JenisModel("K1", "Baru", id = "lain"))
        assertEquals(listOf("K1" to "Baru"), repo.getJenisList().map { it.kode to it.nama })
    }
}
