// STAND-IN for the store's cloud server, which can't be had here. Data calls do the real work on
// the stand-in's own SQLite store, <working folder>/cloud-stand-in/toko.db, through the program's
// own server routing (snr.keikopos.services.ruteToko: row sync and whole-database transfer).
// Sign-in is a plain stand-in over the accounts given at start (--akun email:password); an
// unknown email or a wrong password is refused. Registration adds an account in memory; a password
// reset only answers whether the email is known (nothing is sent). Every licence answer refuses: the account it
// returns on sign-in and on licence refresh carries an expiry already past and no licence token,
// so a master sign-in ends at the program's own expiry notice.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=snr.keikopos.stubs.cloud.ServerCloudKt \
//          -Dexec.args="--port 8090 --akun toko@contoh.id:rahasia"
// and set the program's cloud server URL (pengaturan.properties: cloud_server_url) to http://localhost:8090.
package snr.keikopos.stubs.cloud

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.services.ruteToko
import snr.keikopos.shared.repository.LoginMasterResponse

/** Stand-in server on its own store in [folder], with sign-in accounts [akunAwal] (email → password). */
class ServerCloud(private val folder: File, akunAwal: Map<String, String>) {
    private val akun: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(akunAwal)
    private val path = File(folder, "toko.db").path
    @Volatile private var db = KeikoDatabase(path)

    fun mulai(port: Int, host: String = "0.0.0.0", tunggu: Boolean = false): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = host) {
            routing {
                ruteToko({ db }, ::gantiDb) { it in akun }
                post("/api/Auth/LoginMaster") {
                    val isi = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val email = isi["email"]?.jsonPrimitive?.content.orEmpty()
                    val jawab = if (akun[email] != null && akun[email] == isi["password"]?.jsonPrimitive?.content)
                        LoginMasterResponse(success = true, message = "Login berhasil", token = UUID.randomUUID().toString(), user = akunMaster(email))
                    else LoginMasterResponse(success = false, message = "Email atau Password salah.")
                    call.respondText(
                        Json.encodeToString(LoginMasterResponse.serializer(), jawab), ContentType.Application.Json,
                        if (jawab.success) HttpStatusCode.OK else HttpStatusCode.Unauthorized,
                    )
                }
                post("/api/Auth/Register") {
                    val isi = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val email = isi["email"]?.jsonPrimitive?.content.orEmpty().trim()
                    val sandi = isi["password"]?.jsonPrimitive?.content.orEmpty()
                    val jawab = when {
                        email.isBlank() || sandi.isBlank() -> LoginMasterResponse(message = "Email dan password wajib diisi")
                        akun.putIfAbsent(email, sandi) != null -> LoginMasterResponse(message = "Email sudah terdaftar")
                        else -> LoginMasterResponse(success = true, message = "Akun $email terdaftar")
                    }
                    call.respondText(Json.encodeToString(LoginMasterResponse.serializer(), jawab), ContentType.Application.Json)
                }
                post("/api/Auth/ResetPassword") {
                    val email = Json.parseToJsonElement(call.receiveText()).jsonObject["email"]?.jsonPrimitive?.content.orEmpty().trim()
                    val jawab = if (email in akun) LoginMasterResponse(success = true, message = "Tautan atur ulang password dikirim ke $email")
                    else LoginMasterResponse(message = "Email tidak terdaftar")
                    call.respondText(Json.encodeToString(LoginMasterResponse.serializer(), jawab), ContentType.Application.Json)
                }
                post("/api/Auth/RefreshLicense") {
                    val email = Json.parseToJsonElement(call.receiveText()).jsonObject["email"]?.jsonPrimitive?.content.orEmpty()
                    if (email !in akun) call.respondText("Akun tidak dikenal", status = HttpStatusCode.NotFound)
                    else call.respondText(Json.encodeToString(UsersMasterModel.serializer(), akunMaster(email)), ContentType.Application.Json)
                }
            }
        }.start(wait = tunggu)

    /** The licence always refuses: expired yesterday, no licence token. */
    private fun akunMaster(email: String) = UsersMasterModel(
        uid = UUID.nameUUIDFromBytes(email.toByteArray()).toString(), email = email,
        expired = LocalDate.now().minusDays(1).toString(),
    )

    @Synchronized
    private fun gantiDb(email: String, isi: ByteArray) {
        db.close()
        File(path).writeBytes(isi)
        File("$path-wal").delete()
        File("$path-shm").delete()
        db = KeikoDatabase(path)
        println("[cloud stand-in] database replaced by $email (${isi.size} bytes)")
    }
}

fun main(args: Array<String>) {
    fun nilai(nama: String) = args.indices.filter { args[it] == nama && it + 1 < args.size }.map { args[it + 1] }
    val port = (nilai("--port").firstOrNull() ?: System.getProperty("port"))?.toIntOrNull() ?: 8090
    val akun = nilai("--akun").associate { it.substringBefore(':') to it.substringAfter(':') }
    val folder = File(System.getProperty("user.dir"), "cloud-stand-in")
    println("[cloud stand-in] http://0.0.0.0:$port, store ${folder.path}, accounts ${akun.keys}")
    ServerCloud(folder, akun).mulai(port, tunggu = true)
}
