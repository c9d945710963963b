/*
 * Keeps the single database the session works on, plus the file helpers used when swapping it.
 * openFor closes any open database, derives the tenant's file path from the email and opens it,
 * recording the error message on failure. database and pathAktif read the current instance and
 * throw or return null until an openFor succeeds. DatabaseFileIO copies, reads, writes and deletes
 * whole database files, and tutupUntukGantiFile releases the active file before such whole-file
 * operations.
 */
package snr.keikopos.db

import java.io.File
import snr.keikopos.shared.laporan.SumberDataMutasiStok
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.laporan.SumberDataStok

/**
 * Database toko yang sedang dipakai sesi. [openFor] membuka file milik akun (tenant) di
 * `<user.dir>/data/`, [database] / [getDatabase] memberikannya ke layar.
 */
object DatabaseHelper {
    @Volatile
    private var aktif: KeikoDatabase? = null

    /** Pesan galat terakhir saat membuka database; null bila pembukaan terakhir berhasil. */
    @Volatile
    var galatTerakhir: String? = null
        private set

    /**
     * The explicit JvmName keeps this getter from clashing on the JVM with getDatabase below.
     */
    @get:JvmName("databaseValue")
    val database: KeikoDatabase
        get() = aktif ?: error("Database belum dibuka")

    fun getDatabase(): KeikoDatabase = database

    /** Buka (atau buat) database milik [email]; koneksi lama ditutup lebih dulu. */
    @Synchronized
    fun openFor(email: String): KeikoDatabase {
        // The old database is closed first, so if the new open then fails no database is active
        // and database throws.
        tutupUntukGantiFile()
        return try {
            KeikoDatabase(getTenantDatabasePath(email)).also {
                aktif = it
                galatTerakhir = null
            }
        } catch (e: Exception) {
            galatTerakhir = e.message ?: e::class.simpleName
            throw e
        }
    }

    /** Tutup koneksi agar file database boleh diganti/dibaca utuh. */
    @Synchronized
    fun tutupUntukGantiFile() {
        // Close errors are swallowed so that aktif is always cleared.
        aktif?.let { runCatching { it.close() } }
        aktif = null
    }

    internal fun pathAktif(): String? = aktif?.path

    /** Sumber data stok, produksi dan mutasi stok atas database yang sedang dibuka. */
    @get:JvmName("sumberDataStokValue")
    val sumberDataStok: SumberDataStok get() = SumberDataStok()
    /**
     * Each of these getters builds a new data-source object on every read.
     */
    fun getSumberDataStok(): SumberDataStok = sumberDataStok
    val sumberDataProduksi: SumberDataProduksi get() = SumberDataProduksi()
    val sumberDataMutasiStok: SumberDataMutasiStok get() = SumberDataMutasiStok()
}

/** Folder data toko di bawah folder kerja program. */
internal fun folderData(): File = File(System.getProperty("user.dir"), "data")

/** Path file database milik tenant [email] (nama file = email yang disederhanakan). */
fun getTenantDatabasePath(email: String): String {
    val nama = email.trim().lowercase().replace(Regex("[^a-z0-9._-]"), "_").ifBlank { "default" }
    return File(folderData(), "$nama.db").path
}

/** Path file database yang sedang dibuka. */
fun getDatabasePath(): String = DatabaseHelper.pathAktif() ?: error("Database belum dibuka")

/** Isi utuh sebuah file. */
fun readFileBytes(path: String): ByteArray = File(path).readBytes()

/** Operasi file database untuk tukar DB: cadangan, baca, tulis, hapus. */
object DatabaseFileIO {
    /** Salin [path] ke `<path>.<akhiran>`; path cadangan, atau null bila gagal/tak ada file. */
    fun buatCadangan(path: String, akhiran: String): String? = runCatching {
        val asal = File(path)
        // A missing source returns null, and an earlier backup with the same suffix is
        // overwritten.
        if (!asal.exists()) return null
        File("$path.$akhiran").also { asal.copyTo(it, overwrite = true) }.path
    }.getOrNull()

    fun bacaBytes(path: String): ByteArray? = runCatching { File(path).readBytes() }.getOrNull()

    fun tulisBytes(path: String, bytes: ByteArray): Boolean = runCatching {
        File(path).absoluteFile.parentFile?.mkdirs()
        File(path).writeBytes(bytes)
    }.isSuccess

    fun hapus(path: String): Boolean = File(path).delete()
}
