/*
 * Moves rows of any registered table in and out of the database as JSON objects, using the column
 * list SQLite reports for that table. baca pages through changed rows in (_ubah, rowid) order so
 * callers can resume from the last cursor. terapkan upserts received rows and lets the newer
 * _waktu win unless forced. Tables and their key columns come from @Tabel annotations on
 * KeikoDatabase.ENTITAS, and periksa rejects any other name before it is quoted into SQL.
 */
package snr.keikopos.services

import kotlin.reflect.full.findAnnotation
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import snr.keikopos.db.KOLOM_JEJAK
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.Tabel

/**
 * Isi pesan sinkron antara klien dan server (server LAN maupun cloud): [db] = identitas database
 * server, [baris] = baris tabel sebagai objek JSON (kolom → nilai, plus `_waktu`), [u]/[r] = kursor
 * (`_ubah`, rowid) baris terakhir, [diterapkan] = jumlah baris yang diterima server.
 */
@Serializable
internal data class PaketBaris(
    val db: String = "",
    val baris: List<JsonObject> = emptyList(),
    val u: Long = 0,
    val r: Long = 0,
    val diterapkan: Int = 0,
)

internal data class KolomTabel(val name: String = "", val type: String = "")
internal data class BarisJson(val j: String = "", val u: Long = 0, val r: Long = 0)
internal data class NilaiTeks(val v: String = "")

/**
 * Baca dan terapkan baris tabel mana pun tanpa kode per tabel, memakai kolom tersembunyi
 * `_ubah` (urutan tulis di database ini) dan `_waktu` (waktu perubahan) dari mapper.
 * Perubahan yang lebih baru (`_waktu` lebih besar) menang.
 */
internal object BarisSinkron {
    const val BATAS = 500
    val json = Json { ignoreUnknownKeys = true }

    private val tabel: Map<String, Tabel> =
        KeikoDatabase.ENTITAS.mapNotNull { it.findAnnotation<Tabel>() }.associateBy { it.nama }

    /** Nama semua tabel toko, urut seperti daftar entity. */
    val semuaTabel: List<String> = tabel.keys.toList()

    fun periksa(nama: String): Tabel = tabel[nama] ?: throw IllegalArgumentException("Tabel tidak dikenal: $nama")

    private fun kolom(db: KeikoDatabase, nama: String): List<KolomTabel> =
        db.daftar(KolomTabel::class, "SELECT name, type FROM pragma_table_info(?)", listOf(nama))

    /**
     * Both read the single-row _jejak_ubah table; a missing identity becomes an empty string.
     */
    fun dbId(db: KeikoDatabase): String = db.satu<NilaiTeks>("SELECT dbid AS v FROM _jejak_ubah")?.v.orEmpty()
    fun urut(db: KeikoDatabase): Long = db.angka("SELECT urut FROM _jejak_ubah").toLong()

    /** Baris [nama] sesudah kursor ([u], [r]) menurut (`_ubah`, rowid), paling banyak [batas]. */
    fun baca(db: KeikoDatabase, nama: String, u: Long, r: Long, batas: Int): List<BarisJson> {
        periksa(nama)
        // Blob sebagai heksadesimal; REAL dengan 17 digit agar nilainya utuh (json_object hanya 15 digit).
        val isi = kolom(db, nama).filter { it.name != "_ubah" }.map { k ->
            val c = "\"${k.name}\""
            "'${k.name}', " + if (k.type == "BLOB") "nullif(hex($c), '')"
            else "CASE WHEN typeof($c) = 'real' AND abs($c) < 1e308 THEN json(printf('%!.17g', $c)) ELSE $c END"
        }
        // json_object dibatasi jumlah argumennya: kolom dipecah lalu digabung.
        val obj = isi.chunked(40).map { "json_object(${it.joinToString()})" }.reduce { a, b -> "json_patch($a, $b)" }
        // Keyset paging: with cursor u = 5, r = 12, the query returns rows with _ubah 5 and rowid
        // above 12, then rows with _ubah above 5; the last row's u and r form the next cursor.
        // Columns go 40 per json_object and are merged with json_patch, so 90 columns make three
        // objects.
        return db.daftar(
            BarisJson::class,
            "SELECT $obj AS j, _ubah AS u, rowid AS r FROM \"$nama\" WHERE _ubah > ? OR (_ubah = ? AND rowid > ?) " +
                "ORDER BY _ubah, rowid LIMIT ?",
            listOf(u, u, r, batas),
        )
    }

    fun keObjek(b: BarisJson): JsonObject = json.parseToJsonElement(b.j).jsonObject

    /** Jumlah baris [nama] yang berubah sesudah urutan [u]. */
    fun hitungSejak(db: KeikoDatabase, nama: String, u: Long): Int {
        periksa(nama)
        // Counts only rows with _ubah strictly above u, so rows stamped 0 are never counted when u
        // is 0 or more.
        return db.angka("SELECT COUNT(*) FROM \"$nama\" WHERE _ubah > ?", u).toInt()
    }

    /**
     * Simpan [baris] ke [nama]; baris yang sudah ada hanya ditimpa bila `_waktu` kiriman lebih baru,
     * atau selalu bila [paksa]. [urutBaru] (server): baris yang diterima mendapat urutan baru agar
     * ditarik klien lain; di klien urutannya 0 agar tidak dikirim balik. Hasil: baris yang tersimpan.
     */
    fun terapkan(db: KeikoDatabase, nama: String, baris: List<JsonObject>, paksa: Boolean, urutBaru: Boolean): Int {
        if (baris.isEmpty()) return 0
        // Key columns are comma-separated in the annotation; for example, "kode, lokasi" gives
        // two. They must match a unique constraint for ON CONFLICT to apply.
        val kunci = periksa(nama).kunci.split(',').map { it.trim() }
        // KOLOM_JEJAK columns are left out of the inserted column list, and _waktu and _ubah are
        // appended explicitly. On conflict, the KOLOM_JEJAK columns are copied from excluded along
        // with the non-key columns.
        val kol = kolom(db, nama).filter { it.name !in KOLOM_JEJAK }
        val q = { s: String -> "\"$s\"" }
        val sql = "INSERT INTO ${q(nama)} (${kol.joinToString { q(it.name) }}, _waktu, _ubah) " +
            "VALUES (${kol.joinToString { if (it.type == "BLOB") "unhex(?)" else "?" }}, ?, " +
            (if (urutBaru) "(SELECT urut FROM _jejak_ubah)" else "0") + ") " +
            "ON CONFLICT(${kunci.joinToString { q(it) }}) DO UPDATE SET " +
            (kol.filter { it.name !in kunci }.map { it.name } + KOLOM_JEJAK).joinToString { "${q(it)} = excluded.${q(it)}" } +
            (if (paksa) "" else " WHERE excluded._waktu > ${q(nama)}._waktu OR ${q(nama)}._waktu IS NULL")
        // The terapan flag is raised for the whole batch inside the same transaction and cleared
        // before it commits.
        return db.transaksi {
            db.tulis("UPDATE _jejak_ubah SET terapan = 1")
            var n = 0
            for (b in baris) {
                // Bumping urut before each insert gives every received row its own rising _ubah,
                // read by the subquery.
                if (urutBaru) db.tulis("UPDATE _jejak_ubah SET urut = urut + 1")
                // A row without a numeric _waktu is written with 0, so without paksa it replaces
                // an existing row only when that row's _waktu is null or smaller.
                val args = kol.map { nilai(b[it.name]) } + ((b["_waktu"] as? JsonPrimitive)?.longOrNull ?: 0L)
                n += db.tulis(sql, *args.toTypedArray())
            }
            db.tulis("UPDATE _jejak_ubah SET terapan = 0")
            n
        }
    }

    /**
     * Strings stay text; other primitives try Long, then Double, then strict true/false as 1/0, so
     * 3 gives 3, 2.5 gives 2.5 and true gives 1; arrays and objects are stored as JSON text.
     */
    private fun nilai(e: JsonElement?): Any? = when (e) {
        null, JsonNull -> null
        is JsonPrimitive -> if (e.isString) e.content else e.content.toLongOrNull() ?: e.content.toDoubleOrNull()
            ?: e.content.toBooleanStrictOrNull()?.let { if (it) 1 else 0 }
        else -> e.toString()
    }
}
