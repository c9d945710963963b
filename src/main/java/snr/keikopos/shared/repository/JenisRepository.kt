/*
 * Reads, saves and soft-deletes item categories in the local database.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.models.JenisModel

/** Jenis (kategori) barang; id jenis = kodenya. */
class JenisRepository {
    private val db get() = DatabaseHelper.database

    fun getJenisList(): List<JenisModel> = db.jenisDao().selectAllList().map { JenisModel(it.kode, it.nama, it.kode) }

    /**
     * Only code, name and the current time as version are written. Saving an existing code
     * overwrites its name.
     */
    fun saveJenis(j: JenisModel) = db.jenisDao().upsert(JenisEntity(j.kode, j.nama, System.currentTimeMillis()))

    fun deleteJenis(id: String) = db.jenisDao().softDelete(id, System.currentTimeMillis())
}
