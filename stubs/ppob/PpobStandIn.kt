// STAND-IN for the bill-payment (PPOB) provider ("Server Pulsa"), which can't be had here. It serves
// the calls the program makes (agent activation, price lists, balance, top-up purchase, status,
// bill inquiry and payment), computed from the request and its own small in-memory store: a fixed
// catalogue, a balance per provider account that starts at 0, and the transactions it has taken.
// A purchase or payment larger than the balance is refused (rc INSUFFICIENT_BALANCE); only the
// stand-in's own top-up call (POST /deposit {username, jumlah}), which tests use, adds balance.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=snr.keikopos.stubs.ppob.PpobStandInKt -Dexec.args="--port 8091"
// and set the program's Server Pulsa address (pengaturan.properties: iak_base_url, or the
// "Alamat Server Pulsa" field of Aktifkan PPOB) to http://localhost:8091.
package snr.keikopos.stubs.ppob

import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.time.YearMonth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

/** The provider stand-in: catalogue, balances and transactions in memory. */
class PpobStandIn {
    private class Produk(val kode: String, val nama: String, val tipe: String, val brand: String, val harga: Double)
    private class Tagihan(val kode: String, val nama: String, val tipe: String, val fee: Double)

    private val prabayar = listOf(
        Produk("HTELKOMSEL10", "Telkomsel 10.000", "pulsa", "TELKOMSEL", 10_450.0),
        Produk("HTELKOMSEL50", "Telkomsel 50.000", "pulsa", "TELKOMSEL", 49_800.0),
        Produk("HXL25", "XL 25.000", "pulsa", "XL", 24_900.0),
        Produk("XLDATA10", "XL Data 10.000", "data", "XL", 10_100.0),
        Produk("HPLN20", "PLN 20.000", "pln", "PLN", 20_300.0),
        Produk("HPLN50", "PLN 50.000", "pln", "PLN", 50_300.0),
        Produk("CEKPLN", "Cek Nama PLN", "pln", "PLN", 300.0),
        Produk("DANA20", "DANA 20.000", "etoll", "DANA", 20_250.0),
        Produk("ML86", "Mobile Legends 86 Diamonds", "game", "MOBILE LEGENDS", 19_600.0),
    )
    private val pascabayar = listOf(
        Tagihan("PLNPOSTPAID", "PLN Pascabayar", "pln", 2_500.0),
        Tagihan("PDAMKOTA", "PDAM Kota", "pdam", 2_500.0),
        Tagihan("BPJS", "BPJS Kesehatan", "bpjs", 2_500.0),
    )

    private val agen = mutableMapOf<String, String>()
    private val saldo = mutableMapOf<String, Double>()
    private val transaksi = mutableMapOf<String, JsonObject>()
    private val tagihan = mutableMapOf<String, JsonObject>()
    private val lunas = mutableMapOf<String, JsonObject>()
    private var urut = 0

    /** One call: [jalur] without the leading slash, [isi] = the JSON request body. */
    @Synchronized
    fun jawab(jalur: String, isi: JsonObject): JsonObject {
        fun teks(k: String) = isi[k]?.jsonPrimitive?.content.orEmpty()
        val akun = teks("username")
        // Any non-blank username and api_key pass this check, and the key is never matched to an
        // account, whereas a real provider refuses a wrong key.
        if (jalur != "agen/aktivasi" && (akun.isBlank() || teks("api_key").isBlank()))
            return gagal("UNAUTHORIZED", "Akun penyedia (nomor dan API key) belum diisi")
        return when (jalur) {
            "agen/aktivasi" -> {
                val kode = teks("kode_agen"); val akses = teks("kode_akses")
                when {
                    kode.isBlank() || akses.isBlank() -> gagal("INVALID_SIGN", "Kode agen dan kode akses wajib")
                    agen[kode] != null && agen[kode] != akses -> gagal("INVALID_SIGN", "Kode akses tidak cocok")
                    else -> { agen[kode] = akses; ok { put("message", "Agen $kode aktif") } }
                }
            }
            "deposit" -> {
                saldo[akun] = (saldo[akun] ?: 0.0) + (teks("jumlah").toDoubleOrNull() ?: 0.0)
                ok { put("balance", saldo[akun]) }
            }
            "prepaid/balance" -> ok { put("balance", saldo[akun] ?: 0.0) }
            "prepaid/pricelist" -> ok {
                put("pricelist", buildJsonArray {
                    prabayar.forEach { p ->
                        add(buildJsonObject {
                            put("kode", p.kode); put("nama", p.nama); put("tipe", p.tipe); put("brand", p.brand)
                            put("operator", p.brand); put("harga", p.harga); put("status", "active")
                        })
                    }
                })
            }
            "prepaid/gamelist" -> ok {
                put("games", buildJsonArray { add(buildJsonObject { put("game_code", "103"); put("nama", "Mobile Legends") }) })
            }
            "prepaid/topup" -> transaksi[teks("ref_id")] ?: beli(akun, teks("ref_id"), teks("tujuan"), teks("kode_produk"))
            "prepaid/status" -> transaksi[teks("ref_id")] ?: gagal("INVALID_REF_ID", "Transaksi ${teks("ref_id")} tidak ada")
            "postpaid/pricelist" -> ok {
                put("pasca", buildJsonArray {
                    pascabayar.forEach { t ->
                        add(buildJsonObject {
                            put("code", t.kode); put("nama", t.nama); put("type", t.tipe); put("fee", t.fee)
                            put("komisi", 500.0); put("status", "active")
                        })
                    }
                })
            }
            "postpaid/inquiry" -> inquiry(teks("ref_id"), teks("code"), teks("hp"))
            "postpaid/pay" -> lunas[teks("ref_id")] ?: bayar(akun, teks("ref_id"))
            "postpaid/status" -> lunas[teks("ref_id")]
                ?: if (tagihan.containsKey(teks("ref_id"))) gagal("UNPAID", "Tagihan belum dibayar")
                else gagal("INVALID_REF_ID", "Tagihan ${teks("ref_id")} tidak ada")
            else -> gagal("SERVICE_UNAVAILABLE", "Layanan $jalur tidak dikenal")
        }
    }

    private fun beli(akun: String, refId: String, tujuan: String, kode: String): JsonObject {
        val p = prabayar.firstOrNull { it.kode.equals(kode, ignoreCase = true) }
            ?: return gagal("PRODUCT_NOT_FOUND", "Produk $kode tidak ada")
        if (refId.isBlank()) return gagal("INVALID_REF_ID", "ref_id kosong")
        if (tujuan.length < 4 || !tujuan.all { it.isDigit() }) return gagal("INVALID_CUSTOMER", "Nomor tujuan $tujuan tidak sah")
        if ((saldo[akun] ?: 0.0) < p.harga) return gagal("INSUFFICIENT_BALANCE", "Saldo tidak cukup untuk ${p.kode}")
        saldo[akun] = (saldo[akun] ?: 0.0) - p.harga
        val angka = angkaDari(refId + tujuan)
        val sn = when {
            p.kode.startsWith("CEK") -> "PELANGGAN ${tujuan.takeLast(4)}"
            p.tipe == "pln" -> "${angka.take(20)}/PELANGGAN ${tujuan.takeLast(4)}/R1/1300VA/${p.harga.toLong() / 1_450}"
            else -> angka.take(16)
        }
        return ok {
            put("status", "SUCCESS"); put("message", "${p.nama} ke $tujuan berhasil"); put("sn", sn)
            put("tr_id", (++urut).toString()); put("price", p.harga); put("balance", saldo[akun])
        }.also { transaksi[refId] = it }
    }

    private fun inquiry(refId: String, kode: String, hp: String): JsonObject {
        val t = pascabayar.firstOrNull { it.kode.equals(kode, ignoreCase = true) }
            ?: return gagal("PRODUCT_NOT_FOUND", "Produk $kode tidak ada")
        if (refId.isBlank()) return gagal("INVALID_REF_ID", "ref_id kosong")
        if (hp.length < 6 || !hp.all { it.isDigit() }) return gagal("INVALID_CUSTOMER", "Nomor pelanggan $hp tidak sah")
        // Bill from the customer number: 50.000 plus 1.000 per digit sum; a fine when the number ends odd.
        val pokok = 50_000.0 + hp.sumOf { it - '0' } * 1_000.0
        // The bill is made up from the customer number rather than asked of a biller, as a real
        // inquiry would be: hp 081234 gives 50,000 + 18 × 1,000 = 68,000 with no fine, because the
        // last digit 4 is even.
        val denda = if ((hp.last() - '0') % 2 == 1) 5_000.0 else 0.0
        return ok {
            put("tr_id", (++urut).toString()); put("tr_name", "PELANGGAN ${hp.takeLast(4)}"); put("period", YearMonth.now().toString())
            put("nominal", pokok); put("admin", t.fee); put("denda", denda); put("price", pokok + t.fee + denda); put("lembar", 1)
            put("message", "TAGIHAN DITEMUKAN")
        }.also { tagihan[refId] = it }
    }

    private fun bayar(akun: String, refId: String): JsonObject {
        val t = tagihan[refId] ?: return gagal("INVALID_REF_ID", "Tagihan $refId tidak ada")
        val harga = t["price"]!!.jsonPrimitive.content.toDouble()
        if ((saldo[akun] ?: 0.0) < harga) return gagal("INSUFFICIENT_BALANCE", "Saldo tidak cukup untuk tagihan $refId")
        saldo[akun] = (saldo[akun] ?: 0.0) - harga
        return ok {
            put("status", "SUCCESS"); put("message", "PEMBAYARAN SUCCESS"); put("sn", "REF" + angkaDari(refId).take(12))
            put("tr_id", t["tr_id"]!!.jsonPrimitive.content); put("price", harga); put("balance", saldo[akun])
        }.also { lunas[refId] = it }
    }

    /**
     * Serial numbers, tokens and payment references come from the hash of the given text, so the
     * same ref_id and number always give the same digits, while a real provider returns the ones
     * the biller issued.
     */
    private fun angkaDari(s: String): String =
        generateSequence(s.hashCode().toLong() and 0xffffffffL) { it * 6364136223846793005L + 1442695040888963407L }
            .map { Math.floorMod(it, 10L) }.take(24).joinToString("")

    private fun ok(isi: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject { put("rc", "00"); isi() }

    private fun gagal(rc: String, pesan: String) = buildJsonObject { put("rc", rc); put("status", "FAILED"); put("message", pesan) }

    fun mulai(port: Int, host: String = "0.0.0.0", tunggu: Boolean = false): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = host) {
            routing {
                post("/{jalur...}") {
                    val jalur = call.parameters.getAll("jalur").orEmpty().joinToString("/")
                    val isi = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
                    call.respondText(jawab(jalur, isi).toString(), ContentType.Application.Json)
                }
            }
        }.start(wait = tunggu)
}

/** `--port N` (or -Dppob.port=N), default 8091. */
fun main(args: Array<String>) {
    val port = args.toList().let { a -> a.getOrNull(a.indexOf("--port") + 1)?.takeIf { "--port" in a } }?.toIntOrNull()
        ?: System.getProperty("ppob.port")?.toIntOrNull() ?: 8091
    println("PPOB provider stand-in on port $port")
    PpobStandIn().mulai(port, tunggu = true)
}
