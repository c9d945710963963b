/*
 * Reads and writes supplier master rows through supplierDao. It returns models for lists and
 * pickers, raw entities for the master screen, and a live flow that re-emits whenever the DAO's
 * query does.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.models.SupplierModel

/** Pemasok toko. */
class SupplierRepository {
    private val db get() = DatabaseHelper.database

    fun getSupplierList(): List<SupplierModel> = db.supplierDao().selectAllList().map { it.toModel() }

    fun getSupplierByKode(kode: String): SupplierModel? = db.supplierDao().selectByKode(kode)?.toModel()

    /** Baris master pemasok aktif (dengan alamat dan telepon) untuk layar master supplier. */
    fun getSupplierEntities(): List<SupplierEntity> = db.supplierDao().selectAllList()

    /** Pemasok [kode] termasuk yang terhapus; null bila kodenya belum pernah dipakai. */
    fun getSupplierEntity(kode: String): SupplierEntity? = db.supplierDao().selectByKode(kode)

    /**
     * Saving always clears isDeleted and stamps rowVersion with the current time, so saving a
     * soft-deleted code reactivates it.
     */
    fun saveSupplier(s: SupplierEntity) = db.supplierDao().upsert(s.copy(isDeleted = 0, rowVersion = System.currentTimeMillis()))

    /**
     * This is a soft delete: the row stays, so getSupplierEntity still finds it, and saving the
     * same code later revives it.
     */
    fun deleteSupplier(kode: String) = db.supplierDao().softDelete(kode, System.currentTimeMillis())

    /** Pemasok aktif; dikirim ulang tiap kali database berubah. */
    fun getSupplierFlow(): Flow<List<SupplierModel>> = db.supplierDao().selectAll().map { l -> l.map { it.toModel() } }
}
