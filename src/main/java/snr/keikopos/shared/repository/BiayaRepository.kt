/*
 * Saving an existing code keeps its other fields and clears the delete flag. A null name falls
 * back to the code.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.models.BiayaModel

/** Master biaya operasional, dicatat sebagai akun CoA (kode akun = kode biaya). */
class BiayaRepository {
    fun saveBiaya(b: BiayaModel) {
        val dao = DatabaseHelper.database.akunDao()
        val lama = dao.selectByKodeAkun(b.kode) ?: AkunEntity(kodeAkun = b.kode)
        dao.upsert(lama.copy(nama = b.nama ?: b.kode, isDeleted = 0, rowVersion = System.currentTimeMillis()))
    }
}
