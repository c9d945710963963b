/*
 * UI tests for start-up: a user login that reaches the main screen, and a master login against a
 * local cloud stub that stops at the expiry notice. When the object is built, it points user.dir
 * at a temporary folder, reloads the settings, resets the repository switcher and calls mulaiKoin,
 * all before any content is shown. Teardown undoes these steps. tampilkan hosts a screen inside
 * the theme and a Navigator, and keeps that navigator so tests can check lastItem.
 */
package snr.keikopos.feature

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.Rule
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.mulaiKoin
import snr.keikopos.security.LicenseExpiryGate
import snr.keikopos.stubs.cloud.ServerCloud

/** Awal program: login master (pesan galat, gerbang masa aktif) dan login user sampai layar utama. */
class MasukAplikasiTest {
    @get:Rule
    val rule = createComposeRule()
    private val folder = Files.createTempDirectory("masuk").toFile()
    /**
     * Read before the init block below changes user.dir, because Kotlin runs property initializers
     * and init blocks in the order they are written.
     */
    private val userDirLama = System.getProperty("user.dir")
    private val sesi = SessionManager.getInstance()
    /**
     * Set only once tampilkan's content has been composed; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navigator: Navigator

    init {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        RepositoryHelper.resetSwitcher()
        mulaiKoin()
    }

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        RepositoryHelper.resetSwitcher()
        System.setProperty("user.dir", userDirLama)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    private fun tampilkan(awal: Screen) = rule.setContent {
        ProvideKeikoPOSTheme { Navigator(awal) { navigator = it; CurrentScreen() } }
    }

    @Test
    fun loginUserDariSesiSampaiLayarUtama() {
        // Sesi sesudah login master: akun dan database toko dengan satu user.
        sesi.setMuEmail("uji@toko")
        sesi.setId("uid-uji")
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        DatabaseHelper.openFor("uji@toko").userDao()
            .upsert(UserEntity(id = "u1", userId = "kasir1", userName = "Kasir Satu", password = "123", level = "Admin"))
        tampilkan(LoginScreen("uid-uji"))

        // The stored password is 123, so 999 is expected to fail.
        rule.onNodeWithText("Password").performTextInput("999")
        rule.onNodeWithText("MASUK").performClick()
        // runCatching turns the failed assertion into false, so waitUntil keeps polling until the
        // error text shows up or 5 seconds pass.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("User atau password salah").assertExists() }.isSuccess }

        rule.onNodeWithText("Password").performTextReplacement("123")
        rule.onNodeWithText("MASUK").performClick()
        // A correct login is expected to navigate to MainScreen and copy the user's userId and
        // level into the session.
        rule.waitUntil(5_000) { navigator.lastItem is MainScreen }
        assertEquals("kasir1", sesi.userId)
        assertEquals("Admin", sesi.level)
    }

    @Test
    fun loginMasterBerhentiDiPemberitahuanMasaAktif() {
        // Binding port 0 gets a free port; the socket is closed right away so the stub can bind to
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        val cloud = ServerCloud(folder.resolve("cloud"), mapOf("toko@contoh.id" to "rahasia")).mulai(port, "127.0.0.1")
        try {
            sesi.cloudServerUrl = "http://localhost:$port"
            tampilkan(LoginMasterScreen(autoLogin = false))

            // With both fields empty, the validation message is expected straight away.
            rule.onNodeWithText("LOGIN").performClick()
            rule.onNodeWithText("Masukkan Email dan Password").assertExists()

            rule.onNodeWithText("Email").performTextInput("toko@contoh.id")
            rule.onNodeWithText("Password").performTextInput("keliru")
            rule.onNodeWithText("LOGIN").performClick()
            rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Email atau Password salah.").assertExists() }.isSuccess }

            rule.onNodeWithText("Password").performTextReplacement("rahasia")
            rule.onNodeWithText("LOGIN").performClick()
            // With the right password, the screen is expected to show the expiry notice and stay
            // on LoginMasterScreen. LicenseExpiryGate must judge the muExpired stored by the login
            // as expired.
            rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("Masa Aktif Habis").assertExists() }.isSuccess }
            assertIs<LoginMasterScreen>(navigator.lastItem)
            assertTrue(LicenseExpiryGate.periksa(sesi.muExpired).kedaluwarsa)
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            cloud.stop(0, 0)
        }
    }
}
