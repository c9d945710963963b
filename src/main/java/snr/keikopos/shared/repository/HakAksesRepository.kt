/*
 * Manages access rights per user level in the local database and pulls server-side changes through
 * SinkronData.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.models.HakAksesModel
import snr.keikopos.services.SinkronData

/** Hak akses per level user. */
class HakAksesRepository {
    fun getAllHakAkses(): List<HakAksesModel> = DatabaseHelper.database.hakAksesDao().selectAllList().map { it.toModel() }

    /** Simpan hak akses; level yang sudah ada memakai baris (id) lamanya, jadi satu baris per level. */
    fun saveHakAkses(h: HakAksesModel) {
        val dao = DatabaseHelper.database.hakAksesDao()
        // The id is chosen in this order: the row already stored for this level, then the model's
        // own id, then a random UUID when that id is blank. So saving the same level twice with
        // different ids still writes to the first row.
        val id = dao.getHakAksesByLevel(h.level)?.id ?: h.id.ifBlank { java.util.UUID.randomUUID().toString() }
        // rowVersion is the save time, so every save gets a newer version even when the content is
        // unchanged.
        dao.upsert(HakAksesEntity(id, h.level, h.hakAkses, rowVersion = System.currentTimeMillis()))
    }

    fun deleteHakAkses(id: String) = DatabaseHelper.database.hakAksesDao().softDelete(id, System.currentTimeMillis())

    /** Tarik hak akses yang berubah di server sesi. */
    suspend fun downloadDelta(): Int = SinkronData.tarik("HakAkses")
}
