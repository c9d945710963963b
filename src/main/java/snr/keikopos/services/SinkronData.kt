/*
 * Pulls and pushes one table's rows between this machine's open database and the session's data
 * server, in batches of up to BarisSinkron.BATAS. Each direction keeps a progress mark in
 * JejakSync. The mark's key is built from the local database id, server address, server database
 * id, direction and table, so a different server database starts from zero. The server database id
 * is cached per address, both in memory and in JejakSync. A pull that sees a different id drops
 * the cached id and fails, so the caller retries against the new database.
 */
package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase

/**
 * Sinkron baris tabel lokal dengan server data mode sesi ([BaseUrl.ROOT_URL]) lewat [ruteToko].
 * Nama tabel = nama @Tabel entity di db/entities. STAND_ALONE, dan mesin yang menjadi host
 * LOCAL_LAN sendiri, tidak punya server untuk disinkron: hasilnya 0.
 */
object SinkronData {
    /**
     * One shared client, created on first use and also used by TerminalIdPerangkat. A request may
     * run for two minutes, and a connect attempt gives up after eight seconds.
     */
    internal val http by lazy {
        HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = 120_000
                connectTimeoutMillis = 8_000
            }
        }
    }

    /** Identitas database server terakhir per alamat server. */
    private val idServer = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Tarik baris [tabel] yang berubah di server sejak tarikan terakhir; jumlah baris yang diterapkan. */
    suspend fun tarik(tabel: String): Int = tarikDari(tabel, paksa = false)

    /** Kirim baris lokal [tabel] yang berubah sejak kiriman terakhir; jumlah baris terkirim. */
    suspend fun kirim(tabel: String): Int = kirimDari(tabel, semua = false)

    /** Jumlah baris lokal [tabel] yang berubah sejak kiriman terakhir (0 bila tak ada server). */
    fun jumlahBelumTerkirim(tabel: String): Int {
        // Configuration errors and an unopened database are caught here and reported as 0 pending
        // rows instead of being thrown.
        val server = runCatching { serverAktif() }.getOrNull() ?: return 0
        val db = runCatching { DatabaseHelper.database }.getOrNull() ?: return 0
        // Falls back to the persisted id when the in-memory cache is empty, so the count uses the
        // same mark key that kirimDari writes.
        val id = idServer[server] ?: JejakSync.ambil(JejakSync.kunci("id", server)).orEmpty()
        val tanda = JejakSync.ambil(kunciJejak(db, server, id, "kirim", tabel))?.toLongOrNull() ?: 0
        return BarisSinkron.hitungSejak(db, tabel, tanda)
    }

    /**
     * Alamat server data sesi ini, atau null bila tidak ada yang disinkron. Melempar bila mode
     * server belum lengkap diatur.
     */
    internal fun serverAktif(): String? {
        val s = SessionManager.getInstance()
        return when (s.operationMode) {
            "LOCAL_LAN" -> {
                // LAN mode without an IP throws instead of returning null, so callers can tell a
                // setup gap apart from having nothing to sync.
                require(s.localServerIp.isNotBlank()) { "IP server lokal belum diatur" }
                // When the configured IP belongs to this machine, this machine is the host and
                // there is no server to sync with.
                if (ServerManager.apakahAlamatMesinSendiri(s.localServerIp)) null else BaseUrl.ROOT_URL
            }
            "CLOUD_VPS" -> BaseUrl.ROOT_URL.ifBlank { throw IllegalArgumentException("Alamat server cloud belum diatur") }
            else -> null
        }
    }

    /** [paksa]: tarik semua baris dari awal dan timpa versi lokal. */
    internal suspend fun tarikDari(tabel: String, paksa: Boolean): Int = withContext(Dispatchers.IO) {
        BarisSinkron.periksa(tabel)
        val server = serverAktif() ?: return@withContext 0
        val db = DatabaseHelper.database
        val id = ambilIdServer(server, segarkan = false)
        val kunci = kunciJejak(db, server, id, "tarik", tabel)
        // paksa discards the stored mark so the pull restarts from zero.
        val tanda = JejakSync.ambil(kunci)?.toLongOrNull()?.takeUnless { paksa }
        var u = tanda ?: 0
        // With a stored mark, r starts at Long.MAX_VALUE. With no mark both cursors start at 0.
        // For example, mark 1700 sends u=1700&r=9223372036854775807.
        var r = if (tanda != null) Long.MAX_VALUE else 0
        var n = 0
        while (true) {
            val p = minta("$server/sync/$tabel?u=$u&r=$r")
            // A reply from a different server database aborts the pull before any of its rows are
            // applied. The cached id is cleared, so the next ambilIdServer asks the server again.
            if (p.db != id) {
                idServer.remove(server)
                error("Database server berganti; ulangi sinkron")
            }
            // Rows are applied before the empty check, so an empty batch just adds 0.
            n += BarisSinkron.terapkan(db, tabel, p.baris, paksa, urutBaru = false)
            if (p.baris.isEmpty()) break
            u = p.u
            r = p.r
            // The mark is saved after every applied batch, so an interrupted pull resumes from the
            // last saved batch rather than from scratch.
            JejakSync.simpan(kunci, u.toString())
            // A batch shorter than BATAS means the server had no more rows. A batch of exactly
            // BATAS rows triggers another request, which may come back empty.
            if (p.baris.size < BarisSinkron.BATAS) break
        }
        n
    }

    /** [semua]: kirim semua baris lokal, juga yang sudah pernah terkirim (server melewati yang sudah ada). */
    internal suspend fun kirimDari(tabel: String, semua: Boolean): Int = withContext(Dispatchers.IO) {
        BarisSinkron.periksa(tabel)
        val server = serverAktif() ?: return@withContext 0
        val db = DatabaseHelper.database
        val id = ambilIdServer(server, segarkan = false)
        val kunci = kunciJejak(db, server, id, "kirim", tabel)
        // semua ignores the mark and resends every row from the start; the server skips the rows
        // it already has.
        val tanda = JejakSync.ambil(kunci)?.toLongOrNull()?.takeUnless { semua }
        var u = tanda ?: 0
        var r = if (tanda != null) Long.MAX_VALUE else 0
        var n = 0
        while (true) {
            val baris = BarisSinkron.baca(db, tabel, u, r, BarisSinkron.BATAS)
            if (baris.isEmpty()) break
            val p = minta("$server/sync/$tabel", PaketBaris(baris = baris.map(BarisSinkron::keObjek)))
            // Unlike in tarikDari, a changed server id only drops the cached id and the push
            // carries on.
            if (p.db != id) idServer.remove(server)
            // Counts the rows sent in this batch, not the count the server reports as applied.
            n += baris.size
            u = baris.last().u
            r = baris.last().r
            // The mark advances only after a successful POST, because a failed request throws from
            // minta before this line.
            JejakSync.simpan(kunci, u.toString())
            if (baris.size < BarisSinkron.BATAS) break
        }
        n
    }

    /** Identitas database server; [segarkan] = tanya server lagi walau sudah diketahui. */
    internal suspend fun ambilIdServer(server: String, segarkan: Boolean): String {
        // Without segarkan, a cached id is returned without any request.
        if (!segarkan) idServer[server]?.let { return it }
        val id = minta("$server/sync").db
        idServer[server] = id
        // The id is also persisted, so jumlahBelumTerkirim can build the same mark key without a
        // network call.
        JejakSync.simpan(JejakSync.kunci("id", server), id)
        return id
    }

    /**
     * Uses the local database's own id, so each local database keeps separate marks.
     */
    internal fun kunciJejak(db: KeikoDatabase, server: String, idServer: String, arah: String, tabel: String) =
        JejakSync.kunci(BarisSinkron.dbId(db), server, idServer, arah, tabel)

    private suspend fun minta(url: String, kirim: PaketBaris? = null): PaketBaris {
        // Sends a GET when there is nothing to send, otherwise a POST with the packet as JSON.
        val respon = if (kirim == null) http.get(url) else http.post(url) {
            setBody(TextContent(BarisSinkron.json.encodeToString(PaketBaris.serializer(), kirim), ContentType.Application.Json))
        }
        // The body is read before the status check so the error message can include up to 200
        // characters of it.
        val teks = respon.bodyAsText()
        check(respon.status.isSuccess()) { "Server menjawab ${respon.status}: ${teks.take(200)}" }
        return BarisSinkron.json.decodeFromString(PaketBaris.serializer(), teks)
    }
}
