/*
 * Keeps per-account sync positions in a Properties map mirrored to a file, and switches files
 * whenever the session's account changes. Reads and writes first reload for the current session
 * email. Writes reach the file only through simpanBilaBerubah.
 */
package snr.keikopos.services

import java.io.File
import java.util.Properties
import snr.keikopos.data.SessionManager
import snr.keikopos.db.folderData
import snr.keikopos.db.getTenantDatabasePath

/**
 * Jejak sinkron per akun master: sampai urutan mana tiap tabel sudah ditarik dari / dikirim ke
 * server. Disimpan di `<user.dir>/data/jejak-sync-<akun>.properties`; kuncinya memuat identitas
 * database lokal, alamat server dan identitas database server, jadi file database yang diganti
 * utuh (di sini atau di server) mulai dari awal lagi.
 */
object JejakSync {
    private val isi = Properties()
    private var berkas: File? = null
    private var email: String? = null
    private var berubah = false

    /** Muat jejak milik [email]; jejak akun sebelumnya disimpan dulu bila berubah. */
    @Synchronized
    fun muat(email: String?) {
        simpanBilaBerubah()
        isi.clear()
        this.email = email
        // A null or blank email gives no file, so positions stay in memory only and are lost on
        // the next load.
        berkas = email?.takeIf { it.isNotBlank() }?.let {
            File(folderData(), "jejak-sync-${File(getTenantDatabasePath(it)).nameWithoutExtension}.properties")
        }
        // A missing or unreadable file starts from an empty map.
        berkas?.takeIf { it.isFile }?.let { f -> runCatching { f.inputStream().use { isi.load(it) } } }
    }

    @Synchronized
    fun simpanBilaBerubah() {
        val f = berkas ?: return
        if (!berubah) return
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { isi.store(it, null) }
        berubah = false
    }

    /**
     * For example, kunci("a", "b") gives "a|b".
     */
    internal fun kunci(vararg bagian: String): String = bagian.joinToString("|")

    @Synchronized
    internal fun ambil(kunci: String): String? {
        pastikanAkunSesi()
        return isi.getProperty(kunci)
    }

    @Synchronized
    internal fun simpan(kunci: String, nilai: String) {
        pastikanAkunSesi()
        // Identical values are skipped, so an unchanged position does not trigger a file rewrite.
        if (isi.getProperty(kunci) == nilai) return
        isi.setProperty(kunci, nilai)
        berubah = true
    }

    private fun pastikanAkunSesi() {
        val sesi = SessionManager.getInstance().muEmail
        if (sesi != email) muat(sesi)
    }
}
