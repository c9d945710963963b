/*
 * Data-access objects for master data: customers, suppliers, users, access levels, chart of
 * accounts, journals, service tickets, prepaid and postpaid price lists, operating costs, store
 * settings and partners. Each class wraps a shared KeikoDatabase. List screens use db.daftar, or
 * db.pantau to get a Flow that can be observed. Soft deletes write isDeleted = 1 with a
 * caller-supplied rowVersion, and some also clear isSynced. The selectAfter methods return every
 * row newer than a version or time cursor, tombstones included, for incremental syncing.
 * Replace-all operations run their delete and re-insert inside one db.transaksi.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class CustomerDao(private val db: KeikoDatabase) {
    // List snapshot; selectAll returns the same rows as an observable Flow.
    fun selectAllList(): List<CustomerEntity> = db.daftar("SELECT * FROM Customer WHERE isDeleted = 0 ORDER BY nama")
    // Returns soft-deleted customers too, which lets old documents still resolve a customer's
    // contact.
    fun selectByKode(kode: String): CustomerEntity? = db.satu("SELECT * FROM Customer WHERE kode = ?", kode)
    fun selectAll(): Flow<List<CustomerEntity>> = db.pantau("SELECT * FROM Customer WHERE isDeleted = 0 ORDER BY nama")
    fun upsert(c: CustomerEntity) = db.upsert(c)
    // Only the flag and version change. The customer then disappears from every isDeleted = 0
    // list.
    fun softDelete(kode: String, rowVersion: Long) {
        db.tulis("UPDATE Customer SET isDeleted = 1, rowVersion = ? WHERE kode = ?", rowVersion, kode)
    }

    /** Tambah point dan saldo piutang pelanggan [kode] sebesar [point] dan [saldo] (boleh negatif). */
    fun tambahPointSaldo(kode: String, point: Double, saldo: Double, rowVersion: Long) {
        // COALESCE treats a null point or saldo as 0 before adding, so the first change lands on a
        // real number. Example: point null plus 5 gives 5; saldo 100000 plus -25000 gives 75000.
        db.tulis(
            "UPDATE Customer SET point = COALESCE(point, 0) + ?, saldo = COALESCE(saldo, 0) + ?, rowVersion = ? WHERE kode = ?",
            point, saldo, rowVersion, kode,
        )
    }
    // The same %kata% pattern is bound to all three columns; a row matches if any one of them
    // contains the term.
    fun selectFilteredPaged(kata: String, limit: Int, offset: Int): List<CustomerEntity> = db.daftar(
        "SELECT * FROM Customer WHERE isDeleted = 0 AND (kode LIKE ? OR nama LIKE ? OR alamat LIKE ?) ORDER BY nama LIMIT ? OFFSET ?",
        "%$kata%", "%$kata%", "%$kata%", limit, offset,
    )
}

class SupplierDao(private val db: KeikoDatabase) {
    /**
     * Snapshot version of selectAll, with the same filter and order.
     */
    fun selectAllList(): List<SupplierEntity> = db.daftar("SELECT * FROM Supplier WHERE isDeleted = 0 ORDER BY nama")
    fun selectAll(): Flow<List<SupplierEntity>> = db.pantau("SELECT * FROM Supplier WHERE isDeleted = 0 ORDER BY nama")
    fun selectByKode(kode: String): SupplierEntity? = db.satu("SELECT * FROM Supplier WHERE kode = ?", kode)
    fun upsert(s: SupplierEntity) = db.upsert(s)
    /**
     * Sets only the flag and version, unlike UserDao.softDelete, which also clears isSynced.
     */
    fun softDelete(kode: String, rowVersion: Long) {
        db.tulis("UPDATE Supplier SET isDeleted = 1, rowVersion = ? WHERE kode = ?", rowVersion, kode)
    }

    /** Tambah saldo hutang ke supplier [kode] sebesar [saldo] (boleh negatif). */
    fun tambahSaldo(kode: String, saldo: Double, rowVersion: Long) {
        // Works like CustomerDao.tambahPointSaldo: a null saldo counts as 0 and a negative amount
        // reduces the payable.
        db.tulis("UPDATE Supplier SET saldo = COALESCE(saldo, 0) + ?, rowVersion = ? WHERE kode = ?", saldo, rowVersion, kode)
    }
}

class UserDao(private val db: KeikoDatabase) {
    /**
     * The table name is always written as the quoted identifier "User".
     */
    fun getActiveUsers(): List<UserEntity> = db.daftar("SELECT * FROM \"User\" WHERE isDeleted = 0 ORDER BY userId")
    /**
     * Soft-deleted users are never returned here.
     */
    fun getUserByUserId(userId: String): UserEntity? =
        db.satu("SELECT * FROM \"User\" WHERE userId = ? AND isDeleted = 0", userId)

    /** Baris yang berubah setelah versi [rowVersion] (termasuk tombstone). */
    fun selectAfter(rowVersion: Long): List<UserEntity> = db.daftar("SELECT * FROM \"User\" WHERE rowVersion > ?", rowVersion)
    /**
     * Looks up by the id key, not userId, and includes deleted rows.
     */
    fun selectById(id: String): UserEntity? = db.satu("SELECT * FROM \"User\" WHERE id = ?", id)
    fun upsert(u: UserEntity) = db.upsert(u)
    /**
     * Clears isSynced as well, so the tombstone is marked as changed and shows up in selectAfter
     * once rowVersion moves past the cursor.
     */
    fun softDelete(id: String, rowVersion: Long) {
        db.tulis("UPDATE \"User\" SET isDeleted = 1, isSynced = 0, rowVersion = ? WHERE id = ?", rowVersion, id)
    }
}

class HakAksesDao(private val db: KeikoDatabase) {
    /**
     * Returns null when the level is missing or soft-deleted.
     */
    fun getHakAksesByLevel(level: String): HakAksesEntity? =
        db.satu("SELECT * FROM HakAkses WHERE level = ? AND isDeleted = 0", level)
    /**
     * Same cursor rule as UserDao.selectAfter: tombstones are included so deletions propagate.
     */
    fun selectAfter(rowVersion: Long): List<HakAksesEntity> = db.daftar("SELECT * FROM HakAkses WHERE rowVersion > ?", rowVersion)
    fun selectAllList(): List<HakAksesEntity> = db.daftar("SELECT * FROM HakAkses WHERE isDeleted = 0 ORDER BY level")
    fun upsert(h: HakAksesEntity) = db.upsert(h)
    /**
     * Keyed by id, not by level.
     */
    fun softDelete(id: String, rowVersion: Long) {
        db.tulis("UPDATE HakAkses SET isDeleted = 1, isSynced = 0, rowVersion = ? WHERE id = ?", rowVersion, id)
    }
}

class AkunDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<AkunEntity> = db.daftar("SELECT * FROM Akun WHERE isDeleted = 0 ORDER BY kodeAkun")
    /**
     * No isDeleted filter, so a deleted account code still resolves.
     */
    fun selectByKodeAkun(kodeAkun: String): AkunEntity? = db.satu("SELECT * FROM Akun WHERE kodeAkun = ?", kodeAkun)
    fun selectAll(): Flow<List<AkunEntity>> = db.pantau("SELECT * FROM Akun WHERE isDeleted = 0 ORDER BY kodeAkun")
    /**
     * Headers are not filtered by any deletion flag.
     */
    fun selectHeaders(): Flow<List<AkunHeaderEntity>> = db.pantau("SELECT * FROM AkunHeader ORDER BY id")
    fun upsert(a: AkunEntity) = db.upsert(a)
    fun softDelete(kodeAkun: String, rowVersion: Long) {
        db.tulis("UPDATE Akun SET isDeleted = 1, rowVersion = ? WHERE kodeAkun = ?", rowVersion, kodeAkun)
    }
}

class ConnectedAccountDao(private val db: KeikoDatabase) {
    /**
     * One row per functionCode link, ordered by that code.
     */
    fun selectAll(): List<ConnectedAccountEntity> = db.daftar("SELECT * FROM ConnectedAccount ORDER BY functionCode")
    fun upsert(c: ConnectedAccountEntity) = db.upsert(c)
    fun selectByFunctionCode(functionCode: String): ConnectedAccountEntity? =
        db.satu("SELECT * FROM ConnectedAccount WHERE functionCode = ?", functionCode)

    /** Tambah hubungan dan akun yang belum ada; yang sudah diatur tidak diubah. */
    fun seed(hubungan: List<ConnectedAccountEntity>, akun: List<AkunEntity>) = db.transaksi {
        // Accounts are inserted before the links. insertAbaikan skips rows that already exist, so
        // running seed again leaves user-edited accounts and links unchanged.
        akun.forEach { db.insertAbaikan(it) }
        hubungan.forEach { db.insertAbaikan(it) }
    }
}

class JurnalHeadDao(private val db: KeikoDatabase) {
    /** Simpan jurnal dengan barisnya (baris lama diganti) dalam satu transaksi. */
    fun simpan(head: JurnalHeadEntity, details: List<JurnalDetailEntity>) = db.transaksi {
        // The head is upserted first. All lines with this jurnalNo are deleted, and then the new
        // lines are upserted, so the stored lines always match details exactly.
        db.upsert(head)
        db.tulis("DELETE FROM JurnalDetail WHERE jurnalNo = ?", head.jurnalNo)
        details.forEach { db.upsert(it) }
    }
    /**
     * Sorted by tanggal and then jurnalNo, giving a stable order within a day.
     */
    fun selectAktif(): List<JurnalHeadEntity> = db.daftar("SELECT * FROM JurnalHead WHERE isDeleted = 0 ORDER BY tanggal, jurnalNo")
    fun selectByJurnalNo(jurnalNo: String): JurnalHeadEntity? = db.satu("SELECT * FROM JurnalHead WHERE jurnalNo = ?", jurnalNo)

    /** Jurnal aktif jenis [refType], terbaru dulu. */
    fun selectByRefType(refType: String): List<JurnalHeadEntity> =
        db.daftar("SELECT * FROM JurnalHead WHERE refType = ? AND isDeleted = 0 ORDER BY tanggal DESC, jurnalNo DESC", refType)

    /** Jurnal aktif milik transaksi [sourceType]/[sourceId]. */
    fun selectBySource(sourceType: String, sourceId: String): List<JurnalHeadEntity> =
        db.daftar("SELECT * FROM JurnalHead WHERE sourceType = ? AND sourceId = ? AND isDeleted = 0", sourceType, sourceId)
    /**
     * Only the head is flagged. Its lines drop out of JurnalDetailDao.selectAktif through the join
     * on h.isDeleted.
     */
    fun setDeleted(jurnalNo: String) { db.tulis("UPDATE JurnalHead SET isDeleted = 1 WHERE jurnalNo = ?", jurnalNo) }
    /**
     * Writes intAct with no other columns touched, so rowVersion does not change.
     */
    fun setIntAct(jurnalNo: String, intAct: Int) { db.tulis("UPDATE JurnalHead SET intAct = ? WHERE jurnalNo = ?", intAct, jurnalNo) }
}

class JurnalDetailDao(private val db: KeikoDatabase) {
    /**
     * Returns lines in urutan order regardless of whether the head is deleted.
     */
    fun selectByJurnalNo(jurnalNo: String): List<JurnalDetailEntity> =
        db.daftar("SELECT * FROM JurnalDetail WHERE jurnalNo = ? ORDER BY urutan", jurnalNo)
    /** Baris semua jurnal aktif. */
    fun selectAktif(): List<JurnalDetailEntity> = db.daftar(
        "SELECT d.* FROM JurnalDetail d JOIN JurnalHead h ON h.jurnalNo = d.jurnalNo WHERE h.isDeleted = 0 ORDER BY d.jurnalNo, d.urutan",
    )
}

class DeviceCustomerDao(private val db: KeikoDatabase) {
    /**
     * Active devices only, in no particular order.
     */
    fun selectAll(): List<DeviceCustomerEntity> = db.daftar("SELECT * FROM DeviceCustomer WHERE isDeleted = 0")
    /**
     * Includes soft-deleted devices.
     */
    fun selectById(id: String): DeviceCustomerEntity? = db.satu("SELECT * FROM DeviceCustomer WHERE id = ?", id)
    fun upsert(d: DeviceCustomerEntity) = db.upsert(d)
}

class MekanikDao(private val db: KeikoDatabase) {
    /**
     * Active mechanics only, ordered by name.
     */
    fun selectAll(): List<MekanikEntity> = db.daftar("SELECT * FROM Mekanik WHERE isDeleted = 0 ORDER BY nama")
    fun upsert(m: MekanikEntity) = db.upsert(m)
}

class WarrantyDao(private val db: KeikoDatabase) {
    /**
     * Active warranties ordered by tglSelesai, the earliest first.
     */
    fun selectAll(): List<WarrantyEntity> = db.daftar("SELECT * FROM Warranty WHERE isDeleted = 0 ORDER BY tglSelesai")
    fun upsert(w: WarrantyEntity) = db.upsert(w)
}

class ServiceTicketDao(private val db: KeikoDatabase) {
    /** Semua tiket, termasuk yang terhapus (bisa dipulihkan), terbaru dulu. */
    fun selectRiwayat(): List<ServiceTicketEntity> = db.daftar("SELECT * FROM ServiceTicket ORDER BY tglMasuk DESC")
    /**
     * Cursor on updatedAt rather than rowVersion. Deleted tickets are included so deletions and
     * restores propagate.
     */
    fun selectAfter(updatedAt: Long): List<ServiceTicketEntity> = db.daftar("SELECT * FROM ServiceTicket WHERE updatedAt > ?", updatedAt)
    fun selectByNoTicket(noTicket: String): ServiceTicketEntity? = db.satu("SELECT * FROM ServiceTicket WHERE noTicket = ?", noTicket)
    /**
     * Same call as selectByNoTicket.
     */
    fun selectByNo(noTicket: String): ServiceTicketEntity? = selectByNoTicket(noTicket)
    /** Tiket aktif milik satu device, terbaru dulu. */
    fun selectByDevice(deviceId: String): List<ServiceTicketEntity> =
        db.daftar("SELECT * FROM ServiceTicket WHERE deviceId = ? AND isDeleted = 0 ORDER BY tglMasuk DESC", deviceId)
    /**
     * The whole ticket row is upserted as given.
     */
    fun upsert(t: ServiceTicketEntity) = db.upsert(t)
}

class TicketItemDao(private val db: KeikoDatabase) {
    /**
     * Returns items in urutan order, deleted ones included.
     */
    fun selectByTicket(noTicket: String): List<TicketItemEntity> = db.daftar("SELECT * FROM TicketItem WHERE noTicket = ? ORDER BY urutan", noTicket)
    fun upsert(item: TicketItemEntity) = db.upsert(item)

    /** Hidupkan lagi semua item tiket [noTicket] yang terhapus. */
    fun restoreByNoTicket(noTicket: String, updatedAt: Long) {
        // Only items currently flagged as deleted are touched. They get syncStatus 0 and the new
        // updatedAt, so they are picked up by time-cursor syncs again.
        db.tulis("UPDATE TicketItem SET isDeleted = 0, syncStatus = 0, updatedAt = ? WHERE noTicket = ? AND isDeleted = 1", updatedAt, noTicket)
    }
}

class MoPulPriceListDao(private val db: KeikoDatabase) {
    /**
     * Returns every row, ordered by brand and then name.
     */
    fun selectAllList(): List<MoPulPricelistEntity> = db.daftar("SELECT * FROM MoPulPricelist ORDER BY brand, nama")
    fun upsert(e: MoPulPricelistEntity) = db.upsert(e)

    /** Ganti seluruh daftar harga prabayar dengan [daftar] dalam satu transaksi. */
    fun gantiSemua(daftar: List<MoPulPricelistEntity>) = db.transaksi {
        // Every row is deleted before the new list is upserted, so an empty list leaves the table
        // empty.
        db.tulis("DELETE FROM MoPulPricelist"); daftar.forEach { db.upsert(it) }
    }
}

class MopulPricelistPostpaidDao(private val db: KeikoDatabase) {
    /**
     * Flow and list variants use the same order.
     */
    fun selectAll(): Flow<List<MopulPricelistPostpaidEntity>> = db.pantau("SELECT * FROM MopulPricelistPostpaid ORDER BY type, nama")
    fun selectAllList(): List<MopulPricelistPostpaidEntity> = db.daftar("SELECT * FROM MopulPricelistPostpaid ORDER BY type, nama")

    /** Ganti seluruh daftar produk pascabayar dengan [daftar] dalam satu transaksi. */
    fun gantiSemua(daftar: List<MopulPricelistPostpaidEntity>) = db.transaksi {
        // Like MoPulPriceListDao.gantiSemua: an empty list clears the table.
        db.tulis("DELETE FROM MopulPricelistPostpaid"); daftar.forEach { db.upsert(it) }
    }

    /** Produk pascabayar yang tipenya (huruf kecil) ada di [types]. */
    fun selectAllIncludingTypes(types: List<String>): Flow<List<MopulPricelistPostpaidEntity>> =
        db.pantau("SELECT * FROM MopulPricelistPostpaid WHERE lower(type) IN (SELECT value FROM json_each(?)) ORDER BY type, nama", jsonDaftar(types))

    /** Produk pascabayar yang tipenya (huruf kecil) tidak ada di [types]. */
    fun selectAllExcludingTypes(types: List<String>): Flow<List<MopulPricelistPostpaidEntity>> =
        db.pantau("SELECT * FROM MopulPricelistPostpaid WHERE lower(type) NOT IN (SELECT value FROM json_each(?)) ORDER BY type, nama", jsonDaftar(types))

    /**
     * Encodes the list as a JSON array of strings, for example ["a","b"], which json_each then
     * splits back into values.
     */
    private fun jsonDaftar(types: List<String>): String =
        kotlinx.serialization.json.Json.encodeToString(types)
}

class BiayaOperasionalDao(private val db: KeikoDatabase) {
    /**
     * Flow of active costs ordered by tanggal.
     */
    fun selectAll(): Flow<List<BiayaOperasionalEntity>> = db.pantau("SELECT * FROM BiayaOperasional WHERE isDeleted = 0 ORDER BY tanggal")
    fun upsert(b: BiayaOperasionalEntity) = db.upsert(b)
    /**
     * Flags the row and stamps the caller's rowVersion.
     */
    fun softDelete(id: String, rowVersion: Long) {
        db.tulis("UPDATE BiayaOperasional SET isDeleted = 1, rowVersion = ? WHERE id = ?", rowVersion, id)
    }
    /**
     * Same filter as selectAll, limited to a tanggal range with BETWEEN text comparison.
     */
    fun selectPeriode(dari: String, sampai: String): List<BiayaOperasionalEntity> =
        db.daftar("SELECT * FROM BiayaOperasional WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 ORDER BY tanggal", dari, sampai)
}

class SettingTokoDao(private val db: KeikoDatabase) {
    /**
     * Returns one setting by its exact key.
     */
    fun selectByKunci(kunci: String): SettingTokoEntity? = db.satu("SELECT * FROM SettingToko WHERE kunci = ?", kunci)
    /**
     * Prefix match: the prefix is joined to % inside the SQL. Any % or _ in awalan also acts as a
     * wildcard. SQLite's LIKE ignores ASCII case, so printer. also matches PRINTER.x.
     */
    fun selectByAwalan(awalan: String): List<SettingTokoEntity> = db.daftar("SELECT * FROM SettingToko WHERE kunci LIKE ? || '%'", awalan)
    fun upsert(e: SettingTokoEntity) = db.upsert(e)
}

class RekananDao(private val db: KeikoDatabase) {
    /**
     * Active partners ordered by name.
     */
    fun selectAllList(): List<RekananEntity> = db.daftar("SELECT * FROM Rekanan WHERE isDeleted = 0 ORDER BY nama")
    fun upsert(r: RekananEntity) = db.upsert(r)
    /**
     * Sets only the flag, with no rowVersion or sync field.
     */
    fun softDelete(id: String) { db.tulis("UPDATE Rekanan SET isDeleted = 1 WHERE id = ?", id) }
}

class DailyUserDao(private val db: KeikoDatabase) {
    /**
     * Returns that day's rows ordered by userId. tanggal is compared with =, so it must match the
     * stored text exactly.
     */
    fun selectByTanggal(tanggal: String): List<DailyUserEntity> = db.daftar("SELECT * FROM DailyUser WHERE tanggal = ? ORDER BY userId", tanggal)
    /**
     * Upserts one daily record as given.
     */
    fun upsert(d: DailyUserEntity) = db.upsert(d)
}
