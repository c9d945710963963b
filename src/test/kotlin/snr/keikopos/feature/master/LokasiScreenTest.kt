/*
 * Runs the lokasi master screen through empty-code rejection, save, search, update and delete, and
 * checks each step through LokasiRepository. It ends by trying to delete the only remaining
 * location, which must be refused with a message while the row stays.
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
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.shared.repository.LokasiRepository

/** Layar lokasi: kode kosong ditolak, simpan, cari, ubah, hapus; lokasi terakhir tidak boleh dihapus. */
class LokasiScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()
    private val repo = LokasiRepository()

    @AfterTest
    fun tutup() = toko.tutup()

    /**
     * Clicks a list row by its text and waits until the form has loaded it.
     */
    private fun pilih(nama: String) { rule.onNodeWithText(nama).performClick(); rule.waitForIdle() }

    @Test
    fun simpanCariUbahHapusDanSisakanSatu() {
        // GDG is seeded so a location remains after TK1 is deleted, which sets up the
        // last-location check.
        toko.db.lokasiDao().upsert(LokasiEntity("GDG", "Gudang"))
        rule.setContent { LokasiScreen(onBack = {}) }
        rule.klik("SIMPAN")
        rule.tampil("Kode tidak boleh kosong")

        rule.isian("Kode").performTextInput("TK1")
        rule.isian("Nama Lokasi").performTextInput("Toko")
        rule.klik("SIMPAN")
        // Not sorted: the repository is expected to return GDG before TK1.
        assertEquals(listOf("GDG" to "Gudang", "TK1" to "Toko"), repo.getLokasiList().map { it.kode to it.nama })

        // The lowercase partial search hides Gudang, so matching ignores case.
        rule.isian("Cari").performTextInput("tok")
        rule.waitForIdle()
        rule.onNodeWithText("Gudang").assertDoesNotExist()
        pilih("Toko")
        rule.isian("Nama Lokasi").performTextReplacement("Toko Baru")
        rule.klik("UPDATE")
        assertEquals("Toko Baru", repo.getLokasiList().single { it.kode == "TK1" }.nama)

        // The row now shows the updated name, so the list refreshed after UPDATE.
        pilih("Toko Baru")
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        assertEquals(listOf("GDG"), repo.getLokasiList().map { it.kode })

        // Clears the search, because "Gudang" does not match "tok" and would otherwise stay
        // hidden.
        rule.isian("Cari").performTextReplacement("")
        pilih("Gudang")
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        // Even after confirmation, deleting the last location only shows this message.
        rule.tampil("Minimal harus ada satu lokasi")
        assertEquals(listOf("GDG"), repo.getLokasiList().map { it.kode })
    }
}
