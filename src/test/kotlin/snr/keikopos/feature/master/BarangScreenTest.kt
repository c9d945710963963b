/*
 * Runs the item master screen through one whole round: empty-code rejection, duplicate-code
 * rejection, save with price, search, edit with a variant, then delete. Each step is checked
 * against BarangRepository. The seeded B1 supplies the duplicate code and is the only item left at
 * the end.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.shared.repository.BarangRepository

/** Layar barang: kode kosong ditolak, simpan dengan harga, cari, ubah dengan varian, kode kembar ditolak, hapus. */
class BarangScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()
    private val repo = BarangRepository()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun simpanCariUbahVarianHapus() {
        // B1 is seeded so that the first real save hits the duplicate-code check.
        toko.db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Kopi"))
        rule.setContent { BarangScreen(onBack = {}) }
        // Saving the empty form must stop at the kode check.
        rule.klik("SIMPAN")
        rule.tampil("Kode tidak boleh kosong")
        rule.isian("Kode").performTextInput("B1")
        rule.isian("Nama Barang").performTextInput("Teh")
        rule.klik("SIMPAN")
        // B1 already belongs to the seeded item, so the save is refused and the form keeps its
        // input.
        rule.tampil("Kode B1 sudah dipakai")
        // Only the code changes to B2; the name Teh typed earlier stays in the form.
        rule.isian("Kode").performTextReplacement("B2")
        rule.isian("Harga Jual").performTextReplacement("5000")
        rule.klik("SIMPAN")
        // The price typed into Harga Jual comes back as harga on the model.
        assertEquals(5000.0, repo.getBarangModel("B2")?.harga)

        // The lowercase search still finds Teh and hides Kopi, so matching ignores case.
        rule.isian("Cari Daftar Barang").performTextInput("teh")
        rule.waitForIdle()
        rule.onNodeWithText("Kopi").assertDoesNotExist()
        // Clicking a list row loads that item into the form for editing.
        rule.onNodeWithText("Teh").performClick(); rule.waitForIdle()
        rule.isian("Nama Barang").performTextReplacement("Teh Manis")
        rule.isian("Nama Varian").performTextInput("Dingin")
        // The variant is checked before UPDATE is clicked, so adding a variant is saved on its
        // own.
        rule.onNodeWithContentDescription("Tambah varian").performClick(); rule.waitForIdle()
        assertEquals(listOf("Dingin"), repo.getVarianByBarang("B2").map { it.attr1 })
        rule.klik("UPDATE")
        assertEquals("Teh Manis", repo.getBarangModel("B2")?.nama)

        // Selecting by the new name shows that the list refreshed after the update.
        rule.onNodeWithText("Teh Manis").performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        // Only the seeded B1 remains once B2 is deleted.
        assertEquals(listOf("B1"), repo.getBarangMasterList().map { it.kode })
    }
}
