/*
 * On login, replaces an empty local database with a full copy of a non-empty server database. It
 * then marks every table's sync position at the copied sequence, so incremental sync resumes from
 * that point.
 */
package snr.keikopos.services

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import snr.keikopos.db.DatabaseHelper

/**
 * Saat login: bila database lokal masih kosong dan server sudah berisi, ambil file database
 * server utuh ([DatabaseTransferService.unduhDanGanti]) alih-alih menarik baris per baris.
 */
object AutoSalinDb {
    /** Status penyalinan untuk layar tunggu: [persen] dari byte terkumpul, null bila ukuran tak diketahui. */
    data class StatusSalin(val pesan: String?, val terkumpul: Long = 0, val total: Long = 0) {
        /**
         * For example, 250 of 1000 bytes gives 0.25; results are clamped to 0..1, and an unknown
         * total of 0 gives null.
         */
        fun persen(): Float? = if (total > 0) (terkumpul.toFloat() / total).coerceIn(0f, 1f) else null
    }

    /** Tabel yang menandai database berisi data toko. */
    private val TABEL_ISI = listOf("Barang", "Customer", "Supplier", "JualHead", "BeliHead")

    /** Hasil salin, atau null bila tidak perlu menyalin (lokal sudah berisi, server kosong, tanpa alamat). */
    suspend fun salinJikaLokalKosong(email: String, baseUrl: String): DatabaseTransferService.HasilTransfer? {
        // Trailing slashes are dropped so the request paths join with a single slash.
        val server = baseUrl.trim().trimEnd('/')
        if (server.isBlank()) return null
        val db = DatabaseHelper.database
        // Any row in any of these tables means the store is already in use, so nothing is copied.
        if (TABEL_ISI.any { db.angka("SELECT COUNT(*) FROM \"$it\"") > 0 }) return null
        // Asks for at most one row per table and stops at the first non-empty answer; a
        // non-success status counts as empty.
        val adaDiServer = TABEL_ISI.any { t ->
            val respon = SinkronData.http.get("$server/sync/$t?batas=1")
            respon.status.isSuccess() &&
                BarisSinkron.json.decodeFromString(PaketBaris.serializer(), respon.bodyAsText()).baris.isNotEmpty()
        }
        if (!adaDiServer) return null
        val hasil = DatabaseTransferService.unduhDanGanti(email, server, SinkronData.http)
        if (hasil.sukses) {
            // File baru = salinan server sampai urutan penghitungnya: sinkron berikutnya mulai dari sana.
            val baru = DatabaseHelper.database
            val id = BarisSinkron.dbId(baru)
            val urut = BarisSinkron.urut(baru).toString()
            for (t in BarisSinkron.semuaTabel) for (arah in listOf("tarik", "kirim")) {
                JejakSync.simpan(SinkronData.kunciJejak(baru, server, id, arah, t), urut)
            }
        }
        return hasil
    }
}
