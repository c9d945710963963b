/*
 * Talks to the cloud server over Ktor for master-account actions. Login, register and password
 * reset post a small JSON object through kirimJson. Their replies are decoded into
 * LoginMasterResponse even when the HTTP status is an error, so server rejections reach the caller
 * as data and only an undecodable reply throws. License refresh requires a success status.
 * Database upload sends raw bytes and reports the status and body text without decoding.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.UsersModel

/** Jawaban login master dari server cloud: akun, token sesi, dan data toko awal. */
@Serializable
data class LoginMasterResponse(
    val success: Boolean = false,
    val message: String? = null,
    val token: String? = null,
    val user: UsersMasterModel? = null,
    val users: List<UsersModel> = emptyList(),
    val perusahaan: List<PerusahaanModel> = emptyList(),
    val hakAkses: List<HakAksesModel> = emptyList(),
    /** Detik tunggu sebelum boleh mencoba lagi (setelah terlalu banyak percobaan). */
    val retryAfterDetik: Int? = null,
)

/** Jawaban server atas unggahan file database. */
data class HasilUnggahDb(val success: Boolean, val message: String)

/** Repository akun master; satu-satunya wujudnya bicara ke server cloud. */
typealias AuthRepository = RemoteAuthRepository

/**
 * Akun master di server cloud toko ([baseUrl], lihat `BaseUrl.BASE_URL`): login, refresh lisensi
 * dan unggah file database.
 */
class RemoteAuthRepository(private val client: HttpClient, private val baseUrl: String) {
    /**
     * Unknown fields in server replies are skipped, so added fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Login; jawaban penolakan (email/password salah) dikembalikan, gangguan jaringan dilempar. */
    suspend fun loginMaster(email: String, password: String): LoginMasterResponse {
        val respon = kirimJson("/api/Auth/LoginMaster", "email" to email, "password" to password)
        val teks = respon.bodyAsText()
        // The error message quotes the HTTP status and at most the first 200 characters of the
        // body.
        return runCatching { json.decodeFromString<LoginMasterResponse>(teks) }
            .getOrElse { error("Server menjawab ${respon.status}: ${teks.take(200)}") }
    }

    /** Data akun master terbaru (masa aktif, tipe, token lisensi). */
    suspend fun refreshLicense(email: String): UsersMasterModel? {
        val respon = kirimJson("/api/Auth/RefreshLicense", "email" to email)
        val teks = respon.bodyAsText()
        // A non-success status throws before decoding, so callers get either a parsed account or
        // an exception.
        check(respon.status.isSuccess()) { "Server menjawab ${respon.status}: ${teks.take(200)}" }
        return json.decodeFromString<UsersMasterModel>(teks)
    }

    /** Daftarkan akun master baru; penolakan (mis. email sudah terdaftar) dikembalikan. */
    suspend fun register(nama: String, email: String, password: String): LoginMasterResponse =
        jawabanAkun(kirimJson("/api/Auth/Register", "nama" to nama, "email" to email, "password" to password))

    /** Minta tautan atur ulang password dikirim ke email akun master. */
    suspend fun resetPassword(email: String): LoginMasterResponse =
        jawabanAkun(kirimJson("/api/Auth/ResetPassword", "email" to email))

    /**
     * Used by register and resetPassword under the same rule as loginMaster: any decodable body is
     * returned, whatever its status.
     */
    private suspend fun jawabanAkun(respon: HttpResponse): LoginMasterResponse {
        val teks = respon.bodyAsText()
        return runCatching { json.decodeFromString<LoginMasterResponse>(teks) }
            .getOrElse { error("Server menjawab ${respon.status}: ${teks.take(200)}") }
    }

    /** Unggah file database lokal ke server (menggantikan database server milik [email]). */
    suspend fun uploadDatabase(email: String, bytes: ByteArray): HasilUnggahDb {
        val respon = client.post("${baseUrl.trimEnd('/')}/api/Database/Upload") {
            // The account email goes in a confirmation header, because the body carries only the
            // file bytes.
            header("X-Keiko-Konfirmasi", email)
            setBody(ByteArrayContent(bytes, ContentType.Application.OctetStream))
        }
        // An empty body is replaced by the status text, so the message is never blank.
        return HasilUnggahDb(respon.status.isSuccess(), respon.bodyAsText().ifBlank { respon.status.toString() })
    }

    /**
     * Trailing slashes on baseUrl are trimmed before joining, so a base ending in / and a path
     * starting with / do not produce a double slash.
     */
    private suspend fun kirimJson(jalur: String, vararg isi: Pair<String, String>): HttpResponse =
        client.post("${baseUrl.trimEnd('/')}$jalur") {
            // Every value is sent as a JSON string, and a repeated key keeps only its last value.
            val badan = JsonObject(isi.associate { (k, v) -> k to JsonPrimitive(v) })
            setBody(TextContent(badan.toString(), ContentType.Application.Json))
        }
}
