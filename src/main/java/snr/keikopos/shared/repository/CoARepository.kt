/*
 * Chart-of-accounts access. Accounts and headers come as Flows from the DAO, and groups are
 * derived from the headers: each distinct groupId becomes one KelompokAkun with the same value as
 * id and categoryId. The JvmName properties forward to the get functions, because a property named
 * allAkun would otherwise compile to the same getAllAkun signature.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Bagan akun (CoA). */
class CoARepository {
    private val db get() = DatabaseHelper.database

    /** Akun aktif; dikirim ulang tiap kali database berubah. */
    fun getAllAkun(): Flow<List<AkunEntity>> = db.akunDao().selectAll()
    @get:JvmName("allAkunFlow") val allAkun: Flow<List<AkunEntity>> get() = getAllAkun()

    fun getAllHeaders(): Flow<List<AkunHeaderEntity>> = db.akunDao().selectHeaders()
    @get:JvmName("allHeadersFlow") val allHeaders: Flow<List<AkunHeaderEntity>> get() = getAllHeaders()

    /** Kelompok akun (golongan) dari header yang ada; [KelompokAkun.categoryId] = golongan. */
    fun getAllGroups(): Flow<List<KelompokAkun>> =
        getAllHeaders().map { h -> h.map { it.groupId }.distinct().map { KelompokAkun(it, it) } }
    @get:JvmName("allGroupsFlow") val allGroups: Flow<List<KelompokAkun>> get() = getAllGroups()

    fun getAkunById(kodeAkun: String): AkunEntity? = db.akunDao().selectByKodeAkun(kodeAkun)

    /**
     * Saving an account also restores a soft-deleted account with the same code.
     */
    fun saveAkun(a: AkunEntity) = db.akunDao().upsert(a.copy(isDeleted = 0, rowVersion = System.currentTimeMillis()))

    fun deleteAkun(kodeAkun: String) = db.akunDao().softDelete(kodeAkun, System.currentTimeMillis())

    /** Hubungan fungsi transaksi → akun (Connected Account). */
    fun getConnectedAccounts(): List<ConnectedAccountEntity> = db.connectedAccountDao().selectAll()

    fun saveConnectedAccount(c: ConnectedAccountEntity) = db.connectedAccountDao().upsert(c)
}

/** Golongan akun CoA; [categoryId] 1 = harta, 2 = kewajiban, dst. */
data class KelompokAkun(val id: Int, val categoryId: Int)
