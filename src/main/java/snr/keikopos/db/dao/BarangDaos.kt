/*
 * Data access for item master data and stock: items, variants, serialised units, per-location
 * stock, batches, customer and tiered prices, categories, locations and a label print queue. Item
 * reads for the sales and search screens build on one shared SELECT that aliases Barang columns to
 * the v_BarangModel names and adds total stock summed over every Stock row of the item. Every
 * stock change goes through StockDao.gerakStok, which creates the location row on first use.
 * Transfers and variant reconciliation are built from gerakStok inside db.transaksi. Unit saves
 * can be prepared with siapkanUnitUntukDisimpan, which refuses a barcode held by an active unit
 * and revives a deleted one.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*
import snr.keikopos.models.v_BarangModel

/** Kolom v_BarangModel dari master barang: harga = harga jual, lastHpp = HPP beli terakhir, stok = jumlah stok semua lokasi. */
private const val V_BARANG = "SELECT b.*, b.h_jual AS harga, b.h_beli AS lastHpp, b.aktif AS status, " +
    "COALESCE((SELECT SUM(s.qty) FROM Stock s WHERE s.kode = b.kode), 0) AS stok FROM Barang b"

class BarangDao(internal val db: KeikoDatabase) {
    /**
     * Observed through db.pantau as a Flow. The other item reads here return a one-time list.
     */
    fun getAll(): Flow<List<BarangEntity>> = db.pantau("SELECT * FROM Barang WHERE isDeleted = 0 ORDER BY nama")
    /**
     * Reads the raw entity with no isDeleted filter, so a soft-deleted item is still found by its
     * kode.
     */
    fun selectById(kode: String): BarangEntity? = db.satu("SELECT * FROM Barang WHERE kode = ?", kode)
    /**
     * Uses the shared view query, so harga, lastHpp, status and stok are filled. stok is the sum
     * of qty over all the item's Stock rows, or 0 when there are none: for example, 3 at one
     * location and 2 at another give 5. Deleted items are not excluded here.
     */
    fun selectByKode(kode: String): v_BarangModel? = db.satu("$V_BARANG WHERE b.kode = ?", kode)
    /**
     * Barcode lookup skips deleted items, but inactive ones (aktif = 0) are still returned.
     */
    fun selectByBarcode(barcode: String): v_BarangModel? = db.satu("$V_BARANG WHERE b.barcode = ? AND b.isDeleted = 0", barcode)

    /** Barang aktif untuk layar jual. */
    fun selectAllVBarang(): List<v_BarangModel> = db.daftar("$V_BARANG WHERE b.isDeleted = 0 AND b.aktif = 1 ORDER BY b.nama")

    /** Cari barang menurut kode/barcode/nama, satu halaman urut nama. */
    fun selectFilteredPaged(kata: String, limit: Int, offset: Int): List<v_BarangModel> = db.daftar(
        "$V_BARANG WHERE b.isDeleted = 0 AND (b.kode LIKE ? OR b.barcode LIKE ? OR b.nama LIKE ?) ORDER BY b.nama LIMIT ? OFFSET ?",
        "%$kata%", "%$kata%", "%$kata%", limit, offset,
    )

    fun upsert(barang: BarangEntity) = db.upsert(barang)

    /** Semua barang yang tidak terhapus (aktif maupun nonaktif), urut nama, untuk master barang. */
    fun selectAllList(): List<BarangEntity> = db.daftar("SELECT * FROM Barang WHERE isDeleted = 0 ORDER BY nama")
    /**
     * Soft delete: the Barang row stays, so Stock rows and transactions that refer to the kode
     * remain, while readers that filter isDeleted = 0 drop it.
     */
    fun softDelete(kode: String, rowVersion: Long) {
        db.tulis("UPDATE Barang SET isDeleted = 1, rowVersion = ? WHERE kode = ?", rowVersion, kode)
    }

    /** Barang [kode] dengan stoknya per lokasi (satu baris per lokasi yang punya baris stok). */
    fun selectVBarangPerLokasi(kode: String): List<v_BarangModel> = db.daftar(
        "SELECT b.*, b.h_jual AS harga, b.h_beli AS lastHpp, b.aktif AS status, s.lokasi AS lokasi, s.qty AS stok " +
            "FROM Barang b JOIN Stock s ON s.kode = b.kode WHERE b.kode = ? ORDER BY s.lokasi",
        kode,
    )

    /**
     * Counts every non-deleted item, inactive ones included. The value from db.angka is narrowed
     * to Int.
     */
    fun countAktif(): Int = db.angka("SELECT COUNT(*) FROM Barang WHERE isDeleted = 0").toInt()

    /** Barang aktif yang stok semua lokasinya <= [batas]. */
    fun selectStokMenipis(batas: Double): List<v_BarangModel> =
        db.daftar("SELECT * FROM ($V_BARANG WHERE b.isDeleted = 0 AND b.aktif = 1) WHERE stok <= ? ORDER BY stok", batas)
}

/**
 * Variants of an item, each with its own stok. selectSelisihStok and syncStockFromVariants compare
 * that stok with the item's Stock rows.
 */
class BarangVarianDao(internal val db: KeikoDatabase) {
    fun selectById(id: String): BarangVarianEntity? = db.satu("SELECT * FROM BarangVarian WHERE id = ?", id)
    /**
     * Sorted by attr1, then attr2Value, so variants sharing a first attribute stay together.
     */
    fun selectByBarang(kodeBarang: String): List<BarangVarianEntity> =
        db.daftar("SELECT * FROM BarangVarian WHERE kodeBarang = ? AND isDeleted = 0 ORDER BY attr1, attr2Value", kodeBarang)
    fun selectAllAktif(): List<BarangVarianEntity> = db.daftar("SELECT * FROM BarangVarian WHERE isDeleted = 0")

    /** Barang bervarian yang stoknya berbeda dari jumlah stok varian aktifnya. */
    fun selectSelisihStok(): List<StockVarianDiscrepancy> = db.daftar(
        "SELECT v.kodeBarang AS kode, b.nama AS nama, v.stokVarian AS stokVarian, " +
            "COALESCE((SELECT SUM(s.qty) FROM Stock s WHERE s.kode = v.kodeBarang), 0) AS stokBarang " +
            "FROM (SELECT kodeBarang, SUM(stok) AS stokVarian FROM BarangVarian WHERE isDeleted = 0 GROUP BY kodeBarang) v " +
            "LEFT JOIN Barang b ON b.kode = v.kodeBarang " +
            "WHERE ABS(v.stokVarian - COALESCE((SELECT SUM(s.qty) FROM Stock s WHERE s.kode = v.kodeBarang), 0)) > 0.0001 ORDER BY v.kodeBarang",
    )
    /**
     * Only non-deleted variants match, so a barcode on a soft-deleted variant is not returned.
     */
    fun selectByBarcode(barcode: String): BarangVarianEntity? =
        db.satu("SELECT * FROM BarangVarian WHERE barcode = ? AND isDeleted = 0", barcode)
    fun upsert(varian: BarangVarianEntity) = db.upsert(varian)
    fun softDelete(id: String, rowVersion: Long) {
        // Besides setting isDeleted, this clears isSynced, as every write in this DAO does.
        db.tulis("UPDATE BarangVarian SET isDeleted = 1, isSynced = 0, rowVersion = ? WHERE id = ?", rowVersion, id)
    }
    /**
     * Writes an absolute stok value, not a delta. Stock is not touched here; syncStockFromVariants
     * brings the item's Stock rows in line with the variant total.
     */
    fun updateStok(id: String, stok: Double, rowVersion: Long) {
        db.tulis("UPDATE BarangVarian SET stok = ?, rowVersion = ?, isSynced = 0 WHERE id = ?", stok, rowVersion, id)
    }
}

/**
 * Individual units of an item, each with a barcode, a status and a link to the purchase that
 * brought it in (noTrxBeli).
 */
class BarangUnitDao(internal val db: KeikoDatabase) {
    fun upsert(unit: BarangUnitEntity) = db.upsert(unit)
    fun selectById(id: String): BarangUnitEntity? = db.satu("SELECT * FROM BarangUnit WHERE id = ?", id)
    fun selectByBarcode(barcode: String): BarangUnitEntity? =
        db.satu("SELECT * FROM BarangUnit WHERE barcode = ? AND isDeleted = 0", barcode)
    /**
     * Units come oldest first (created, with id as a tie-break), so the head of the list is the
     * earliest arrival.
     */
    fun selectByBarangAndStatus(kodeBarang: String, status: String): List<BarangUnitEntity> = db.daftar(
        "SELECT * FROM BarangUnit WHERE kodeBarang = ? AND status = ? AND isDeleted = 0 ORDER BY created, id",
        kodeBarang, status,
    )
    /**
     * No isDeleted filter: deleted units are included.
     */
    fun selectByNoDo(noDo: String): List<BarangUnitEntity> = db.daftar("SELECT * FROM BarangUnit WHERE noDo = ?", noDo)

    /** Unit aktif (opsional milik [kodeBarang]) yang barcode/nama/kode produksinya cocok [kata]. */
    fun cari(kata: String, kodeBarang: String, limit: Int): List<BarangUnitEntity> = db.daftar(
        "SELECT * FROM BarangUnit WHERE isDeleted = 0 AND (? = '' OR kodeBarang = ?) " +
            "AND (barcode LIKE ? OR nama LIKE ? OR kodeProduksi LIKE ?) ORDER BY barcode LIMIT ?",
        kodeBarang, kodeBarang, "%$kata%", "%$kata%", "%$kata%", limit,
    )
    fun selectByNoTrxBeli(noTrx: String): List<BarangUnitEntity> =
        db.daftar("SELECT * FROM BarangUnit WHERE noTrxBeli = ? AND isDeleted = 0", noTrx)
    /**
     * Same as selectByNoTrxBeli, but deleted units are kept too.
     */
    fun selectByNoTrxBeliIncludeDeleted(noTrx: String): List<BarangUnitEntity> =
        db.daftar("SELECT * FROM BarangUnit WHERE noTrxBeli = ?", noTrx)
    /**
     * Also has no isDeleted filter.
     */
    fun selectByNoTrxBeliAndKode(noTrx: String, kodeBarang: String): List<BarangUnitEntity> =
        db.daftar("SELECT * FROM BarangUnit WHERE noTrxBeli = ? AND kodeBarang = ?", noTrx, kodeBarang)
    /**
     * Changes only status and isSynced. rowVersion and modified keep their old values, unlike
     * updateStok.
     */
    fun updateStatus(id: String, status: String) {
        db.tulis("UPDATE BarangUnit SET status = ?, isSynced = 0 WHERE id = ?", status, id)
    }
    fun updateStok(id: String, stok: Double, rowVersion: Long) {
        // The same rowVersion value is also written into modified, so both columns carry the
        // caller's timestamp.
        db.tulis("UPDATE BarangUnit SET stok = ?, rowVersion = ?, modified = ?, isSynced = 0 WHERE id = ?", stok, rowVersion, rowVersion, id)
    }
}

/** Stok per barang per lokasi. Semua gerak stok (jual, beli, retur, transfer, opname) lewat sini. */
class StockDao(internal val db: KeikoDatabase) {
    /**
     * All location rows of one item, in lokasi order. syncStockFromVariants sums these rows.
     */
    fun selectByKode(kode: String): List<StockEntity> = db.daftar("SELECT * FROM Stock WHERE kode = ? ORDER BY lokasi", kode)

    /** Ubah stok [kode] di [lokasi] sebesar [delta] (jual/retur beli negatif, beli/retur jual positif). */
    fun gerakStok(kode: String, lokasi: String, delta: Double) {
        // Lookup and write run in one db.transaksi, so the row found is the row that gets updated.
        db.transaksi {
            val ada = db.satu<StockEntity>("SELECT * FROM Stock WHERE kode = ? AND lokasi = ?", kode, lokasi)
            // The first movement at a location creates the row with qty = delta. A sale from a
            // location with no row therefore leaves a negative row: delta -2 gives qty -2.
            if (ada == null) {
                // The name is copied from the item master and stays null if the kode has no Barang
                // row.
                val nama = db.satu<BarangEntity>("SELECT * FROM Barang WHERE kode = ?", kode)?.nama
                db.insert(StockEntity(kode = kode, lokasi = lokasi, nama = nama, qty = delta, rowVersion = System.currentTimeMillis()))
            } else {
                // Relative update (qty = qty + delta) keyed by the row id found above. rowVersion
                // becomes the current time in milliseconds.
                db.tulis("UPDATE Stock SET qty = qty + ?, rowVersion = ? WHERE id = ?", delta, System.currentTimeMillis(), ada.id)
            }
        }
    }

    /** Pindahkan [qty] stok [kode] dari lokasi [dari] ke lokasi [ke] dalam satu transaksi. */
    fun transferStok(kode: String, dari: String, ke: String, qty: Double) {
        // Both legs run inside the outer transaction, and the source is debited first with -qty.
        // Example: qty 5 from TK to GD turns TK 8 into TK 3 and gives GD 5, creating the GD row if
        // it is missing.
        db.transaksi {
            gerakStok(kode, dari, -qty)
            gerakStok(kode, ke, qty)
        }
    }

    /** Jumlah baris stok di lokasi [lokasi]. */
    fun countByLokasi(lokasi: String): Int = db.angka("SELECT COUNT(*) FROM Stock WHERE lokasi = ?", lokasi).toInt()

    /** HPP [kode] di [lokasi], juga HPP barangnya, jadi [hpp] (barang jadi produksi masuk). */
    fun setHpp(kode: String, lokasi: String, hpp: Double) = db.transaksi {
        // One timestamp serves both updates, so the Stock row and the item carry the same
        // rowVersion.
        val now = System.currentTimeMillis()
        // Only an existing Stock row at that location changes. No row is created here, unlike in
        // gerakStok.
        db.tulis("UPDATE Stock SET hpp = ?, rowVersion = ? WHERE kode = ? AND lokasi = ?", hpp, now, kode, lokasi)
        // The item-level hpp is overwritten with this location's value, whatever the other
        // locations hold.
        db.tulis("UPDATE Barang SET hpp = ?, rowVersion = ? WHERE kode = ?", hpp, now, kode)
    }

    /** Kurangi baris stok [id] (pemakaian bahan). */
    fun kurangiStok(id: String, qty: Double) {
        // Keyed by the Stock row id rather than by kode and lokasi, so the caller must already
        // hold the row (for example from selectByKode). No row is created, and qty can go below
        // zero.
        db.tulis("UPDATE Stock SET qty = qty - ?, rowVersion = ? WHERE id = ?", qty, System.currentTimeMillis(), id)
    }
}

/** Selisih stok barang terhadap jumlah stok variannya. */
data class StockVarianDiscrepancy(
    val kode: String = "",
    val nama: String? = null,
    val stokBarang: Double = 0.0,
    val stokVarian: Double = 0.0,
)

/**
 * Samakan stok barang [kode] dengan jumlah stok varian aktifnya. Barang tanpa varian tidak
 * disentuh. Selisihnya dibukukan di lokasi yang stoknya terbesar (atau "TK" bila belum ada baris).
 */
fun syncStockFromVariants(kode: String, stockDao: StockDao) {
    /**
     * Uses StockDao's internal db, so the variant read and the stock write share the same
     * transaction.
     */
    val db = stockDao.db
    db.transaksi {
        val varian = db.daftar<BarangVarianEntity>("SELECT * FROM BarangVarian WHERE kodeBarang = ? AND isDeleted = 0", kode)
        // With no active variants, the item's stock is left untouched.
        if (varian.isEmpty()) return@transaksi
        val baris = stockDao.selectByKode(kode)
        // Difference between the variant total and the stock total. Example: variants 4 + 6 = 10
        // and Stock rows TK 3 and GD 5 give selisih 2.
        val selisih = varian.sumOf { it.stok } - baris.sumOf { it.qty }
        // The difference is booked at the location with the largest qty (GD in the example, which
        // becomes 7), or at TK when the item has no Stock row. A zero difference writes nothing.
        if (selisih != 0.0) stockDao.gerakStok(kode, baris.maxByOrNull { it.qty }?.lokasi ?: "TK", selisih)
    }
}

/**
 * Siapkan unit sebelum disimpan: barcode yang sudah dipakai unit aktif lain = null; barcode
 * milik unit terhapus = unit itu dihidupkan lagi (id lama, versi setelah tombstone).
 */
fun siapkanUnitUntukDisimpan(dao: BarangUnitDao, unit: BarangUnitEntity): BarangUnitEntity? =
    siapkanUpsertBerkunci(
        db = dao.db, tabel = "BarangUnit", kunci = listOf("barcode" to unit.barcode), baru = unit,
        getId = { it.id },
        timpa = { e, t -> e.copy(id = t.id, rowVersion = versiSetelahTombstone(e.rowVersion, t), isDeleted = 0, isSynced = 0) },
    )

class BatchStockDao(private val db: KeikoDatabase) {
    // Sorted by expiry date, then batch number, so the earliest-expiring batch comes first.
    // Deleted batches are included.
    fun selectByBarang(kodeBarang: String): List<BatchStockEntity> =
        db.daftar("SELECT * FROM BatchStock WHERE kodeBarang = ? ORDER BY tglExpired, noBatch", kodeBarang)
    // If several active rows share a batch number, the one with the largest qty is returned.
    fun selectByNoBatch(noBatch: String): BatchStockEntity? =
        db.satu("SELECT * FROM BatchStock WHERE noBatch = ? AND isDeleted = 0 ORDER BY qty DESC", noBatch)
    fun upsert(b: BatchStockEntity) = db.upsert(b)
}

class BarangHargaCustomerDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangHargaCustomerEntity> = db.daftar("SELECT * FROM BarangHargaCustomer WHERE isDeleted = 0")
    fun selectByBarang(kodeBarang: String): List<BarangHargaCustomerEntity> =
        db.daftar("SELECT * FROM BarangHargaCustomer WHERE kodeBarang = ? AND isDeleted = 0", kodeBarang)
    fun upsert(harga: BarangHargaCustomerEntity) = db.upsert(harga)
}

class CustomerTypeDao(private val db: KeikoDatabase) {
    /**
     * Only types that are both active and not deleted, sorted by name.
     */
    fun selectAllActive(): List<CustomerTypeEntity> = db.daftar("SELECT * FROM CustomerType WHERE aktif = 1 AND isDeleted = 0 ORDER BY nama")
    fun selectByNama(nama: String): CustomerTypeEntity? = db.satu("SELECT * FROM CustomerType WHERE nama = ? AND isDeleted = 0", nama)
}

class BarangMultiPriceDao(private val db: KeikoDatabase) {
    /**
     * Unlike selectByBarang, this also returns deleted tiers, in no set order.
     */
    fun selectAll(): List<BarangMultiPriceEntity> = db.daftar("SELECT * FROM BarangMultiPrice")
    /**
     * Tiers sorted by ascending qty.
     */
    fun selectByBarang(kodeBarang: String): List<BarangMultiPriceEntity> =
        db.daftar("SELECT * FROM BarangMultiPrice WHERE kodeBarang = ? AND isDeleted = 0 ORDER BY qty", kodeBarang)
    fun upsert(mp: BarangMultiPriceEntity) = db.upsert(mp)
    /**
     * Soft delete keyed by the tier id; selectByBarang stops returning it.
     */
    fun softDelete(id: String, rowVersion: Long) {
        db.tulis("UPDATE BarangMultiPrice SET isDeleted = 1, rowVersion = ? WHERE id = ?", rowVersion, id)
    }
}

class BarangFarmasiDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangFarmasiEntity> = db.daftar("SELECT * FROM BarangFarmasi WHERE isDeleted = 0")
    /**
     * No isDeleted filter, so a deleted pharmacy record is still returned.
     */
    fun selectByBarang(kodeBarang: String): BarangFarmasiEntity? = db.satu("SELECT * FROM BarangFarmasi WHERE kodeBarang = ?", kodeBarang)
}

class BarangRestoranDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangRestoranEntity> = db.daftar("SELECT * FROM BarangRestoran")
}

class JenisDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<JenisEntity> = db.daftar("SELECT * FROM Jenis WHERE isDeleted = 0 ORDER BY nama")
    fun upsert(j: JenisEntity) = db.upsert(j)
    fun softDelete(kode: String, rowVersion: Long) {
        db.tulis("UPDATE Jenis SET isDeleted = 1, rowVersion = ? WHERE kode = ?", rowVersion, kode)
    }
}

class LokasiDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<LokasiEntity> = db.daftar("SELECT * FROM Lokasi WHERE isDeleted = 0 ORDER BY kode")
    /**
     * Same rows as selectAllList, delivered as a Flow from db.pantau.
     */
    fun selectAll(): kotlinx.coroutines.flow.Flow<List<LokasiEntity>> = db.pantau("SELECT * FROM Lokasi WHERE isDeleted = 0 ORDER BY kode")
    fun upsert(l: LokasiEntity) = db.upsert(l)

    /** Hapus lokasi [kode] beserta baris stoknya; hasilnya jumlah baris stok yang terhapus. */
    fun deleteDenganStok(kode: String, rowVersion: Long): Int = db.transaksi {
        // The location is soft-deleted, but its Stock rows are hard-deleted. Both statements share
        // one transaction, and the block's last value, the DELETE's result, is what the function
        // returns.
        db.tulis("UPDATE Lokasi SET isDeleted = 1, rowVersion = ? WHERE kode = ?", rowVersion, kode)
        db.tulis("DELETE FROM Stock WHERE lokasi = ?", kode)
    }
}

class LabelQueueDao(private val db: KeikoDatabase) {
    /**
     * Queue order is ascending rowVersion, oldest entry first.
     */
    fun selectAll(): List<LabelQueueEntity> = db.daftar("SELECT * FROM LabelQueue ORDER BY rowVersion")
    /**
     * Returns null when that item has no queued entry of that label type.
     */
    fun selectByBarangTipe(kodeBarang: String, tipe: String): LabelQueueEntity? =
        db.satu("SELECT * FROM LabelQueue WHERE kodeBarang = ? AND tipe = ?", kodeBarang, tipe)
    fun upsert(l: LabelQueueEntity) = db.upsert(l)
    /**
     * Clears the whole queue with a hard delete. Labels use no soft-delete flag.
     */
    fun deleteAll() { db.tulis("DELETE FROM LabelQueue") }
    fun delete(l: LabelQueueEntity) = db.delete(l)
}

/** Berat per satuan tiap kode barang (untuk surat pesanan); barang tanpa berat tidak masuk. */
fun petaBeratSatuan(): Map<String, Double> =
    snr.keikopos.db.DatabaseHelper.database.daftar<BarangEntity>("SELECT * FROM Barang WHERE berat > 0")
        .associate { it.kode to it.berat }
