/*
 * Gives production reports and the stock card their data from the currently open database. It
 * offers DAO lookups for orders, results, overhead and materials keyed by SPK, a rekanan name map,
 * and one update of hand-over prices. Two raw queries return stock movements. Unlike the other
 * report sources, these two skip rentangHari: they compare the first ten characters of the stored
 * date with dari.take(10) and sampai.take(10). A material row counts as stock out only when its
 * shipped quantity is positive, unitId is null, and its order is neither deleted nor cancelled.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionResultEntity

/** Data produksi (SPK, bahan, hasil, overhead, rekanan) dari database yang sedang dibuka. */
class SumberDataProduksi {
    /**
     * Re-read on each call, so a swapped database file is used by the next query.
     */
    private val db get() = DatabaseHelper.database

    /** Nama rekanan aktif per id. */
    fun namaRekananPerId(): Map<String, String> = db.rekananDao().selectAllList().associate { it.id to it.nama }

    /**
     * Returns whatever selectAll yields; no status or date filter is applied here.
     */
    fun spkSemua(): List<ProductionOrderEntity> = db.productionOrderDao().selectAll()

    /**
     * Looks results up by SPK number through selectByNoSpk. getProductionResultsByOrder uses
     * selectBySpk instead.
     */
    fun hasilSpk(noSpk: String): List<ProductionResultEntity> = db.productionResultDao().selectByNoSpk(noSpk)

    /** Hasil SPK yang id atau nomornya [idSpk]. */
    fun getProductionResultsByOrder(idSpk: String): List<ProductionResultEntity> = db.productionResultDao().selectBySpk(idSpk)

    fun overheadSpk(noSpk: String): List<ProductionOverheadCostEntity> = db.productionOverheadCostDao().selectByNoSpk(noSpk)

    /**
     * A null noSpk is sent as an empty string rather than skipping the query.
     */
    fun getMaterialUseByOrder(noSpk: String?): List<ProductionMaterialUseEntity> = db.productionMaterialUseDao().selectByNoSpk(noSpk.orEmpty())

    /** Harga serah [harga] untuk semua baris bahan [kodeBahan] di SPK [noSpk]. */
    fun updateHargaSerahByKodeBahan(noSpk: String?, kodeBahan: String, harga: Double) =
        db.productionMaterialUseDao().updateHargaSerah(noSpk.orEmpty(), kodeBahan, harga, System.currentTimeMillis())

    /** Bahan [kodeBarang] yang keluar untuk SPK pada tanggal SPK [dari]..[sampai] (kartu stok); SPK batal sudah mengembalikannya. */
    fun bahanBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BarisProduksiBarang> = db.daftar(
        "SELECT m.noSpk, substr(o.tanggal, 1, 10) AS tanggal, m.qtyDikirim AS qty, m.varianId FROM ProductionMaterialUse m " +
            "JOIN ProductionOrder o ON o.noSpk = m.noSpk WHERE m.kodeBahan = ? AND m.isDeleted = 0 AND o.isDeleted = 0 AND o.status <> 'CANCELLED' AND m.qtyDikirim > 0 " +
            "AND m.unitId IS NULL AND substr(o.tanggal, 1, 10) BETWEEN ? AND ? AND (? IS NULL OR m.kodeLokasi = ?) ORDER BY o.tanggal",
        kodeBarang, dari.take(10), sampai.take(10), lokasi, lokasi,
    )

    /** Hasil produksi [kodeBarang] yang masuk pada [dari]..[sampai] (kartu stok). */
    fun hasilBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BarisProduksiBarang> = db.daftar(
        "SELECT noSpk, tanggalProduksi AS tanggal, qty FROM ProductionResult WHERE kodeProduk = ? AND isDeleted = 0 " +
            "AND substr(tanggalProduksi, 1, 10) BETWEEN ? AND ? AND (? IS NULL OR lokasi = ?) ORDER BY tanggalProduksi",
        kodeBarang, dari.take(10), sampai.take(10), lokasi, lokasi,
    )
}

/** Satu gerak stok karena produksi: bahan keluar atau hasil masuk. */
data class BarisProduksiBarang(
    val noSpk: String = "",
    val tanggal: String? = null,
    val qty: Double = 0.0,
    val varianId: String? = null,
)
