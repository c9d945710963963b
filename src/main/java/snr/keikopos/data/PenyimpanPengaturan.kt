/*
 * Backs every persisted setting with one Properties object, loaded lazily from the working folder.
 * ambil, simpan, hapusSemua and muatUlang are synchronized on the object, so all threads share one
 * copy. Every change is written out at once, through a temporary file that is moved over the real
 * one. NilaiTersimpan and the teks, teksNull, flag, angka and bulat helpers turn a key into a
 * property delegate that calls ambil or simpan on each access.
 */
package snr.keikopos.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Satu berkas pengaturan untuk [SessionManager] dan [AppSettingService]:
 * `pengaturan.properties` di folder kerja, satu kunci per nilai. Setiap perubahan langsung
 * ditulis ke berkas, jadi nilai bertahan saat aplikasi dibuka lagi.
 */
internal object PenyimpanPengaturan {
    /**
     * Both are null until the first access and again after muatUlang; berkas remembers the file
     * chosen at load time.
     */
    private var isi: Properties? = null
    private var berkas: File? = null

    /**
     * user.dir is read at load time, so a change of working folder takes effect only after
     * muatUlang. A file that cannot be read is ignored and leaves the set empty.
     */
    private fun muat(): Properties = isi ?: Properties().also { p ->
        val f = File(System.getProperty("user.dir") ?: ".", "pengaturan.properties")
        if (f.isFile) runCatching { f.inputStream().use { p.load(it) } }
        berkas = f
        isi = p
    }

    @Synchronized
    fun ambil(kunci: String): String? = muat().getProperty(kunci)

    /** Nilai null menghapus kunci. */
    @Synchronized
    fun simpan(kunci: String, nilai: String?) {
        val p = muat()
        // Properties cannot hold null, so a null value means removal.
        if (nilai == null) p.remove(kunci) else p.setProperty(kunci, nilai)
        tulis(p)
    }

    /** Menghapus semua nilai tersimpan. */
    @Synchronized
    fun hapusSemua() {
        val p = muat()
        p.clear()
        tulis(p)
    }

    /** Membuang salinan di memori; bacaan berikutnya membaca berkas lagi dari folder kerja. */
    @Synchronized
    fun muatUlang() {
        // tulis does nothing while berkas is null, but the next simpan calls muat first, which
        // sets it again.
        isi = null
        berkas = null
    }

    private fun tulis(p: Properties) {
        val f = berkas ?: return
        f.absoluteFile.parentFile?.mkdirs()
        // The content goes to <name>.tmp first and is then moved over the real file, so a write
        // interrupted midway leaves the old file whole.
        val sementara = File(f.absolutePath + ".tmp")
        // The file holds the remembered sign-in password, so only its owner may read it.
        sementara.createNewFile()
        // Rights are narrowed before any content is stored: cleared for all users, then granted to
        // the owner.
        sementara.setReadable(false, false)
        sementara.setReadable(true, true)
        sementara.setWritable(false, false)
        sementara.setWritable(true, true)
        sementara.outputStream().use { p.store(it, null) }
        Files.move(sementara.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

/** Nilai tersimpan di bawah [kunci], dibaca dan ditulis lewat [PenyimpanPengaturan]. */
internal class NilaiTersimpan<T>(
    private val kunci: String,
    private val baca: (String?) -> T,
    private val tulis: (T) -> String?,
) : ReadWriteProperty<Any?, T> {
    /**
     * The delegate caches nothing: every get reads the store and every set writes the file.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = baca(PenyimpanPengaturan.ambil(kunci))
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = PenyimpanPengaturan.simpan(kunci, tulis(value))
}

/**
 * teks never returns null; a missing key gives bawaan.
 */
internal fun teks(kunci: String, bawaan: String = "") = NilaiTersimpan(kunci, { it ?: bawaan }, { it })
internal fun teksNull(kunci: String) = NilaiTersimpan<String?>(kunci, { it }, { it })
/**
 * toBooleanStrictOrNull accepts only exact "true" and "false", so "TRUE" or "1" read as bawaan.
 */
internal fun flag(kunci: String, bawaan: Boolean = false) =
    NilaiTersimpan(kunci, { it?.toBooleanStrictOrNull() ?: bawaan }, { it.toString() })
/**
 * Example: "12.5" reads as 12.5. Values are written back with Double.toString, so 2.0 is stored as
 * "2.0".
 */
internal fun angka(kunci: String, bawaan: Double = 0.0) =
    NilaiTersimpan(kunci, { it?.toDoubleOrNull() ?: bawaan }, { it.toString() })
/**
 * Trims before parsing, so " 42" reads as 42.
 */
internal fun bulat(kunci: String, bawaan: Int) =
    NilaiTersimpan(kunci, { it?.trim()?.toIntOrNull() ?: bawaan }, { it.toString() })

/** Kunci yang dibaca [SessionManager] dan [AppSettingService] bersama: satu nama untuk satu nilai. */
internal const val K_PRINTER_NAME = "printer_name"
internal const val K_PRINTER_WIDTH = "printer_width"
internal const val K_BARCODE_PRINTER_NAME = "barcode_printer_name"
internal const val K_BARCODE_PRINTER_WIDTH = "barcode_printer_width"
internal const val K_STORE_NAME = "store_name"
