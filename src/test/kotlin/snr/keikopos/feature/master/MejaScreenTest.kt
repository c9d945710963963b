/*
 * Runs the meja screen through the add dialog: empty-number rejection and two saves, one without a
 * name. It then searches, edits and deletes with the icon buttons, and checks each step against
 * mejaDao. Each icon button is also checked to be exactly 32 dp wide.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

/** Layar meja: nomor kosong ditolak, tambah, cari, ubah, hapus. */
class MejaScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()

    @AfterTest
    fun tutup() = toko.tutup()

    /**
     * Returns (nomor, nama) for every table in DAO order.
     */
    private fun meja() = toko.db.mejaDao().getAll().map { it.nomor to it.nama }

    @Test
    fun tambahCariUbahHapus() {
        rule.setContent { MejaScreen(onBack = {}) }
        // Each new table is entered through this dialog, which is opened again before the second
        // add.
        rule.klik("+ Tambah Meja")
        rule.klik("Simpan")
        rule.tampil("Nomor meja tidak boleh kosong")
        rule.isian("Nomor Meja").performTextInput("01")
        rule.isian("Nama (opsional)").performTextInput("Depan")
        rule.klik("Simpan")
        rule.klik("+ Tambah Meja")
        rule.isian("Nomor Meja").performTextInput("02")
        rule.klik("Simpan")
        // A name left blank is stored as an empty string, not null.
        assertEquals(listOf("01" to "Depan", "02" to ""), meja())

        rule.isian("Cari Meja").performTextInput("dep")
        rule.waitForIdle()
        // "dep" matches only the first table's name, so table 02, which has an empty name,
        // disappears.
        rule.onNodeWithText("02").assertDoesNotExist()
        // Tombol ikon tanpa teks selebar ikonnya (16 dp) dan jaraknya (2 × 8 dp), dan muat di kartu.
        rule.onNodeWithContentDescription("Edit").assertWidthIsEqualTo(32.dp).performClick(); rule.waitForIdle()
        rule.isian("Nama (opsional)").performTextReplacement("Teras")
        rule.klik("Simpan")
        assertEquals(listOf("01" to "Teras", "02" to ""), meja())

        // Searching "02" leaves only that table, so there is just one Hapus icon to find.
        rule.isian("Cari Meja").performTextReplacement("02")
        rule.onNodeWithContentDescription("Hapus").assertWidthIsEqualTo(32.dp).performClick(); rule.waitForIdle()
        // This second Hapus is the confirm button in the dialog opened by the icon.
        rule.klik("Hapus")
        assertEquals(listOf("01" to "Teras"), meja())
    }
}
