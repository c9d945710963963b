/*
 * Checks the user master screen end to end: an empty user id and a missing level are rejected,
 * then a user is saved, found, renamed and deleted, and deleting the last remaining user is
 * refused. A second test calls UserRepository directly to show that saving an existing user id
 * overwrites that user. Both tests run on a fresh TokoMasterUji store; the screen test first seeds
 * two access levels and an "admin" user.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.UsersModel
import snr.keikopos.shared.repository.UserRepository

/**
 * Layar user: user id kosong ditolak, simpan, cari, ubah, hapus; user terakhir tidak boleh dihapus
 * dan user id tetap unik.
 */
class UserScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()
    /**
     * Declared after toko, so the repository is created only after the temporary store has been
     * opened.
     */
    private val repo = UserRepository()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun simpanCariUbahHapusDanSisakanSatu() {
        toko.db.hakAksesDao().upsert(HakAksesEntity(level = "Admin"))
        toko.db.hakAksesDao().upsert(HakAksesEntity(level = "Kasir"))
        toko.db.userDao().upsert(UserEntity(id = "U0", userId = "admin", userName = "Admin", level = "Admin"))
        rule.setContent { UserScreen(onBack = {}) }
        rule.klik("SIMPAN")
        rule.tampil("User id tidak boleh kosong")

        rule.isian("User ID").performTextInput("ani")
        rule.isian("Username").performTextInput("Ani")
        rule.isian("Password").performTextInput("1")
        rule.klik("SIMPAN")
        // With id, name and password filled but no level chosen, saving is still refused.
        rule.tampil("Pilih Level Akses")
        rule.onNodeWithText("Level Akses").performClick(); rule.waitForIdle()
        rule.onNodeWithText("Kasir").performClick(); rule.waitForIdle()
        rule.klik("SIMPAN")
        // The active users are listed with admin first, then the new user ani.
        assertEquals(listOf("admin", "ani"), repo.getActiveUsers().map { it.userId })

        rule.onNodeWithText("Cari nama / id…").performTextInput("ani")
        rule.waitForIdle()
        // The search "ani" must hide the Admin row, which leaves ani's Edit icon as the last one.
        rule.onNodeWithText("Admin").assertDoesNotExist()
        rule.onAllNodesWithContentDescription("Edit").onLast().performClick(); rule.waitForIdle()
        rule.isian("Username").performTextReplacement("Ani Baru")
        rule.klik("UPDATE")
        assertEquals("Ani Baru", repo.getActiveUsers().single { it.userId == "ani" }.userName)

        // The search still shows only ani, so the last Edit icon again opens ani.
        rule.onAllNodesWithContentDescription("Edit").onLast().performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        assertEquals(listOf("admin"), repo.getActiveUsers().map { it.userId })

        // The search field is found by its current text "ani" and cleared, so admin is listed
        // again.
        rule.isian("ani").performTextReplacement("")
        rule.onAllNodesWithContentDescription("Edit").onLast().performClick(); rule.waitForIdle()
        rule.klik("HAPUS")
        rule.konfirmasi("HAPUS")
        // Deleting the only remaining user shows this message and leaves admin in place.
        rule.tampil("Minimal harus ada satu user")
        assertEquals(listOf("admin"), repo.getActiveUsers().map { it.userId })
    }

    @Test
    fun userIdYangSamaMenimpaUserItu() {
        repo.saveUser(UsersModel(id = "A", userId = "budi", userName = "Budi", level = "Kasir"))
        repo.saveUser(UsersModel(id = "B", userId = "budi", userName = "Budi Dua", level = "Kasir"))
        // The second save has id B but the same user id "budi", and it updates row A instead of
        // adding a row: the result is one user, id A, named "Budi Dua".
        assertEquals(listOf("A" to "Budi Dua"), repo.getActiveUsers().map { it.id to it.userName })
    }
}
