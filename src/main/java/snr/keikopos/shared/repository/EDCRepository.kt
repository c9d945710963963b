/*
 * Keeps EDC machines as chart-of-account rows. Saving creates or updates the account whose code is
 * the machine's account number.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.models.EDCModel

/** Mesin EDC, dicatat sebagai akun CoA di bawah header 111102 (kode akun = [EDCModel.noAccount]). */
class EDCRepository {
    private val db get() = DatabaseHelper.database

    fun saveEDC(edc: EDCModel) {
        // An existing account keeps its other fields. A new one is created at level 1 under
        // HEADER_EDC.
        val lama = db.akunDao().selectByKodeAkun(edc.noAccount) ?: AkunEntity(kodeAkun = edc.noAccount, header = HEADER_EDC, level = 1)
        // A blank bank name falls back to the account number as the display name. Every save also
        // marks the account active again.
        db.akunDao().upsert(lama.copy(nama = edc.bank.ifBlank { edc.noAccount }, isDeleted = 0, rowVersion = System.currentTimeMillis()))
    }

    fun deleteEDC(id: String) = db.akunDao().softDelete(id, System.currentTimeMillis())

    private companion object {
        const val HEADER_EDC = 111102
    }
}
