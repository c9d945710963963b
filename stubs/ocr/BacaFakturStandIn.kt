// STAND-IN for the invoice-reading (OCR/AI) service, which can't be had here. It answers the two
// requests the program's OcrClient sends, with plain results worked out from the request itself:
//  - POST /faktur: the "image" is read as text. A simple text/CSV invoice is understood: header
//    lines "KEY: value" (NO, TANGGAL, JATUH TEMPO, SUPPLIER, BRAND, NO DO, TOTAL, PPN, PPN %, DPP,
//    DISKON, ONGKIR, TERMIN) and item lines "kode;nama;qty;satuan;harga[;diskon[;isi]]" (',' or ';').
//    A real photo (not text) is refused with 422, since no image is actually read.
//  - POST /cocokkan: for each doubtful line, picks the candidate sharing the most words with the
//    invoice's name (none when no word is shared).
// Start: mvn -B -q compile exec:java -Dexec.mainClass=snr.keikopos.stubs.ocr.BacaFakturStandInKt -Dexec.args="--port 8092"
// and set the session's OCR address (Pengaturan > OCR/AI, pengaturan ocr_base_url) to http://localhost:8092.
package snr.keikopos.stubs.ocr

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object BacaFakturStandIn {
    private fun angka(t: String?): Double? {
        val s = t?.replace("Rp", "", true)?.replace(" ", "")?.trim()?.ifBlank { null } ?: return null
        val bersih = if (s.contains(',')) s.replace(".", "").replace(',', '.')
            else if (Regex("""^\d{1,3}(\.\d{3})+$""").matches(s)) s.replace(".", "") else s
        return bersih.toDoubleOrNull()
    }

    /** Faktur teks → jawaban berbentuk OcrFakturResponse; null bila isinya bukan teks. */
    fun bacaFaktur(gambar: ByteArray): JsonObject? {
        val teks = gambar.toString(Charsets.UTF_8)
        if (teks.any { it == '\uFFFD' || (it.isISOControl() && it != '\n' && it != '\r' && it != '\t') }) return null
        val kepala = mutableMapOf<String, String>()
        val baris = mutableListOf<List<String>>()
        teks.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { l ->
            val kv = Regex("""^([A-Za-z %.]+):\s*(.*)$""").find(l)
            if (kv != null && !l.contains(';')) kepala[kv.groupValues[1].trim().uppercase()] = kv.groupValues[2].trim()
            else l.split(if (';' in l) ';' else ',').map { it.trim() }.takeIf { it.size >= 5 && angka(it[2]) != null }?.let { baris += it }
        }
        return buildJsonObject {
            kepala["NO"]?.let { put("noNota", it) }
            kepala["TANGGAL"]?.let { put("tanggal", it) }
            kepala["JATUH TEMPO"]?.let { put("jatuhTempo", it) }
            kepala["SUPPLIER"]?.let { put("supplier", it) }
            kepala["BRAND"]?.let { put("brand", it) }
            kepala["NO DO"]?.let { put("noDo", it) }
            angka(kepala["TOTAL"])?.let { put("totalTercetak", it) }
            angka(kepala["PPN"])?.let { put("ppnAmount", it) }
            angka(kepala["PPN %"])?.let { put("ppnRate", it) }
            angka(kepala["DPP"])?.let { put("dpp", it) }
            angka(kepala["DISKON"])?.let { put("potonganAkhir", it) }
            angka(kepala["ONGKIR"])?.let { put("ongkir", it) }
            angka(kepala["TERMIN"])?.let { put("terminHari", it.toInt()) }
            putJsonArray("items") {
                baris.forEach { b ->
                    add(buildJsonObject {
                        b[0].ifBlank { null }?.let { put("barcode", it) }
                        put("nama", b[1])
                        put("qty", angka(b[2]) ?: 0.0)
                        put("satuan", b[3])
                        put("hargaSatuan", angka(b[4]) ?: 0.0)
                        put("discount", angka(b.getOrNull(5)) ?: 0.0)
                        put("konversi", angka(b.getOrNull(6)) ?: 1.0)
                    })
                }
            }
        }
    }

    /** Kandidat dengan kata sama terbanyak untuk tiap baris ragu: indeks baris → kode barang. */
    fun cocokkan(permintaan: JsonObject): JsonObject = buildJsonObject {
        fun kata(s: String?) = s.orEmpty().lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 1 }.toSet()
        putJsonObject("pilihan") {
            permintaan["baris"]?.jsonArray?.forEach { b ->
                val o = b.jsonObject
                val nama = kata(o["ocrNama"]?.jsonPrimitive?.contentOrNull)
                val terbaik = o["kandidat"]?.jsonArray?.map { it.jsonObject }
                    ?.map { k -> k to kata(k["nama"]?.jsonPrimitive?.contentOrNull).intersect(nama).size }
                    ?.filter { it.second > 0 }?.maxByOrNull { it.second }?.first
                terbaik?.get("kode")?.jsonPrimitive?.contentOrNull?.let { put(o["indeks"]!!.jsonPrimitive.content, it) }
            }
        }
    }

    fun mulai(port: Int, tunggu: Boolean = false): EmbeddedServer<*, *> = embeddedServer(CIO, port = port) {
        routing {
            post("/faktur") {
                val minta = Json.parseToJsonElement(call.receiveText()).jsonObject
                val gambar = runCatching { Base64.decode(minta["gambar"]?.jsonPrimitive?.content.orEmpty()) }.getOrNull()
                val hasil = gambar?.let { bacaFaktur(it) }
                if (hasil == null) call.respondText("Gambar tidak terbaca: stand-in hanya membaca faktur teks/CSV", status = HttpStatusCode.UnprocessableEntity)
                else call.respondText(hasil.toString(), ContentType.Application.Json)
            }
            post("/cocokkan") {
                call.respondText(cocokkan(Json.parseToJsonElement(call.receiveText()).jsonObject).toString(), ContentType.Application.Json)
            }
        }
    }.start(wait = tunggu)
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }?.toIntOrNull()
        ?: args.firstOrNull()?.toIntOrNull() ?: 8092
    println("[ocr stand-in] http://0.0.0.0:$port (POST /faktur, /cocokkan)")
    BacaFakturStandIn.mulai(port, tunggu = true)
}
