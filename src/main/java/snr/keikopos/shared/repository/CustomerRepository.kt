/*
 * Reads and writes customers through the shared database's customer DAO and turns entities into
 * models for screens. Every write stamps rowVersion with the current time in milliseconds.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.models.CustomerModel

/** Pelanggan toko. */
class CustomerRepository {
    /**
     * Evaluated on every access, so the repository never keeps its own database reference.
     */
    private val db get() = DatabaseHelper.database

    /**
     * Uses the same selectByKode as getCustomerEntity, so a soft-deleted customer can be returned
     * here as well. Null only when the code was never stored.
     */
    fun getCustomerByKode(kode: String): CustomerModel? = db.customerDao().selectByKode(kode)?.toModel()

    /** Baris master pelanggan aktif (dengan alamat dan telepon) untuk layar master customer. */
    fun getCustomerEntities(): List<CustomerEntity> = db.customerDao().selectAllList()

    /** Pelanggan [kode] termasuk yang terhapus; null bila kodenya belum pernah dipakai. */
    fun getCustomerEntity(kode: String): CustomerEntity? = db.customerDao().selectByKode(kode)

    /**
     * Saving always sets isDeleted to 0 and a new rowVersion, so saving a deleted code makes that
     * customer active again.
     */
    fun saveCustomer(c: CustomerEntity) = db.customerDao().upsert(c.copy(isDeleted = 0, rowVersion = System.currentTimeMillis()))

    /**
     * The row stays in the table with the deletion time stamped, which is why getCustomerEntity
     * can still find it.
     */
    fun deleteCustomer(kode: String) = db.customerDao().softDelete(kode, System.currentTimeMillis())

    /** Pelanggan aktif; dikirim ulang tiap kali database berubah. */
    fun getCustomerFlow(): Flow<List<CustomerModel>> = db.customerDao().selectAll().map { l -> l.map { it.toModel() } }
}
