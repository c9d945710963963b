/*
 * One shared HTTP client for the PPOB provider. kirim builds a JSON body from a flat map and posts
 * it, and tanya decodes the reply into IAKResponse. The base address is read from the session on
 * every call, so a new address applies to the next request.
 */
package snr.keikopos.shared.ppob

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.network.IAKResponse

/**
 * Panggilan ke Server Pulsa (penyedia PPOB) di alamat [SessionManager.iakBaseUrl]: POST JSON ke
 * `<alamat>/<jalur>`, jawabannya JSON.
 */
internal object ServerPulsa {
    private val client by lazy { HttpClient(CIO) }
    /**
     * Reply fields not in IAKResponse are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** Teks jawaban untuk [jalur] dengan isian [isi]. */
    suspend fun kirim(jalur: String, isi: Map<String, Any?>): String {
        val alamat = SessionManager.getInstance().iakBaseUrl.trim().trimEnd('/')
        // A blank address fails before any network call, with the same exception type used for an
        // inactive PPOB.
        if (alamat.isBlank()) throw PpobBelumAktifException("Alamat Server Pulsa belum diatur. Aktifkan PPOB dulu.")
        // Numbers stay JSON numbers, other values become JSON strings through toString, and null
        // becomes JSON null.
        val badan = JsonObject(isi.mapValues { (_, v) -> if (v is Number) JsonPrimitive(v) else JsonPrimitive(v?.toString()) })
        return client.post("$alamat/$jalur") { setBody(TextContent(badan.toString(), ContentType.Application.Json)) }.bodyAsText()
    }

    suspend fun tanya(jalur: String, isi: Map<String, Any?>): IAKResponse =
        json.decodeFromString(IAKResponse.serializer(), kirim(jalur, isi))
}
