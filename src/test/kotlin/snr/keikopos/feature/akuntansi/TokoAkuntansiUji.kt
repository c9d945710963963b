/*
 * A shared fixture for accounting tests. When built, it points user.dir at a temporary folder,
 * reloads the settings, opens a shop database through DatabaseHelper for a fixed email, seeds the
 * chart of accounts and the connected accounts, and sets the session user to admin. Tests must
 * call tutup in AfterTest. tutup closes the database, restores user.dir and deletes the folder.
 * The klik and isian helpers below find Compose nodes by their text.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.db.seeder.ConnectedAccountSeeder

/** Toko uji: folder kerja sementara, database toko baru dengan CoA dan Connected Account dasar. */
class TokoAkuntansiUji {
    private val folder = Files.createTempDirectory("akuntansi").toFile()
    /**
     * Read before the init block changes user.dir, because property initializers run in the order
     * they are written.
     */
    private val userDirLama = System.getProperty("user.dir")
    /**
     * Assigned once, in init, from openFor; the tests read their results through it.
     */
    val db: KeikoDatabase

    init {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        // Set before openFor is called.
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("uji@toko")
        CoASeeder.seed(db, null)
        ConnectedAccountSeeder.seed(db)
        SessionManager.getInstance().userId = "admin"
    }

    /** Jurnal [no] apa adanya (tanpa pemeriksaan) dengan baris (akun, debet, kredit). */
    fun jurnal(no: String, tanggal: String, vararg baris: Triple<String, Double, Double>) = db.jurnalHeadDao().simpan(
        JurnalHeadEntity(jurnalNo = no, tanggal = tanggal),
        baris.mapIndexed { i, (k, d, c) -> JurnalDetailEntity(jurnalNo = no, urutan = i, kodeAkun = k, debet = d, kredit = c) },
    )

    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }
}

/** Klik node terakhir bertulisan [teks] (tombol dialog menimpa tombol layar) lalu tunggu tenang. */
fun ComposeContentTestRule.klik(teks: String) {
    // onLast picks the last matching node, which is a dialog's button when one is showing.
    // waitForIdle lets recomposition finish before the next lookup.
    onAllNodesWithText(teks).onLast().performClick(); waitForIdle()
}

/** Kotak isian berlabel [label]. */
fun ComposeContentTestRule.isian(label: String) = onNode(hasText(label) and hasSetTextAction())
