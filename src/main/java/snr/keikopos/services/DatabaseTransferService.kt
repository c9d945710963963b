package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import snr.keikopos.db.DatabaseFileIO
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.getTenantDatabasePath
import snr.keikopos.global.AppState

/**
 * Transfer file SQLite lengkap antara perangkat kasir & server — "tukar DB".
 *
 * Seluruh file database diganti sekaligus:
 *  - unduh: ambil DB lengkap dari server lalu ganti DB lokal,
 *  - kirim: kirim DB lokal ke server.
 *
 * Langkah pengaman:
 *  1. Koneksi DB ditutup lewat [DatabaseHelper.tutupUntukGantiFile] sebelum file disentuh.
 *  2. DB lama disalin ke cadangan (`bak-<ts>`) sebelum ditimpa; gagal menulis DB baru =
 *     cadangan dipulihkan.
 *  3. Berkas yang diterima divalidasi header SQLite-nya sebelum menyentuh DB lokal.
 *  4. WAL/SHM lama dihapus setelah DB baru ditulis.
 *  5. Setelah koneksi dibuka ulang, [AppState.tandaiDbDiganti] dipanggil.
 *
 * Body dikirim sebagai octet-stream GZIP, dengan header X-Keiko-Konfirmasi (email tenant)
 * dan X-Keiko-Gzip.
 */
object DatabaseTransferService {

    /**
     * Jumlah transaksi yang belum di-sync; aman diganti bila nol.
     * Melempar [IllegalStateException] bila switcher sesi belum siap.
     */
    suspend fun periksaPending(): PendingInfo {
        val repo = RepositoryHelper.syncRepositoryAda()
            ?: error("Switcher sesi belum siap — jumlah data yang belum terkirim tidak bisa dipastikan.")
        val unsynced = repo.getAllUnsyncedTransactions()
        return PendingInfo(
            jumlahPending = unsynced.size,
            amanDiganti = unsynced.isEmpty()
        )
    }

    data class PendingInfo(val jumlahPending: Int, val amanDiganti: Boolean)

    /** Hasil operasi transfer — sukses/gagal + pesan yang bisa ditampilkan ke user. */
    data class HasilTransfer(val sukses: Boolean, val pesan: String, val byte: Long = 0)

    /**
     * Unduh file database tenant [email] dari server lalu GANTI file DB lokal.
     *
     * [onUnduh] = progres unduhan (byte terkumpul, total byte).
     *
     * Urutan: unduh byte dulu → baru tutup koneksi DB → salin DB lama ke cadangan
     * → tulis DB baru → hapus WAL/SHM → buka DB baru. Kegagalan di langkah
     * awal meninggalkan DB lokal utuh; kegagalan menulis = cadangan dipulihkan + DB dibuka.
     */
    suspend fun unduhDanGanti(
        email: String,
        baseUrl: String,
        client: HttpClient,
        onUnduh: ((terkumpul: Long, total: Long) -> Unit)? = null
    ): HasilTransfer {
        var dbDiTutup = false
        try {
            val dbPath = getTenantDatabasePath(email)
            val respon = client.get("$baseUrl/api/Database/Download?gz=1") {
                if (onUnduh != null) {
                    // A null total from the server is reported as 0, so callers must treat a total
                    // of 0 as unknown size.
                    onDownload { terkumpul, total -> onUnduh(terkumpul, total ?: 0L) }
                }
            }
            // The whole body is held in memory before anything local is touched, so a dropped
            // download leaves the local database and its connection untouched.
            val mentah = respon.body<ByteArray>()
            // Body hanya didekompres bila server menandainya lewat header X-Keiko-Gzip.
            val bytes = if (respon.headers["X-Keiko-Gzip"] == "1") {
                try {
                    DbGzip.dekompres(mentah)
                } catch (e: Exception) {
                    println("[DBTransfer] Header gzip tapi dekompresi gagal: ${e.message}")
                    // Returns before the connection is closed, so the local database is not
                    // changed.
                    return HasilTransfer(false, "Body gzip dari server tidak bisa dibaca: ${e.message}")
                }
            } else mentah
            // This also guarantees at least 16 bytes, so the copyOfRange for the header comparison
            // below cannot go out of bounds.
            if (bytes.size < 100) {
                return HasilTransfer(false, "Balasan server kosong (${bytes.size} byte) — DB lokal tidak diubah")
            }
            // Header file SQLite — validasi sebelum berkas dari server menyentuh DB lokal.
            val magic = "SQLite format 3\u0000".toByteArray()
            if (!bytes.copyOfRange(0, magic.size).contentEquals(magic)) {
                return HasilTransfer(false, "Berkas dari server bukan SQLite (${bytes.size} byte) — DB lokal tidak diubah")
            }

            // Mulai titik tak-bisa-mundur: tutup koneksi, ganti file.
            DatabaseHelper.tutupUntukGantiFile()
            // From here on every exit path, including early returns and exceptions, goes through
            // the finally block, which reopens the database for this email.
            dbDiTutup = true
            // A null backup does not stop the replacement; it only changes the message shown to
            // the user.
            val cadangan = DatabaseFileIO.buatCadangan(dbPath, "bak-${System.currentTimeMillis()}")
            val peringatanCadangan = cadangan?.let { "Cadangan DB lama: $it" }
                ?: "PERINGATAN: cadangan DB lama gagal dibuat"

            if (!DatabaseFileIO.tulisBytes(dbPath, bytes)) {
                // Penulisan gagal — pulihkan isi DB lama dari cadangan bila ada.
                val pemulihan = cadangan?.let { backup ->
                    val lama = DatabaseFileIO.bacaBytes(backup)
                    // Recovery counts only if the backup can be read and written back in full; an
                    // unreadable backup reports failure, not success.
                    val pulih = lama != null && DatabaseFileIO.tulisBytes(dbPath, lama)
                    if (pulih) "DB lama berhasil dipulihkan dari $backup" else "DB lama GAGAL dipulihkan dari $backup"
                } ?: "tidak ada cadangan untuk dipulihkan"
                val res = HasilTransfer(false, "Gagal menulis DB baru ke $dbPath — $pemulihan")
                return res
            }
            // WAL/SHM lama = state milik DB lama → hapus.
            DatabaseFileIO.hapus("$dbPath-wal")
            DatabaseFileIO.hapus("$dbPath-shm")

            DatabaseHelper.openFor(email)
            // Cleared before the finally block so a successful open is not repeated; the same flag
            // makes the finally block reopen the database after any failure past the point the
            // connection was closed.
            dbDiTutup = false
            // The finally block also calls this when a reopen happens after a failure, so
            // listeners may get it even when the database content did not change.
            AppState.tandaiDbDiganti()
            return HasilTransfer(
                sukses = true,
                pesan = "DB diganti dari server (${bytes.size} byte). $peringatanCadangan",
                byte = bytes.size.toLong()
            )
        } catch (e: Exception) {
            // The message falls back to the exception class name, then to a fixed text, so it is
            // never empty.
            val res = HasilTransfer(false, "Gagal mengunduh DB: ${e.message ?: e::class.simpleName ?: "tidak diketahui"}")
            return res
        } finally {
            // Koneksi yang sudah ditutup selalu dibuka ulang; gagal dibuka = dicatat, bukan crash.
            if (dbDiTutup) {
                try {
                    DatabaseHelper.openFor(email)
                    AppState.tandaiDbDiganti()
                } catch (e: Exception) {
                    println("[DBTransfer] Gagal membuka DB kembali setelah kegagalan: ${e.message}")
                }
            }
        }
    }

    /**
     * Kirim file database lokal tenant [email] ke server (menggantikan DB server),
     * dikompres GZIP.
     */
    suspend fun kirimKeServer(email: String, baseUrl: String, client: HttpClient): HasilTransfer {
        var dbDiTutup = false
        try {
            val dbPath = getTenantDatabasePath(email)
            // Tutup dulu agar file konsisten saat dibaca.
            DatabaseHelper.tutupUntukGantiFile()
            // Set right after closing so the finally block reopens the connection even if the read
            // or the upload fails.
            dbDiTutup = true
            // A file that cannot be read returns through the finally block, so the connection is
            // still reopened.
            val bytes = DatabaseFileIO.bacaBytes(dbPath)
                ?: return HasilTransfer(false, "Berkas DB lokal tidak terbaca: $dbPath")
            val terkirim = DbGzip.kompres(bytes)
            val respon = client.post("$baseUrl/api/Database/Upload?gz=1") {
                header("X-Keiko-Konfirmasi", email)
                header("X-Keiko-Gzip", "1")
                contentType(ContentType.Application.OctetStream)
                setBody(terkirim)
            }
            // Only a 2xx status counts as success; any other status is a rejection, with the local
            // size still reported.
            val res = if (respon.status.value in 200..299) {
                HasilTransfer(
                    sukses = true,
                    pesan = "DB lokal terkirim ke server " +
                        "(${bytes.size} byte, terkirim ${terkirim.size} byte, status ${respon.status})",
                    byte = bytes.size.toLong()
                )
            } else {
                HasilTransfer(false, "Server menolak DB lokal: status ${respon.status}", byte = bytes.size.toLong())
            }
            return res
        } catch (e: Exception) {
            val res = HasilTransfer(false, "Gagal mengirim DB ke server: ${e.message ?: e::class.simpleName ?: "tidak diketahui"}")
            return res
        } finally {
            if (dbDiTutup) {
                try {
                    DatabaseHelper.openFor(email)
                    // Called after every upload attempt, even though the local file was only read
                    // and never replaced.
                    AppState.tandaiDbDiganti()
                } catch (e: Exception) {
                    println("[DBTransfer] Gagal membuka DB setelah kirim: ${e.message}")
                }
            }
        }
    }
}
