/*
 * Runs the ServerCloud server on a free local port and logs in through RemoteAuthRepository over a
 * real CIO HTTP client. A wrong password is refused. A correct login succeeds, but the licence it
 * returns is always expired and has no token, and refreshLicense gives an expired licence too.
 * Fields start the server before the client is built, and tutup closes the client before stopping
 * the server.
 */
package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import snr.keikopos.security.LicenseExpiryGate
import snr.keikopos.security.LicenseStatus
import snr.keikopos.shared.repository.RemoteAuthRepository
import snr.keikopos.stubs.cloud.ServerCloud

/** Stand-in server cloud: login biasa, tetapi setiap jawaban lisensi menolak. */
class ServerCloudTest {
    private val folder = Files.createTempDirectory("cloud").toFile()
    /**
     * Opens a socket on port 0 so the system picks a free port, then closes it so the server can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The server knows one account, given as an email-to-password map.
     */
    private val server = ServerCloud(folder, mapOf("toko@contoh.id" to "rahasia")).mulai(port, "127.0.0.1")
    private val http = HttpClient(CIO)
    private val auth = RemoteAuthRepository(http, "http://localhost:$port")

    @AfterTest
    fun tutup() {
        http.close()
        server.stop(0, 0)
        folder.deleteRecursively()
    }

    @Test
    fun loginDitolakAtauBerakhirKedaluwarsa() = runBlocking {
        // A wrong password returns success = false and a message for the user instead of throwing.
        val salah = auth.loginMaster("toko@contoh.id", "keliru")
        assertFalse(salah.success)
        assertEquals("Email atau Password salah.", salah.message)

        // !! fails the test if a correct login returns no user.
        val user = auth.loginMaster("toko@contoh.id", "rahasia").user!!
        assertEquals(LicenseStatus.EXPIRED, LicenseExpiryGate.periksa(user.expired).status)
        assertNull(user.licenseToken)
        // refreshLicense may return null. With ?. a null result gives UNKNOWN, so this line also
        // shows that a result came back.
        assertEquals(LicenseStatus.EXPIRED, LicenseExpiryGate.periksa(auth.refreshLicense("toko@contoh.id")?.expired).status)
    }
}
