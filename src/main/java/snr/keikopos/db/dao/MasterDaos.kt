package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class CustomerDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<CustomerEntity> = db.daftar("SELECT * FROM Customer WHERE isDeleted = 0 ORDER BY nama")
    fun selectByKode(kode: String): CustomerEntity? = db.satu("SELECT * FROM Customer WHERE kode = ?", kode)
    fun selectFilteredPaged(kata: String, limit: Int, offset: Int): List<CustomerEntity> = db.daftar(
        "SELECT * FROM Customer WHERE isDeleted = 0 AND (kode LIKE ? OR nama LIKE ? OR alamat LIKE ?) ORDER BY nama LIMIT ? OFFSET ?",
        "%$kata%", "%$kata%", "%$kata%", limit, offset,
    )
}

class SupplierDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<SupplierEntity> = db.daftar("SELECT * FROM Supplier WHERE isDeleted = 0 ORDER BY nama")
}

class UserDao(private val db: KeikoDatabase) {
    fun getActiveUsers(): List<UserEntity> = db.daftar("SELECT * FROM \"User\" WHERE isDeleted = 0 ORDER BY userId")
    fun getUserByUserId(userId: String): UserEntity? =
        db.satu("SELECT * FROM \"User\" WHERE userId = ? AND isDeleted = 0", userId)

    /** Baris yang berubah setelah versi [rowVersion] (termasuk tombstone). */
    fun selectAfter(rowVersion: Long): List<UserEntity> = db.daftar("SELECT * FROM \"User\" WHERE rowVersion > ?", rowVersion)
}

class HakAksesDao(private val db: KeikoDatabase) {
    fun getHakAksesByLevel(level: String): HakAksesEntity? =
        db.satu("SELECT * FROM HakAkses WHERE level = ? AND isDeleted = 0", level)
    fun selectAfter(rowVersion: Long): List<HakAksesEntity> = db.daftar("SELECT * FROM HakAkses WHERE rowVersion > ?", rowVersion)
}

class AkunDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<AkunEntity> = db.daftar("SELECT * FROM Akun WHERE isDeleted = 0 ORDER BY kodeAkun")
    fun selectByKodeAkun(kodeAkun: String): AkunEntity? = db.satu("SELECT * FROM Akun WHERE kodeAkun = ?", kodeAkun)
}

class ConnectedAccountDao(private val db: KeikoDatabase) {
    fun selectByFunctionCode(functionCode: String): ConnectedAccountEntity? =
        db.satu("SELECT * FROM ConnectedAccount WHERE functionCode = ?", functionCode)
}

class JurnalHeadDao(private val db: KeikoDatabase)

class JurnalDetailDao(private val db: KeikoDatabase)

class DeviceCustomerDao(private val db: KeikoDatabase) {
    fun selectAll(): List<DeviceCustomerEntity> = db.daftar("SELECT * FROM DeviceCustomer WHERE isDeleted = 0")
    fun selectById(id: String): DeviceCustomerEntity? = db.satu("SELECT * FROM DeviceCustomer WHERE id = ?", id)
}

class MekanikDao(private val db: KeikoDatabase) {
    fun selectAll(): List<MekanikEntity> = db.daftar("SELECT * FROM Mekanik WHERE isDeleted = 0 ORDER BY nama")
}

class ServiceTicketDao(private val db: KeikoDatabase) {
    /** Semua tiket, termasuk yang terhapus (bisa dipulihkan), terbaru dulu. */
    fun selectRiwayat(): List<ServiceTicketEntity> = db.daftar("SELECT * FROM ServiceTicket ORDER BY tglMasuk DESC")
    fun selectAfter(updatedAt: Long): List<ServiceTicketEntity> = db.daftar("SELECT * FROM ServiceTicket WHERE updatedAt > ?", updatedAt)
    fun selectByNoTicket(noTicket: String): ServiceTicketEntity? = db.satu("SELECT * FROM ServiceTicket WHERE noTicket = ?", noTicket)
    fun selectByNo(noTicket: String): ServiceTicketEntity? = selectByNoTicket(noTicket)
    fun upsert(t: ServiceTicketEntity) = db.upsert(t)
}

class TicketItemDao(private val db: KeikoDatabase) {
    fun selectByTicket(noTicket: String): List<TicketItemEntity> = db.daftar("SELECT * FROM TicketItem WHERE noTicket = ? ORDER BY urutan", noTicket)
    fun upsert(item: TicketItemEntity) = db.upsert(item)

    /** Hidupkan lagi semua item tiket [noTicket] yang terhapus. */
    fun restoreByNoTicket(noTicket: String, updatedAt: Long) {
        db.tulis("UPDATE TicketItem SET isDeleted = 0, syncStatus = 0, updatedAt = ? WHERE noTicket = ? AND isDeleted = 1", updatedAt, noTicket)
    }
}

class MoPulPriceListDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<MoPulPricelistEntity> = db.daftar("SELECT * FROM MoPulPricelist ORDER BY brand, nama")
}

class MopulPricelistPostpaidDao(private val db: KeikoDatabase) {
    fun selectAll(): Flow<List<MopulPricelistPostpaidEntity>> = db.pantau("SELECT * FROM MopulPricelistPostpaid ORDER BY type, nama")

    /** Produk pascabayar yang tipenya (huruf kecil) ada di [types]. */
    fun selectAllIncludingTypes(types: List<String>): Flow<List<MopulPricelistPostpaidEntity>> =
        db.pantau("SELECT * FROM MopulPricelistPostpaid WHERE lower(type) IN (SELECT value FROM json_each(?)) ORDER BY type, nama", jsonDaftar(types))

    /** Produk pascabayar yang tipenya (huruf kecil) tidak ada di [types]. */
    fun selectAllExcludingTypes(types: List<String>): Flow<List<MopulPricelistPostpaidEntity>> =
        db.pantau("SELECT * FROM MopulPricelistPostpaid WHERE lower(type) NOT IN (SELECT value FROM json_each(?)) ORDER BY type, nama", jsonDaftar(types))

    private fun jsonDaftar(types: List<String>): String =
        kotlinx.serialization.json.Json.encodeToString(types)
}

class BiayaOperasionalDao(private val db: KeikoDatabase) {
    fun selectAll(): Flow<List<BiayaOperasionalEntity>> = db.pantau("SELECT * FROM BiayaOperasional WHERE isDeleted = 0 ORDER BY tanggal")
}

class SettingTokoDao(private val db: KeikoDatabase)

class RekananDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<RekananEntity> = db.daftar("SELECT * FROM Rekanan WHERE isDeleted = 0 ORDER BY nama")
    fun upsert(r: RekananEntity) = db.upsert(r)
}
