/*
 * Maps Kotlin data classes annotated with Tabel to SQLite tables through reflection. InfoKelas
 * reads a class once, taking constructor parameters as columns along with matching properties and
 * the annotation, and is cached per class. buatTabel uses it to create or extend tables and
 * install change-tracking triggers. simpan, ubah and hapus build INSERT, UPDATE and DELETE
 * statements from an object's values, and ambil turns result rows back into objects. All
 * statements bind values positionally through ikat.
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * Tabel sebuah entity: [nama] tabel dan [kunci] (satu kolom, atau beberapa dipisah koma).
 * Kolom tabel = parameter konstruktor utama entity, dengan nama yang sama.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Tabel(val nama: String, val kunci: String = "id")

/** Struktur satu kelas data yang dibaca sekali lewat refleksi. */
internal class InfoKelas(val kelas: KClass<*>) {
    val ctor = requireNotNull(kelas.primaryConstructor) { "${kelas.simpleName} tanpa konstruktor utama" }
    val kolom: List<String> = ctor.parameters.map { it.name!! }
    /**
     * Every constructor parameter must also be a property, or first throws. props keeps column
     * order, so nilai lines up with kolom.
     */
    private val props: List<KProperty1<Any, *>> = kolom.map { n ->
        @Suppress("UNCHECKED_CAST")
        kelas.memberProperties.first { it.name == n } as KProperty1<Any, *>
    }
    val tabel: Tabel? = kelas.findAnnotation()

    /**
     * Booleans become 1 or 0 to fit their INTEGER columns.
     */
    fun nilai(obj: Any): List<Any?> = props.map { p -> p.get(obj).let { if (it is Boolean) (if (it) 1 else 0) else it } }

    /** Satu baris [rs] jadi objek; kolom yang tak ada di baris memakai nilai bawaan konstruktor. */
    fun baris(rs: ResultSet, label: Map<String, Int>): Any {
        val args = HashMap<KParameter, Any?>()
        for (p in ctor.parameters) {
            // Labels are lowercased, so matching ignores case: a column labelled jumlahNota fills
            // parameter jumlahNota.
            val idx = label[p.name!!.lowercase()]
            if (idx == null) {
                // An optional parameter is left out so its default applies. A required one gets
                // null if nullable, else the zero of its type. In forceRecompute the query
                // supplies no pembelian, and copy replaces whatever was filled.
                if (!p.isOptional) args[p] = if (p.type.isMarkedNullable) null else nol(p)
                continue
            }
            val v: Any? = when (p.type.classifier) {
                String::class -> rs.getString(idx)
                Int::class -> rs.getInt(idx)
                Long::class -> rs.getLong(idx)
                Double::class -> rs.getDouble(idx)
                Float::class -> rs.getFloat(idx)
                // Stored integers map to true when nonzero.
                Boolean::class -> rs.getInt(idx) != 0
                ByteArray::class -> rs.getBytes(idx)
                else -> rs.getObject(idx)
            }
            // wasNull refers to the getter just called. A SQL NULL in a non-nullable parameter
            // becomes its zero value, for example 0.0 for Double.
            args[p] = if (rs.wasNull()) (if (p.type.isMarkedNullable) null else nol(p)) else v
        }
        return ctor.callBy(args)!!
    }

    /**
     * Gives the zero value for each type, and null for any other type.
     */
    private fun nol(p: KParameter): Any? = when (p.type.classifier) {
        String::class -> ""; Int::class -> 0; Long::class -> 0L; Double::class -> 0.0
        Float::class -> 0f; Boolean::class -> false; else -> null
    }

    companion object {
        /**
         * getOrPut on a ConcurrentHashMap may build InfoKelas twice under contention but stores
         * only one.
         */
        private val cache = ConcurrentHashMap<KClass<*>, InfoKelas>()
        fun dari(k: KClass<*>): InfoKelas = cache.getOrPut(k) { InfoKelas(k) }
    }
}

/** Perintah SQL CREATE TABLE (dan kolom yang belum ada) untuk entity [kelas]. */
internal fun Connection.buatTabel(kelas: KClass<*>) {
    val info = InfoKelas.dari(kelas)
    val t = requireNotNull(info.tabel) { "${kelas.simpleName} tanpa @Tabel" }
    // Example: Int, Long and Boolean become INTEGER, Double and Float become REAL, ByteArray
    // becomes BLOB, and String or any other type becomes TEXT.
    val kolom = info.ctor.parameters.map { p ->
        val tipe = when (p.type.classifier) {
            Int::class, Long::class, Boolean::class -> "INTEGER"
            Double::class, Float::class -> "REAL"
            ByteArray::class -> "BLOB"
            else -> "TEXT"
        }
        "\"${p.name}\" $tipe"
    } + KOLOM_JEJAK.map { "\"$it\" INTEGER" }
    // t.kunci goes into PRIMARY KEY as written, so "noTrx, kode" gives a composite key.
    createStatement().use { st ->
        st.execute("CREATE TABLE IF NOT EXISTS \"${t.nama}\" (${kolom.joinToString()}, PRIMARY KEY (${t.kunci}))")
        // Tabel lama dari versi sebelumnya: tambahkan kolom yang belum ada.
        val ada = HashSet<String>()
        // Names are lowercased because SQLite column names ignore case. The index i works because
        // kolom was built in the same order as info.kolom plus KOLOM_JEJAK.
        st.executeQuery("PRAGMA table_info(\"${t.nama}\")").use { rs -> while (rs.next()) ada += rs.getString("name").lowercase() }
        (info.kolom + KOLOM_JEJAK).forEachIndexed { i, n -> if (n.lowercase() !in ada) st.execute("ALTER TABLE \"${t.nama}\" ADD COLUMN ${kolom[i]}") }
        // This runs on every open, and the IF NOT EXISTS clauses make repeats harmless.
        pasangJejakUbah(t.nama)
    }
}

/** Kolom tersembunyi tiap tabel untuk sinkron: urutan tulis di database ini dan waktu perubahan (ms). */
internal val KOLOM_JEJAK = listOf("_ubah", "_waktu")

/**
 * Pelacak perubahan umum: setiap INSERT/UPDATE (lewat mapper maupun SQL langsung) memberi baris
 * nomor urut baru dari penghitung database (`_jejak_ubah.urut`) dan waktu sekarang. Selama
 * `terapan = 1` (baris dari server sedang diterapkan) pemicu diam.
 */
private fun Connection.pasangJejakUbah(tabel: String) {
    // CHECK (id = 1) keeps _jejak_ubah to one row, a single counter shared by every table.
    createStatement().use { st ->
        st.execute("CREATE TABLE IF NOT EXISTS _jejak_ubah (id INTEGER PRIMARY KEY CHECK (id = 1), " +
            "urut INTEGER NOT NULL, terapan INTEGER NOT NULL, dbid TEXT NOT NULL)")
        st.execute("CREATE INDEX IF NOT EXISTS \"${tabel}__ubah\" ON \"$tabel\"(_ubah)")
        // Example: with urut at 41, an insert into one table stamps _ubah 42 and the next update
        // elsewhere stamps 43, so _ubah orders changes across all tables.
        val isi = "BEGIN UPDATE _jejak_ubah SET urut = urut + 1; UPDATE \"$tabel\" SET _ubah = (SELECT urut FROM _jejak_ubah), " +
            "_waktu = CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER) WHERE rowid = NEW.rowid; END"
        val diam = "(SELECT terapan FROM _jejak_ubah) = 0"
        st.execute("CREATE TRIGGER IF NOT EXISTS \"${tabel}__ubah_i\" AFTER INSERT ON \"$tabel\" WHEN $diam $isi")
        // IS treats NULLs as equal, and an update that writes a new _ubah itself is not restamped.
        st.execute("CREATE TRIGGER IF NOT EXISTS \"${tabel}__ubah_u\" AFTER UPDATE ON \"$tabel\" " +
            "WHEN NEW._ubah IS OLD._ubah AND $diam $isi")
    }
    // OR IGNORE keeps the counter and dbid from the first table ever set up in this file, so the
    // random dbid is fixed per file.
    jalankan("INSERT OR IGNORE INTO _jejak_ubah (id, urut, terapan, dbid) VALUES (1, 0, 0, ?)", listOf(java.util.UUID.randomUUID().toString()))
}

private fun PreparedStatement.ikat(args: List<Any?>) {
    args.forEachIndexed { i, v -> setObject(i + 1, if (v is Boolean) (if (v) 1 else 0) else v) }
}

/** Jalankan SQL tulis dengan parameter `?`; hasilnya jumlah baris yang berubah. */
internal fun Connection.jalankan(sql: String, args: List<Any?>): Int =
    prepareStatement(sql).use { it.ikat(args); it.executeUpdate() }

/** Jalankan query lalu petakan tiap baris ke [kelas] menurut nama kolom. */
internal fun <T : Any> Connection.ambil(kelas: KClass<T>, sql: String, args: List<Any?>): List<T> =
    prepareStatement(sql).use { ps ->
        ps.ikat(args)
        ps.executeQuery().use { rs ->
            val md = rs.metaData
            // associateBy keeps the last index for a repeated label.
            val label = (1..md.columnCount).associateBy { md.getColumnLabel(it).lowercase() }
            val info = InfoKelas.dari(kelas)
            val hasil = ArrayList<T>()
            @Suppress("UNCHECKED_CAST")
            while (rs.next()) hasil += info.baris(rs, label) as T
            hasil
        }
    }

/** Query satu nilai (kolom pertama baris pertama), null bila tak ada baris atau nilainya NULL. */
internal fun Connection.skalar(sql: String, args: List<Any?>): Any? =
    prepareStatement(sql).use { ps ->
        ps.ikat(args)
        // Only the first column of the first row is read, and further rows are ignored.
        ps.executeQuery().use { rs -> if (rs.next()) rs.getObject(1) else null }
    }

/** INSERT satu entity ke tabelnya; [mode] "OR REPLACE" (upsert), "OR IGNORE" atau "" (insert biasa). */
internal fun Connection.simpan(e: Any, mode: String = "OR REPLACE"): Int {
    val info = InfoKelas.dari(e::class)
    val t = info.tabel!!
    // The hidden _ubah and _waktu columns are not listed, which leaves them to the triggers.
    val sql = "INSERT $mode INTO \"${t.nama}\" (${info.kolom.joinToString { "\"$it\"" }}) " +
        "VALUES (${info.kolom.joinToString { "?" }})"
    return jalankan(sql, info.nilai(e))
}

/** UPDATE satu entity menurut kuncinya. */
internal fun Connection.ubah(e: Any): Int {
    val info = InfoKelas.dari(e::class)
    val t = info.tabel!!
    // Key names must match constructor parameter names exactly, since indexOf below is
    // case-sensitive.
    val kunci = t.kunci.split(',').map { it.trim() }
    val nilai = info.nilai(e)
    // Example: kolom id, nama, harga with kunci id gives SET nama = ?, harga = ? WHERE id = ?,
    // bound as nama, harga, id.
    val set = info.kolom.indices.filter { info.kolom[it] !in kunci }
    val sql = "UPDATE \"${t.nama}\" SET ${set.joinToString { "\"${info.kolom[it]}\" = ?" }} " +
        "WHERE ${kunci.joinToString(" AND ") { "\"$it\" = ?" }}"
    return jalankan(sql, set.map { nilai[it] } + kunci.map { nilai[info.kolom.indexOf(it)] })
}

/** DELETE satu entity menurut kuncinya. */
internal fun Connection.hapus(e: Any): Int {
    val info = InfoKelas.dari(e::class)
    val t = info.tabel!!
    val kunci = t.kunci.split(',').map { it.trim() }
    val nilai = info.nilai(e)
    return jalankan(
        "DELETE FROM \"${t.nama}\" WHERE ${kunci.joinToString(" AND ") { "\"$it\" = ?" }}",
        kunci.map { nilai[info.kolom.indexOf(it)] }
    )
}
