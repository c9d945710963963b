/*
 * Registers the store-data HTTP routes on a Ktor Route. Every handler fetches the database through
 * db() at request time, so a replaced database file is served from then on. Sync requests and
 * replies travel as PaketBaris JSON through BarisSinkron.json and the shared balas helper. The
 * device and whole-database endpoints answer in plain text, JSON or raw bytes. Only the upload
 * route checks a confirmation header, and only it calls gantiDb.
 */
package snr.keikopos.services

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import snr.keikopos.db.KeikoDatabase

/**
 * Rute HTTP data toko, dipakai server LAN ([ServerManager]) dan server cloud:
 *  - `GET /sync` → identitas database server;
 *  - `GET /sync/{tabel}?u=&r=&batas=` → baris yang berubah sesudah kursor;
 *  - `POST /sync/{tabel}` → terima baris klien (yang lebih baru menang);
 *  - `GET /api/Database/Download?gz=1` dan `POST /api/Database/Upload` → tukar file database
 *    utuh seperti [DatabaseTransferService] memanggilnya;
 *  - `GET /api/Perangkat/{terminalId}` dan `POST /api/Perangkat` → daftar Terminal ID toko
 *    ([TerminalIdPerangkat]).
 * [db] memberi database toko yang dilayani, [gantiDb] mengganti filenya dengan kiriman milik
 * tenant yang dikonfirmasi, [emailSah] memeriksa email konfirmasi kiriman itu.
 */
fun Route.ruteToko(db: () -> KeikoDatabase, gantiDb: (email: String, isi: ByteArray) -> Unit, emailSah: (String) -> Boolean) {
    get("/api/ping") { call.respondText("OK") }
    get("/sync") { balas(PaketBaris(db = BarisSinkron.dbId(db()))) }
    get("/sync/{tabel}") {
        val t = call.parameters["tabel"].orEmpty()
        val q = call.request.queryParameters
        val d = db()
        // Missing or unparsable u and r become 0, so a bare request reads from the start. batas
        // defaults to BarisSinkron.BATAS and is clamped to 0..BATAS, so batas=-3 becomes 0 and an
        // oversized value becomes BATAS.
        val baris = BarisSinkron.baca(
            d, t, q["u"]?.toLongOrNull() ?: 0, q["r"]?.toLongOrNull() ?: 0,
            (q["batas"]?.toIntOrNull() ?: BarisSinkron.BATAS).coerceIn(0, BarisSinkron.BATAS),
        )
        // The reply's u and r come from the last row sent and give the client its next cursor. An
        // empty batch returns 0 for both.
        balas(PaketBaris(BarisSinkron.dbId(d), baris.map(BarisSinkron::keObjek), baris.lastOrNull()?.u ?: 0, baris.lastOrNull()?.r ?: 0))
    }
    post("/sync/{tabel}") {
        val t = call.parameters["tabel"].orEmpty()
        val masuk = BarisSinkron.json.decodeFromString<PaketBaris>(call.receiveText())
        val d = db()
        // Rows are applied with paksa = false and urutBaru = true, whereas the client pull uses
        // urutBaru = false. The reply carries only the applied count n and the database id.
        val n = BarisSinkron.terapkan(d, t, masuk.baris, paksa = false, urutBaru = true)
        balas(PaketBaris(db = BarisSinkron.dbId(d), diterapkan = n))
    }
    get("/api/Perangkat/{terminalId}") {
        val p = TerminalIdPerangkat.cari(db(), call.parameters["terminalId"].orEmpty())
        // An unused Terminal ID answers 404 with a text body, which TerminalIdPerangkat.cari on
        // the client side turns into null.
        if (p == null) call.respondText("Terminal ID belum dipakai", status = HttpStatusCode.NotFound)
        else call.respondText(BarisSinkron.json.encodeToString(PerangkatTerikat.serializer(), p), ContentType.Application.Json)
    }
    post("/api/Perangkat") {
        // daftarkan also frees any earlier Terminal ID held by the same deviceId.
        TerminalIdPerangkat.daftarkan(db(), BarisSinkron.json.decodeFromString(PerangkatTerikat.serializer(), call.receiveText()))
        call.respondText("OK")
    }
    get("/api/Database/Download") {
        // Salinan utuh yang konsisten (termasuk isi WAL) dibuat dengan VACUUM INTO.
        val tmp = File.createTempFile("keiko-unduh", ".db").also { it.delete() }
        // The temp path was deleted just before, so VACUUM INTO writes a fresh file there. The
        // finally block removes it whether the vacuum or the read fails.
        val bytes = try {
            db().tulis("VACUUM INTO ?", tmp.path)
            tmp.readBytes()
        } finally {
            tmp.delete()
        }
        // Only the exact value "1" turns on compression. The X-Keiko-Gzip header then tells the
        // client to decompress the body.
        val gz = call.request.queryParameters["gz"] == "1"
        if (gz) call.response.header("X-Keiko-Gzip", "1")
        call.respondBytes(if (gz) DbGzip.kompres(bytes) else bytes, ContentType.Application.OctetStream)
    }
    post("/api/Database/Upload") {
        // An absent header becomes the empty string and is passed to emailSah like any other
        // value.
        val email = call.request.header("X-Keiko-Konfirmasi").orEmpty()
        if (!emailSah(email)) {
            call.respondText("Email konfirmasi tidak cocok dengan tenant server", status = HttpStatusCode.Forbidden)
            return@post
        }
        val mentah = call.receive<ByteArray>()
        // This mirrors the download side: the same header value decides whether DbGzip.dekompres
        // runs before validation.
        val bytes = if (call.request.header("X-Keiko-Gzip") == "1") DbGzip.dekompres(mentah) else mentah
        // Rejects bodies under 100 bytes, and bodies whose first 16 bytes are not the SQLite
        // header string including its trailing NUL. Both checks happen before the stored file is
        // touched.
        if (bytes.size < 100 || !bytes.copyOfRange(0, 16).contentEquals("SQLite format 3\u0000".toByteArray())) {
            call.respondText("Berkas bukan database SQLite", status = HttpStatusCode.BadRequest)
            return@post
        }
        // Reached only after both the email check and the file signature check pass.
        gantiDb(email, bytes)
        call.respondText("DB diterima (${bytes.size} byte)")
    }
}

/**
 * Shared JSON responder for the sync routes, so every PaketBaris reply goes through the same
 * serializer settings.
 */
private suspend fun RoutingContext.balas(p: PaketBaris) =
    call.respondText(BarisSinkron.json.encodeToString(PaketBaris.serializer(), p), ContentType.Application.Json)
