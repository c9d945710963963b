/*
 * Checks whether a server answers a single ping request, and stops the local server service on a
 * background thread.
 */
package snr.keikopos.feature.tools

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.services.ServerManager

/** True bila server di [baseUrl] menjawab `GET /api/ping` dengan status 2xx. */
suspend fun isServerReachable(baseUrl: String): Boolean = try {
    HttpClient(CIO).use { it.get("${baseUrl.trimEnd('/')}/api/ping").status.isSuccess() }
} catch (e: Exception) {
    // Any exception, such as a refused connection or a malformed URL, counts as unreachable.
    false
}

/** Cek koneksi tombol "Cek Koneksi": sama dengan [isServerReachable]. */
suspend fun isConnected(baseUrl: String): Boolean = isServerReachable(baseUrl)

/** Matikan server lokal mesin ini dan cabut layanannya ([ServerManager.lepasLayanan]). */
suspend fun stopLocalServerService(): String = withContext(Dispatchers.IO) { ServerManager.lepasLayanan() }
