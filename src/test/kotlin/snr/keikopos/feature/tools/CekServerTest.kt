/*
 * Checks checkServerConnection against a real local HTTP server. A shop server started on a free
 * port with ruteToko answers the CLOUD_VPS check, which sets the shared toast level to Success.
 * Once the server is stopped, the same check yields Danger, and STAND_ALONE yields Info.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.ruteToko

/** Tombol "Cek Koneksi": server toko hidup dilaporkan OK, server mati gagal, STAND_ALONE tak dicek. */
class CekServerTest {
    private val toko = TokoToolsUji()
    /**
     * A separate database file inside the shop folder is the server's store.
     */
    private val serverDb = KeikoDatabase(toko.folder.resolve("server.db").path)
    private val scope = CoroutineScope(Dispatchers.Default)

    @AfterTest
    fun tutup() {
        // The scope is cancelled first, then the server database is closed, then the shop folder
        // holding it is removed.
        scope.cancel()
        serverDb.close()
        toko.tutup()
    }

    @Test
    fun cekKoneksiMenurutModeDanServer() = runBlocking {
        // Port 0 lets the OS pick a free port; the socket is closed right away so the server can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing { ruteToko({ serverDb }, { _, _ -> }, { false }) }
        }.start(wait = false)
        SessionManager.getInstance().cloudServerUrl = "http://127.0.0.1:$port"
        val level = mutableStateOf(ToastLevel.Info)
        // Local helper: each check gets a fresh mode and message state but shares the same level.
        suspend fun cek(mode: String) =
            checkServerConnection(mutableStateOf(mode), mutableStateOf(""), scope, level, SnackbarHostState())

        cek("CLOUD_VPS")
        assertEquals(ToastLevel.Success, level.value)
        // Stopping with zero grace and timeout makes the next check fail at once.
        server.stop(0, 0)
        cek("CLOUD_VPS")
        assertEquals(ToastLevel.Danger, level.value)
        // The level is Danger before this call, so Info shows that the call set it rather than
        // leaving it.
        cek("STAND_ALONE")
        assertEquals(ToastLevel.Info, level.value)
    }
}
