/*
 * Resolves clashes on unique keys, such as a barcode or a table number, before an upsert.
 * cariBarisBerkunci finds the row that already holds the key, preferring an active row over a
 * tombstone. siapkanUpsertBerkunci then decides whether the candidate is saved as is, rewritten by
 * timpa to take over the tombstone, or refused with null. versiSetelahTombstone keeps a reviving
 * row's version above the tombstone's. The two other overloads only rename parameters.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/**
 * Baris yang sudah memegang sebuah kunci unik (mis. nomor meja, barcode): id-nya, versinya dan
 * apakah sudah dihapus (tombstone).
 */
data class BarisBerkunci(val id: String = "", val rowVersion: Long = 0, val isDeleted: Int = 0)

/**
 * A plain SQL identifier: a letter or underscore, then letters, digits or underscores. Table and
 * column names are checked against it because they are spliced into the SQL text rather than
 * bound.
 */
private val NAMA_SQL = Regex("[A-Za-z_][A-Za-z0-9_]*")

/**
 * Cari baris di [tabel] yang kolom-kolom [kunci]-nya bernilai sama; baris aktif didahulukan dari
 * tombstone. Nama tabel/kolom berasal dari kode pemanggil; nilainya dikirim sebagai parameter.
 */
fun KeikoDatabase.cariBarisBerkunci(tabel: String, kunci: List<Pair<String, Any?>>): BarisBerkunci? {
    /**
     * require throws IllegalArgumentException when the table name or any key column fails
     * NAMA_SQL.
     */
    require(NAMA_SQL.matches(tabel) && kunci.all { NAMA_SQL.matches(it.first) }) { "Nama tabel/kolom tidak sah" }
    /**
     * Builds one quoted equality per key, joined by AND. For example, keys barcode and noMeja give
     * "barcode" = ? AND "noMeja" = ?.
     */
    val syarat = kunci.joinToString(" AND ") { "\"${it.first}\" = ?" }
    /**
     * Ascending isDeleted puts active rows (0) before tombstones, and within each group the
     * highest rowVersion comes first. Only that first row is kept.
     */
    return daftar(
        BarisBerkunci::class,
        "SELECT id, rowVersion, isDeleted FROM \"$tabel\" WHERE $syarat ORDER BY isDeleted, rowVersion DESC LIMIT 1",
        kunci.map { it.second },
    ).firstOrNull()
}

/** Versi baris yang menggantikan tombstone [baris]: selalu di atas versi tombstone itu. */
fun versiSetelahTombstone(versi: Long, baris: BarisBerkunci): Long = maxOf(versi, baris.rowVersion + 1)

/**
 * Siapkan [baru] untuk di-upsert ke [tabel] yang kuncinya [kunci]:
 * - tak ada baris berkunci sama, atau baris itu milik id yang sama: [baru] apa adanya;
 * - baris itu tombstone milik id lain: [timpa] (biasanya ambil id lama + versi setelah tombstone);
 * - baris itu aktif milik id lain: null (kunci sudah dipakai).
 * Bila [hormatiBuatulang], tombstone milik id yang sama juga lewat [timpa] sehingga baris yang
 * dibuat ulang hidup kembali dengan versi di atas tombstone.
 */
fun <T> siapkanUpsertBerkunci(
    db: KeikoDatabase,
    tabel: String,
    kunci: List<Pair<String, Any?>>,
    baru: T,
    getId: (T) -> String,
    timpa: (T, BarisBerkunci) -> T,
    hormatiBuatulang: Boolean = false,
): T? {
    // No row holds the key, so the candidate is saved unchanged.
    val baris = db.cariBarisBerkunci(tabel, kunci) ?: return baru
    return when {
        // Same id: the candidate is normally unchanged. With hormatiBuatulang and a tombstone, it
        // goes through timpa so the row comes back to life.
        baris.id == getId(baru) -> if (hormatiBuatulang && baris.isDeleted != 0) timpa(baru, baris) else baru
        // A tombstone of another id is taken over by timpa. For example, versiSetelahTombstone
        // turns version 50 against a tombstone at 80 into 81.
        baris.isDeleted != 0 -> timpa(baru, baris)
        else -> null
    }
}

/** Sama dengan [siapkanUpsertBerkunci], dengan nama argumen item/setId. */
@JvmName("siapkanUpsertBerkunciItem")
fun <T> siapkanUpsertBerkunci(
    db: KeikoDatabase,
    tabel: String,
    kunci: List<Pair<String, Any?>>,
    item: T,
    getId: (T) -> String,
    setId: (T, BarisBerkunci) -> T?,
    hormatiBuatulang: Boolean = false,
): T? = siapkanUpsertBerkunci<T?>(db, tabel, kunci, baru = item, getId = { getId(it!!) }, timpa = { e, b -> setId(e!!, b) }, hormatiBuatulang = hormatiBuatulang)

/** Sama dengan [siapkanUpsertBerkunci], sebagai fungsi database dengan nama argumen kandidat/alih. */
@JvmName("siapkanUpsertBerkunciKandidat")
fun <T> KeikoDatabase.siapkanUpsertBerkunci(
    tabel: String,
    kunci: List<Pair<String, Any?>>,
    kandidat: T,
    idLama: (T) -> String,
    alih: (T, BarisBerkunci) -> T,
    hormatiBuatulang: Boolean = false,
): T? = siapkanUpsertBerkunci(this, tabel, kunci, baru = kandidat, getId = idLama, timpa = alih, hormatiBuatulang = hormatiBuatulang)
