/*
 * Owns a single embedded Ktor CIO server for LAN mode. It is held in one field guarded by the
 * object's monitor, so start, stop and the running check never interleave. Starting installs a
 * monitoring interceptor that reports each finished call to pengamat. It also mounts ruteToko with
 * this machine's open database, the file-replacement routine and a case-insensitive tenant-email
 * check. Replacing the database closes it, backs up and overwrites the tenant file, removes the
 * WAL side files and reopens it, in that order.
 */
package snr.keikopos.services

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.routing.routing
import java.net.InetAddress
import java.net.NetworkInterface
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseFileIO
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.getTenantDatabasePath
import snr.keikopos.global.AppState

/**
 * Server embedded mode LOCAL_LAN (Ktor CIO, port [PORT]): mesin host melayani perangkat lain di
 * jaringan toko dari database tokonya sendiri lewat [ruteToko].
 */
object ServerManager {
    const val PORT = 8080

    /**
     * Non-null exactly while a started server is held. startServer and stopServer are its only
     * writers.
     */
    private var server: EmbeddedServer<*, *>? = null

    /** Dipanggil tiap permintaan selesai dijawab (metode, jalur, status); dipasang perekam monitor. */
    @Volatile
    var pengamat: ((metode: String, jalur: String, status: Int) -> Unit)? = null

    /** Program desktop selalu bisa menjalankan server. */
    fun isSupported(): Boolean = true

    @Synchronized
    fun isRunning(): Boolean = server != null

    /** Nyalakan server; gagal (mis. port terpakai) hanya dicatat dan [isRunning] tetap false. */
    @Synchronized
    fun startServer() {
        // A second start while running does nothing, so this object binds at most one listener to
        // PORT.
        if (server != null) return
        server = try {
            embeddedServer(CIO, port = PORT, host = "0.0.0.0") {
                intercept(ApplicationCallPipeline.Monitoring) {
                    // proceed runs first so the response status exists when pengamat is called. A
                    // call with no status set is reported as 0.
                    proceed()
                    pengamat?.invoke(context.request.httpMethod.value, context.request.uri, context.response.status()?.value ?: 0)
                }
                // The tenant email is looked up again on every upload and compared ignoring case.
                // A null tenant never matches.
                routing { ruteToko(::dbHost, ::gantiDbHost) { it.equals(emailTenant(), ignoreCase = true) } }
            }.start(wait = false)
        } catch (e: Exception) {
            // The failure is only printed. server stays null, so isRunning reports false and a
            // later start can try again.
            println("[ServerManager] server gagal dinyalakan di port $PORT: ${e.message}")
            null
        }
    }

    @Synchronized
    fun stopServer() {
        // Allows a 500 ms grace period and a 2000 ms timeout for shutdown. The field is cleared
        // even when nothing was running.
        server?.stop(500, 2_000)
        server = null
    }

    /**
     * Mematikan server dan mencabut layanan sistem lama bila ada. Program ini tidak memasang
     * layanan sistem, jadi hanya server yang dimatikan.
     */
    fun lepasLayanan(): String {
        stopServer()
        return "tidak ada layanan terpasang"
    }

    /** True bila [ip] adalah alamat mesin ini (loopback atau alamat salah satu antarmukanya). */
    fun apakahAlamatMesinSendiri(ip: String): Boolean = runCatching {
        val alamat = InetAddress.getByName(ip.trim())
        // Unresolvable input makes runCatching yield false. A wildcard address counts as this
        // machine, just as loopback does.
        alamat.isLoopbackAddress || alamat.isAnyLocalAddress || NetworkInterface.getByInetAddress(alamat) != null
    }.getOrDefault(false)

    /** Tenant yang dilayani: dari registry server lokal, atau akun master sesi. */
    private fun emailTenant(): String? =
        PenyimpanPengaturan.ambil(K_EMAIL)?.takeIf { it.isNotBlank() } ?: SessionManager.getInstance().muEmail

    /** Database yang sedang dibuka sesi mesin host; sebelum login host, permintaan ditolak. */
    private fun dbHost(): KeikoDatabase = DatabaseHelper.database

    /**
     * Order matters here. The open database is closed before its file is touched. Reopening and
     * the AppState notice run in finally, so the host gets a database back even if the backup or
     * the write fails.
     */
    private fun gantiDbHost(email: String, isi: ByteArray) {
        val path = getTenantDatabasePath(email)
        DatabaseHelper.tutupUntukGantiFile()
        try {
            // A timestamped backup of the current file is taken before it is overwritten.
            DatabaseFileIO.buatCadangan(path, "bak-${System.currentTimeMillis()}")
            check(DatabaseFileIO.tulisBytes(path, isi)) { "Gagal menulis $path" }
            // The old database's -wal and -shm files are removed so the new file is opened without
            // the previous write-ahead log.
            DatabaseFileIO.hapus("$path-wal")
            DatabaseFileIO.hapus("$path-shm")
        } finally {
            DatabaseHelper.openFor(email)
            AppState.tandaiDbDiganti()
        }
    }

    /**
     * These settings keys are written by seedRegistryServerLokal. K_EMAIL is read back by
     * emailTenant to pick the served tenant.
     */
    internal const val K_EMAIL = "server_lokal_email"
    internal const val K_TOKEN = "server_lokal_token"
}

/** Catat akun master (dan token lisensinya) yang dilayani server lokal mesin ini. */
fun seedRegistryServerLokal(email: String, token: String?) {
    // A null token is passed to simpan as it is.
    PenyimpanPengaturan.simpan(ServerManager.K_EMAIL, email)
    PenyimpanPengaturan.simpan(ServerManager.K_TOKEN, token)
}
