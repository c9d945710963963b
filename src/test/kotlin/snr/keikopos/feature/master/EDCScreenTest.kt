/*
 * Runs the EDC screen through one round: empty-name rejection, two saves with auto-filled account
 * codes, search, rename and delete. Each result is read straight from the account table. An EDC
 * entry is an account row whose header is 111102, so saving and deleting on this screen add and
 * remove account rows.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performImeAction
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.DatabaseHelper

/** Layar EDC: bank kosong ditolak, kode akun berikutnya terisi sendiri, simpan, cari, ubah, hapus (akun CoA ikut terhapus). */
class EDCScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()

    @AfterTest
    fun tutup() = toko.tutup()

    /**
     * Returns (kodeAkun, nama) for every account under header 111102, in the order selectAllList
     * returns them.
     */
    private fun edc() = DatabaseHelper.database.akunDao().selectAllList().filter { it.header == 111102 }.map { it.kodeAkun to it.nama }

    @Test
    fun simpanCariUbahHapus() {
        rule.setContent { EDCScreen(onBack = {}) }
        // Waits so the screen's auto-filled next code is in place before the first click.
        rule.waitForIdle()
        rule.klik("Simpan")
        rule.tampil("Nama Bank tidak boleh kosong")
        // A rejected save writes no account row.
        assertEquals(emptyList(), edc())
        rule.isian("Bank/QRIS").performTextInput("BCA")
        rule.klik("Simpan")
        // The first save takes the code that was filled in when the screen opened, 1111021.
        assertEquals(listOf("1111021" to "BCA"), edc())
        rule.isian("Bank/QRIS").performTextInput("BRI")
        rule.klik("Simpan")
        // Sesudah simpan, kode berikutnya diisi dengan akhiran empat angka (computeNextSuffix tingkat atas).
        assertEquals(listOf("1111020002" to "BRI", "1111021" to "BCA"), edc())

        // Switches to the list view, where the search field and rows live.
        rule.onNodeWithContentDescription("Lihat EDC").performClick(); rule.waitForIdle()
        rule.isian("Cari EDC").performTextInput("bri")
        rule.waitForIdle()
        rule.onNodeWithText("BCA").assertDoesNotExist()
        rule.onNodeWithText("BRI").performClick(); rule.waitForIdle()
        rule.isian("Bank/QRIS").performTextReplacement("BRI Syariah")
        rule.klik("Update")
        // toMap looks the entry up by code, so the assertion does not depend on list order.
        assertEquals("BRI Syariah", edc().toMap()["1111020002"])

        // Typing the code and sending the IME action loads that entry into the form. Hapus then
        // acts on it, with no confirmation dialog.
        rule.isian("Kode EDC").performTextReplacement("1111020002")
        rule.isian("Kode EDC").performImeAction()
        rule.waitForIdle()
        rule.klik("Hapus")
        // The account row for 1111020002 is removed, and only the first entry is left.
        assertEquals(listOf("1111021" to "BCA"), edc())
    }
}
