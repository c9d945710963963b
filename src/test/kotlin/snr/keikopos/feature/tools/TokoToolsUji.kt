/*
 * Gives tools tests a throwaway shop. The constructor moves the working directory to a temp
 * folder, reloads settings, resets the repository switcher, sets the session email and opens that
 * email's database. tutup reverses the steps and deletes the folder. Layar wraps a composable as a
 * Voyager Screen so tests can host it in a Navigator.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import java.nio.file.Files
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper

/** Toko uji: folder kerja sementara (pengaturan, database, berkas perangkat) dan database toko baru. */
internal class TokoToolsUji(val email: String = "uji@toko") {
    val folder = Files.createTempDirectory("tools").toFile()
    /**
     * Captured before init runs, so tutup can restore it.
     */
    private val userDirLama = System.getProperty("user.dir")
    val db: KeikoDatabase

    init {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        RepositoryHelper.resetSwitcher()
        // Set before openFor, which opens the database for the same email.
        SessionManager.getInstance().muEmail = email
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor(email)
    }

    fun tutup() {
        // The database is closed before the folder that holds it is deleted, and the switcher is
        // reset again as at construction.
        DatabaseHelper.tutupUntukGantiFile()
        RepositoryHelper.resetSwitcher()
        System.setProperty("user.dir", userDirLama)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }
}

/** Layar navigator pembungkus isi uji, untuk layar yang membuka layar lain lewat navigator. */
internal class Layar(val isi: @Composable () -> Unit) : Screen {
    /**
     * Content only renders the wrapped composable.
     */
    @Composable
    override fun Content() = isi()
}
