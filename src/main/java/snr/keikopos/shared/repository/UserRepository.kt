/*
 * Manages local user accounts: listing, login matching, save with id reuse, and soft delete. It
 * also pulls server-side changes through SinkronData.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.UsersModel
import snr.keikopos.services.SinkronData

/** User lokal toko (kasir, admin, ...). */
class UserRepository {
    private val db get() = DatabaseHelper.database

    fun getActiveUsers(): List<UsersModel> = db.userDao().getActiveUsers().map { it.toModel() }

    /**
     * Runs the same active-user query as getActiveUsers, but returns entities instead of models.
     */
    fun getAllUsers(): List<UserEntity> = db.userDao().getActiveUsers()

    /** User aktif bernama (atau ber-userId) [userName] dengan password [password]; null bila tidak cocok. */
    fun validateUser(userName: String, password: String): UserEntity? =
        db.userDao().getActiveUsers().firstOrNull { (it.userName == userName || it.userId == userName) && it.password.orEmpty() == password }

    fun saveUser(u: UsersModel) {
        // User id yang sudah dipakai user aktif lain menimpa user itu, jadi user id tetap unik.
        val lama = db.userDao().getUserByUserId(u.userId) ?: db.userDao().selectById(u.id)
        // If a row is found by userId or by id, its id is kept so upsert overwrites that row.
        // Otherwise u.id is used, or a fresh UUID when u.id is blank.
        db.userDao().upsert(UserEntity(u.id.ifBlank { java.util.UUID.randomUUID().toString() }, u.userId, u.userName, u.password, u.level, System.currentTimeMillis(), 0, 0).let {
            if (lama == null) it else it.copy(id = lama.id)
        })
    }

    /**
     * Soft delete stamped with the current time.
     */
    fun deleteUser(id: String) = db.userDao().softDelete(id, System.currentTimeMillis())

    /** Tarik user yang berubah di server sesi. */
    suspend fun downloadDelta(): Int = SinkronData.tarik("User")
}
