/*
 * Read-only access to the currently open database for the stock report screens. Every method
 * passes one query to a DAO and returns the rows unchanged, with no caching and no reshaping.
 * Lookups by barcode or id return null when nothing matches. List queries return empty lists
 * instead. The database is looked up on every call, so a report opened after the working folder
 * changes reads the new database.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BatchStockDao
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.dao.selectAll
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.v_BarangModel

/** Stok rinci dari database yang sedang dibuka: varian, unit berbarcode, batch dan stok per lokasi. */
class SumberDataStok {
    /**
     * This is a getter, not a stored field: DatabaseHelper.database is read on every access
     * instead of being captured when the object is built.
     */
    private val db get() = DatabaseHelper.database

    fun varianBarang(kodeBarang: String): List<BarangVarianEntity> = db.barangVarianDao().selectByBarang(kodeBarang)
    fun varianSemua(): List<BarangVarianEntity> = db.barangVarianDao().selectAllAktif()
    fun varianBarcode(barcode: String): BarangVarianEntity? = db.barangVarianDao().selectByBarcode(barcode)
    fun varianById(id: String): BarangVarianEntity? = db.barangVarianDao().selectById(id)

    fun unitBarcode(barcode: String): BarangUnitEntity? = db.barangUnitDao().selectByBarcode(barcode)
    fun unitById(id: String): BarangUnitEntity? = db.barangUnitDao().selectById(id)
    fun unitBarangStatus(kodeBarang: String, status: String): List<BarangUnitEntity> =
        db.barangUnitDao().selectByBarangAndStatus(kodeBarang, status)

    /** Unit aktif yang barcode/nama/kode produksinya memuat [kata]; [kodeBarang] "" = semua barang. */
    fun unitCari(kata: String, kodeBarang: String, limit: Int): List<BarangUnitEntity> = db.barangUnitDao().cari(kata, kodeBarang, limit)

    /**
     * A new BatchStockDao is wrapped around the current database on each call. The other DAOs are
     * taken from the database object itself.
     */
    fun batchBarang(kodeBarang: String): List<BatchStockEntity> = BatchStockDao(db).selectByBarang(kodeBarang)
    fun batchNoBatch(noBatch: String): BatchStockEntity? = BatchStockDao(db).selectByNoBatch(noBatch)

    /** Barang [kode] dengan stoknya, satu baris per lokasi. */
    fun stockKode(kode: String): List<v_BarangModel> = db.barangDao().selectVBarangPerLokasi(kode)

    /** Jumlah baris stok di lokasi [kodeLokasi]. */
    fun jumlahStokLokasi(kodeLokasi: String): Int = db.stockDao().countByLokasi(kodeLokasi)

    /** Semua baris stok per barang per lokasi (layar penggunaan stok). */
    fun stockSemua(): List<StockEntity> = db.stockDao().selectAll()

    /** Barang bervarian yang stoknya berbeda dari jumlah stok variannya. */
    fun stockVarianDiscrepancy(): List<StockVarianDiscrepancy> = db.barangVarianDao().selectSelisihStok()
}
