/*
 * Talks to the invoice reading service and the store server with JSON POSTs over one Ktor CIO
 * client, decoding answers with a lenient Json. Every request goes through kirim, which turns
 * transport failures and non-success statuses into OcrException. Invoice and matching requests go
 * to the OCR address, which alamat checks first, while the settings save goes to baseUrl. The
 * HttpClient lives until close is called.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Galat dari layanan baca faktur (alamat belum diatur, jawaban bukan sukses, jawaban tak terbaca). */
class OcrException(message: String) : Exception(message)

/**
 * Klien layanan baca faktur. Gambar faktur (base64) dikirim ke `[ocrBaseUrl]/faktur` bersama
 * kunci, model dan penyedia AI pilihan toko; jawabannya [OcrFakturResponse]. Baris yang cocoknya
 * ragu dikirim ke `[ocrBaseUrl]/cocokkan` untuk dipilihkan kandidatnya. Setelan AI toko disimpan ke
 * server toko di `[baseUrl]/api/ocr/config` atas nama [email] (nama lain mu).
 */
class OcrClient(
    private val apiKey: String = "",
    private val baseUrl: String = "",
    private val email: String = "",
    private val ocrBaseUrl: String = "",
    private val ocrModel: String = "",
    private val ocrProviders: List<String> = emptyList(),
    mu: String = email,
) {
    /**
     * Defaults to email when mu is not given.
     */
    private val pemilik = mu
    /**
     * Each request may take up to 120,000 ms, that is two minutes, before timing out.
     */
    private val http = HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = 120_000 } }

    @Serializable
    private class PermintaanBaca(
        val gambar: String, val model: String, val providers: List<String>, val apiKey: String, val catatan: String?,
    )

    /** Satu baris faktur yang ragu beserta kandidat barangnya; [indeks] = posisi baris di daftar pemanggil. */
    @Serializable
    class BarisKandidat(val indeks: Int, val ocrNama: String, val ocrCode: String?, val kandidat: List<KandidatRingkas>)

    @Serializable
    class KandidatRingkas(val kode: String, val nama: String?, val satuan: String?)

    @Serializable
    private class PermintaanCocok(val baris: List<BarisKandidat>, val model: String, val providers: List<String>, val apiKey: String)

    @Serializable
    private class JawabanCocok(val pilihan: Map<Int, String> = emptyMap())

    @Serializable
    private class SetelanOcr(val email: String, val apiKey: String, val model: String, val providers: String, val baseUrl: String)

    /**
     * Any failure to send, including a timeout, becomes an OcrException that names the URL. A
     * non-success status becomes one with the first 200 characters of the body.
     */
    private suspend fun kirim(url: String, isi: String): String {
        val respon = try {
            http.post(url) { setBody(TextContent(isi, ContentType.Application.Json)) }
        } catch (e: Exception) {
            throw OcrException("Layanan baca faktur tidak terjangkau di $url: ${e.message}")
        }
        val teks = respon.bodyAsText()
        if (!respon.status.isSuccess()) throw OcrException("Layanan baca faktur menjawab ${respon.status}: ${teks.take(200)}")
        return teks
    }

    /**
     * Spaces and trailing slashes are trimmed; a blank address throws before any request is made.
     */
    private fun alamat(): String =
        ocrBaseUrl.trim().trimEnd('/').ifBlank { throw OcrException("Alamat layanan baca faktur belum diatur (Pengaturan > OCR/AI)") }

    /** Baca faktur dari gambar [photoBase64]; [catatanKoreksi] meminta pembacaan ulang dengan petunjuk. */
    suspend fun extractItems(photoBase64: String, catatanKoreksi: String? = null): OcrFakturResponse {
        // Because explicitNulls is false, a null catatanKoreksi leaves the catatan key out of the
        // JSON.
        val teks = kirim("${alamat()}/faktur", json.encodeToString(PermintaanBaca.serializer(),
            PermintaanBaca(photoBase64, ocrModel, ocrProviders, apiKey, catatanKoreksi)))
        // A body that does not decode also becomes an OcrException.
        return try {
            json.decodeFromString(OcrFakturResponse.serializer(), teks)
        } catch (e: Exception) {
            throw OcrException("Jawaban layanan baca faktur tidak terbaca: ${e.message}")
        }
    }

    /** Minta layanan memilih kandidat tiap baris ragu; hasil: indeks baris → kode barang terpilih. */
    suspend fun pilihKandidatBarang(baris: List<BarisKandidat>): Map<Int, String> {
        // An empty list returns without any network call.
        if (baris.isEmpty()) return emptyMap()
        val teks = kirim("${alamat()}/cocokkan", json.encodeToString(PermintaanCocok.serializer(),
            PermintaanCocok(baris, ocrModel, ocrProviders, apiKey)))
        // Decoding errors here are not wrapped, so they leave as serialization exceptions rather
        // than OcrException.
        return json.decodeFromString(JawabanCocok.serializer(), teks).pilihan
    }

    /** Simpan setelan AI toko ke server toko; true bila server menerimanya. */
    suspend fun saveConfigToServer(apiKey: String, model: String, providers: String, ocrBaseUrl: String = "", baseUrl: String = ocrBaseUrl): Boolean =
        try {
            // Posts to the class-level baseUrl, while the SetelanOcr baseUrl field takes the
            // parameter, which defaults to ocrBaseUrl. Only OcrException becomes false; any other
            // exception propagates.
            kirim("${this.baseUrl.trimEnd('/')}/api/ocr/config", json.encodeToString(SetelanOcr.serializer(),
                SetelanOcr(pemilik, apiKey, model, providers, baseUrl)))
            true
        } catch (e: OcrException) {
            false
        }

    fun close() = http.close()

    private companion object {
        // ignoreUnknownKeys lets the service send extra fields without breaking decoding.
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
