/*
 * Stores and reads each cashier's opening float and deposit for one day, one row per day and user.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.DailyUserEntity

/** Rekap harian kasir: modal awal dan setoran per user per tanggal ("yyyy-MM-dd"). */
class DailyUserRepository {
    private val dao get() = DatabaseHelper.database.dailyUserDao()

    /** Baris modal/setoran semua user pada [tanggal]; tabel lokal selalu dibaca ulang ([segarkan] tak mengubah apa pun). */
    fun getDailyUsers(tanggal: String, segarkan: Boolean): List<DailyUserEntity> = dao.selectByTanggal(tanggal.take(10))

    /** Simpan modal dan setoran [userId] pada [tanggal]; baris lama hari itu diganti. */
    fun simpan(tanggal: String, userId: String, modal: Double, setoran: Double) {
        // take(10) trims a "yyyy-MM-dd HH:mm:ss" timestamp to its "yyyy-MM-dd" day, so saves made
        // at any time of that day land on the same row.
        val hari = tanggal.take(10)
        // The key is the day without dashes followed by userId (yyyyMMdd + userId). A second save
        // for the same user and day therefore replaces the first through upsert.
        dao.upsert(DailyUserEntity(hari.replace("-", "") + userId, hari, userId, modal, setoran))
    }
}
