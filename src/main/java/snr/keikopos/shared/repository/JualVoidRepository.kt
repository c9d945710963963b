/*
 * Reads void records of receipts and receipt lines for a period from the local database.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualVoidEntity

/** Catatan pembatalan (void) nota/item. */
class JualVoidRepository {
    fun getByPeriod(dari: String, sampai: String): List<JualVoidEntity> = DatabaseHelper.database.jualVoidDao().selectByPeriod(dari, sampai)
}
