/*
 * Sets up a throwaway store for the master-screen tests and adds short compose-rule helpers that
 * they share. The store switches the user.dir system property to a new temporary folder, reloads
 * the settings, opens the database for "uji@toko" and sets the session user to "admin". tutup
 * closes the database, restores the previous user.dir and deletes the folder, so it must run after
 * every test. The helpers advance the test clock by 4,500 ms around snackbar messages, so a
 * lingering message does not cover the next button.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.nio.file.Files
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase

/** Toko uji: folder kerja sementara, database toko baru dan user sesi "admin". */
class TokoMasterUji {
    private val folder = Files.createTempDirectory("master").toFile()
    /**
     * Kept so that tutup can restore the working directory that later tests expect.
     */
    private val userDirLama = System.getProperty("user.dir")
    val db: KeikoDatabase

    init {
        // user.dir is switched before the settings are reloaded and the database is opened, so
        // both run with the temporary folder as the working directory.
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("uji@toko")
        SessionManager.getInstance().userId = "admin"
    }

    fun tutup() {
        // The database is closed before its folder is deleted.
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }
}

/** Tunggu snackbar yang masih tampil hilang, klik tombol [teks] (digulir ke layar), lalu tunggu tenang. */
fun ComposeContentTestRule.klik(teks: String) {
    mainClock.advanceTimeBy(4_500); waitForIdle()
    // performScrollTo fails for a node outside a scrollable container, so that failure is ignored
    // and the click still happens.
    onNodeWithText(teks).also { runCatching { it.performScrollTo() } }.performClick(); waitForIdle()
}

/** Klik tombol konfirmasi [teks] di dialog (node terakhir bertulisan itu). */
fun ComposeContentTestRule.konfirmasi(teks: String) {
    onAllNodesWithText(teks).onLast().performClick(); waitForIdle()
}

/** Pesan [teks] tampil di snackbar; jam uji lalu dimajukan sampai snackbar itu hilang. */
fun ComposeContentTestRule.tampil(teks: String) {
    onNodeWithText(teks).assertExists()
    mainClock.advanceTimeBy(4_500); waitForIdle()
}

/** Kotak isian berlabel [label]. */
fun SemanticsNodeInteractionsProvider.isian(label: String) = onNode(hasText(label) and hasSetTextAction())
