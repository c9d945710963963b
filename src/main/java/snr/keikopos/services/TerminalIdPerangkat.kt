/*
 * Binds a Terminal ID to this device in the store's shared list and reads that list back. simpan
 * and cari pick a backend the same way. When serverAktif returns an address they use the remote
 * data server over /api/Perangkat. Otherwise, when the mode uses a local server, they use this
 * machine's own PerangkatTerikat table. In any other mode there is no shared list. The table is
 * created on demand before every local read or write.
 */
package snr.keikopos.services

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.net.InetAddress
import kotlinx.serialization.Serializable
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase

/** Perangkat yang memakai sebuah Terminal ID (satu Terminal ID satu perangkat per toko). */
@Serializable
data class PerangkatTerikat(
    val terminalId: String = "",
    val deviceId: String = "",
    val hardwareId: String? = null,
    val deviceName: String? = null,
)

/**
 * Terminal ID perangkat ini. Di mode server daftar Terminal ID toko dipegang server data
 * (`/api/Perangkat`, lihat [ruteToko]); host LAN memegangnya di databasenya sendiri; STAND_ALONE
 * hanya punya satu perangkat.
 */
object TerminalIdPerangkat {
    /** Simpan [terminalId] untuk perangkat ini di daftar toko dan di sesi. */
    suspend fun simpan(terminalId: String): Boolean {
        val s = SessionManager.getInstance()
        // The host name is optional, and a failed lookup leaves deviceName null.
        val p = PerangkatTerikat(terminalId, s.deviceId, s.hardwareId, runCatching { InetAddress.getLocalHost().hostName }.getOrNull())
        // Setup errors thrown by serverAktif propagate out of simpan.
        val server = SinkronData.serverAktif()
        if (server != null) {
            val respon = SinkronData.http.post("$server/api/Perangkat") {
                setBody(TextContent(BarisSinkron.json.encodeToString(PerangkatTerikat.serializer(), p), ContentType.Application.Json))
            }
            // On a rejected POST the session's terminalId is left unchanged.
            if (!respon.status.isSuccess()) return false
        } else if (ModeKoneksi.memakaiServerLokal(s.operationMode)) {
            daftarkan(DatabaseHelper.database, p)
        }
        // Reached after success on either backend, and also when neither applies, so stand-alone
        // mode always stores the ID in the session.
        s.terminalId = terminalId
        return true
    }

    /** Perangkat yang memakai [terminalId] di daftar toko, atau null. */
    suspend fun cari(terminalId: String): PerangkatTerikat? {
        val server = SinkronData.serverAktif()
        if (server == null) {
            // Without a remote server, only local-server modes have a list; every other mode
            // reports no device.
            return if (ModeKoneksi.memakaiServerLokal(SessionManager.getInstance().operationMode)) cari(DatabaseHelper.database, terminalId) else null
        }
        val respon = SinkronData.http.get("$server/api/Perangkat/${terminalId.encodeURLPathPart()}")
        // 404 means the ID is unused. Any other failure status throws with the first part of the
        // body.
        if (respon.status == HttpStatusCode.NotFound) return null
        val teks = respon.bodyAsText()
        check(respon.status.isSuccess()) { "Server menjawab ${respon.status}: ${teks.take(200)}" }
        return BarisSinkron.json.decodeFromString(PerangkatTerikat.serializer(), teks)
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so this can run before every
     * query.
     */
    private fun siapkan(db: KeikoDatabase) = db.tulis(
        "CREATE TABLE IF NOT EXISTS PerangkatTerikat (terminalId TEXT PRIMARY KEY, deviceId TEXT, hardwareId TEXT, deviceName TEXT)"
    )

    internal fun cari(db: KeikoDatabase, terminalId: String): PerangkatTerikat? {
        siapkan(db)
        return db.satu<PerangkatTerikat>("SELECT * FROM PerangkatTerikat WHERE terminalId = ?", terminalId)
    }

    /** Daftarkan [p]; Terminal ID lama milik perangkat yang sama dilepas. */
    internal fun daftarkan(db: KeikoDatabase, p: PerangkatTerikat) {
        siapkan(db)
        db.transaksi {
            // Deleting by deviceId first frees the device's previous ID. INSERT OR REPLACE on the
            // terminalId key then takes the ID from any other device. For example, device A moving
            // from T1 to T2 removes T1, and if B held T2, B loses it.
            db.tulis("DELETE FROM PerangkatTerikat WHERE deviceId = ?", p.deviceId)
            db.tulis(
                "INSERT OR REPLACE INTO PerangkatTerikat (terminalId, deviceId, hardwareId, deviceName) VALUES (?, ?, ?, ?)",
                p.terminalId, p.deviceId, p.hardwareId, p.deviceName,
            )
        }
    }
}
