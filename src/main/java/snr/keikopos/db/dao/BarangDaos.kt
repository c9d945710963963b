package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*
import snr.keikopos.models.v_BarangModel

/** Kolom v_BarangModel dari master barang: harga = harga jual, lastHpp = HPP beli terakhir, stok = jumlah stok semua lokasi. */
private const val V_BARANG = "SELECT b.*, b.h_jual AS harga, b.h_beli AS lastHpp, b.aktif AS status, " +
    "COALESCE((SELECT SUM(s.qty) FROM Stock s WHERE s.kode = b.kode), 0) AS stok FROM Barang b"

class BarangDao(internal val db: KeikoDatabase) {
    fun getAll(): Flow<List<BarangEntity>> = db.pantau("SELECT * FROM Barang WHERE isDeleted = 0 ORDER BY nama")
    fun selectById(kode: String): BarangEntity? = db.satu("SELECT * FROM Barang WHERE kode = ?", kode)
    fun selectByKode(kode: String): v_BarangModel? = db.satu("$V_BARANG WHERE b.kode = ?", kode)

    /** Barang aktif untuk layar jual. */
    fun selectAllVBarang(): List<v_BarangModel> = db.daftar("$V_BARANG WHERE b.isDeleted = 0 AND b.aktif = 1 ORDER BY b.nama")

    /** Cari barang menurut kode/barcode/nama, satu halaman urut nama. */
    fun selectFilteredPaged(kata: String, limit: Int, offset: Int): List<v_BarangModel> = db.daftar(
        "$V_BARANG WHERE b.isDeleted = 0 AND (b.kode LIKE ? OR b.barcode LIKE ? OR b.nama LIKE ?) ORDER BY b.nama LIMIT ? OFFSET ?",
        "%$kata%", "%$kata%", "%$kata%", limit, offset,
    )

    fun upsert(barang: BarangEntity) = db.upsert(barang)
}

class BarangVarianDao(internal val db: KeikoDatabase) {
    fun selectById(id: String): BarangVarianEntity? = db.satu("SELECT * FROM BarangVarian WHERE id = ?", id)
    fun selectByBarcode(barcode: String): BarangVarianEntity? =
        db.satu("SELECT * FROM BarangVarian WHERE barcode = ? AND isDeleted = 0", barcode)
    fun upsert(varian: BarangVarianEntity) = db.upsert(varian)
    fun updateStok(id: String, stok: Double, rowVersion: Long) {
        db.tulis("UPDATE BarangVarian SET stok = ?, rowVersion = ?, isSynced = 0 WHERE id = ?", stok, rowVersion, id)
    }
}

class BarangUnitDao(internal val db: KeikoDatabase) {
    fun upsert(unit: BarangUnitEntity) = db.upsert(unit)
    fun selectById(id: String): BarangUnitEntity? = db.satu("SELECT * FROM BarangUnit WHERE id = ?", id)
    fun selectByBarcode(barcode: String): BarangUnitEntity? =
        db.satu("SELECT * FROM BarangUnit WHERE barcode = ? AND isDeleted = 0", barcode)
    fun selectByBarangAndStatus(kodeBarang: String, status: String): List<BarangUnitEntity> = db.daftar(
        "SELECT * FROM BarangUnit WHERE kodeBarang = ? AND status = ? AND isDeleted = 0 ORDER BY created, id",
        kodeBarang, status,
    )
    fun selectByNoDo(noDo: String): List<BarangUnitEntity> = db.daftar("SELECT * FROM BarangUnit WHERE noDo = ?", noDo)
    fun selectByNoTrxBeli(noTrx: String): List<BarangUnitEntity> =
        db.daftar("SELECT * FROM BarangUnit WHERE noTrxBeli = ? AND isDeleted = 0", noTrx)
    fun selectByNoTrxBeliIncludeDeleted(noTrx: String): List<BarangUnitEntity> =
        db.daftar("SELECT * FROM BarangUnit WHERE noTrxBeli = ?", noTrx)
    fun selectByNoTrxBeliAndKode(noTrx: String, kodeBarang: String): List<BarangUnitEntity> =
        db.daftar("SELECT * FROM BarangUnit WHERE noTrxBeli = ? AND kodeBarang = ?", noTrx, kodeBarang)
    fun updateStatus(id: String, status: String) {
        db.tulis("UPDATE BarangUnit SET status = ?, isSynced = 0 WHERE id = ?", status, id)
    }
    fun updateStok(id: String, stok: Double, rowVersion: Long) {
        db.tulis("UPDATE BarangUnit SET stok = ?, rowVersion = ?, modified = ?, isSynced = 0 WHERE id = ?", stok, rowVersion, rowVersion, id)
    }
}

/** Stok per barang per lokasi. Semua gerak stok (jual, beli, retur, transfer, opname) lewat sini. */
class StockDao(internal val db: KeikoDatabase) {
    fun selectByKode(kode: String): List<StockEntity> = db.daftar("SELECT * FROM Stock WHERE kode = ? ORDER BY lokasi", kode)

    /** Ubah stok [kode] di [lokasi] sebesar [delta] (jual/retur beli negatif, beli/retur jual positif). */
    fun gerakStok(kode: String, lokasi: String, delta: Double) {
        db.transaksi {
            val ada = db.satu<StockEntity>("SELECT * FROM Stock WHERE kode = ? AND lokasi = ?", kode, lokasi)
            if (ada == null) {
                val nama = db.satu<BarangEntity>("SELECT * FROM Barang WHERE kode = ?", kode)?.nama
                db.insert(StockEntity(kode = kode, lokasi = lokasi, nama = nama, qty = delta, rowVersion = System.currentTimeMillis()))
            } else {
                db.tulis("UPDATE Stock SET qty = qty + ?, rowVersion = ? WHERE id = ?", delta, System.currentTimeMillis(), ada.id)
            }
        }
    }

    /** Pindahkan [qty] stok [kode] dari lokasi [dari] ke lokasi [ke] dalam satu transaksi. */
    fun transferStok(kode: String, dari: String, ke: String, qty: Double) {
        db.transaksi {
            gerakStok(kode, dari, -qty)
            gerakStok(kode, ke, qty)
        }
    }

    /** Kurangi baris stok [id] (pemakaian bahan). */
    fun kurangiStok(id: String, qty: Double) {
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
    val db = stockDao.db
    db.transaksi {
        val varian = db.daftar<BarangVarianEntity>("SELECT * FROM BarangVarian WHERE kodeBarang = ? AND isDeleted = 0", kode)
        if (varian.isEmpty()) return@transaksi
        val baris = stockDao.selectByKode(kode)
        val selisih = varian.sumOf { it.stok } - baris.sumOf { it.qty }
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

class BarangHargaCustomerDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangHargaCustomerEntity> = db.daftar("SELECT * FROM BarangHargaCustomer WHERE isDeleted = 0")
    fun selectByBarang(kodeBarang: String): List<BarangHargaCustomerEntity> =
        db.daftar("SELECT * FROM BarangHargaCustomer WHERE kodeBarang = ? AND isDeleted = 0", kodeBarang)
    fun upsert(harga: BarangHargaCustomerEntity) = db.upsert(harga)
}

class CustomerTypeDao(private val db: KeikoDatabase) {
    fun selectAllActive(): List<CustomerTypeEntity> = db.daftar("SELECT * FROM CustomerType WHERE aktif = 1 AND isDeleted = 0 ORDER BY nama")
    fun selectByNama(nama: String): CustomerTypeEntity? = db.satu("SELECT * FROM CustomerType WHERE nama = ? AND isDeleted = 0", nama)
}

class BarangMultiPriceDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangMultiPriceEntity> = db.daftar("SELECT * FROM BarangMultiPrice")
}

class BarangFarmasiDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangFarmasiEntity> = db.daftar("SELECT * FROM BarangFarmasi WHERE isDeleted = 0")
    fun selectByBarang(kodeBarang: String): BarangFarmasiEntity? = db.satu("SELECT * FROM BarangFarmasi WHERE kodeBarang = ?", kodeBarang)
}

class BarangRestoranDao(private val db: KeikoDatabase) {
    fun selectAll(): List<BarangRestoranEntity> = db.daftar("SELECT * FROM BarangRestoran")
}

class JenisDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<JenisEntity> = db.daftar("SELECT * FROM Jenis WHERE isDeleted = 0 ORDER BY nama")
}

class LokasiDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<LokasiEntity> = db.daftar("SELECT * FROM Lokasi WHERE isDeleted = 0 ORDER BY kode")
}

/** Berat per satuan tiap kode barang (untuk surat pesanan); barang tanpa berat tidak masuk. */
fun petaBeratSatuan(): Map<String, Double> =
    snr.keikopos.db.DatabaseHelper.database.daftar<BarangEntity>("SELECT * FROM Barang WHERE berat > 0")
        .associate { it.kode to it.berat }
