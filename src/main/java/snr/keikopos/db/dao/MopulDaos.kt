/*
 * DAOs over the Mopul prepaid and postpaid tables; every list is read through KeikoDatabase newest
 * first, with refId breaking ties on the same time.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.MopulPostpaidEntity
import snr.keikopos.db.entities.MopulPrepaidEntity

class MopulPrepaidDao(private val db: KeikoDatabase) {
    /** Semua riwayat, termasuk yang dihapus, terbaru dulu. */
    fun selectAll(): List<MopulPrepaidEntity> = db.daftar("SELECT * FROM MopulPrepaid ORDER BY tglTrx DESC, refId DESC")
    fun selectAktif(): List<MopulPrepaidEntity> = db.daftar("SELECT * FROM MopulPrepaid WHERE isDeleted = 0 ORDER BY tglTrx DESC, refId DESC")
    fun upsert(e: MopulPrepaidEntity) = db.upsert(e)
    /**
     * Writes 1 or 0, so the row drops out of selectAktif but stays in selectAll; passing false
     * brings it back.
     */
    fun setDeleted(id: String, terhapus: Boolean) { db.tulis("UPDATE MopulPrepaid SET isDeleted = ? WHERE id = ?", if (terhapus) 1 else 0, id) }
}

class MopulPostpaidDao(private val db: KeikoDatabase) {
    /** Semua riwayat tagihan, terbaru dulu. */
    fun selectAll(): List<MopulPostpaidEntity> = db.daftar("SELECT * FROM MopulPostpaid ORDER BY createdAt DESC, refId DESC")
    fun upsert(e: MopulPostpaidEntity) = db.upsert(e)
}
