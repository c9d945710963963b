/*
 * Gives each production table a DAO looked up by SPK number, and adds ProductionUnitSync to move
 * material stock and roll status when an SPK sends, uses or cancels material. Child-row readers
 * skip soft-deleted rows and order by createdAt, and the sum queries add only live rows. Plans and
 * overhead costs are replaced as a whole inside one transaksi. Every old row is flagged deleted,
 * then the new list is upserted with isDeleted reset to 0. Roll status updates also clear isSynced
 * and raise rowVersion.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class ProductionOrderDao(private val db: KeikoDatabase) {
    // Looks up by noSpk, not by id; null when no order has that number.
    fun selectByNoSpk(noSpk: String): ProductionOrderEntity? = db.satu("SELECT * FROM ProductionOrder WHERE noSpk = ?", noSpk)
    fun selectAll(): List<ProductionOrderEntity> = db.daftar("SELECT * FROM ProductionOrder ORDER BY tanggal DESC")
    fun upsert(o: ProductionOrderEntity) = db.upsert(o)
    // Overwrites the paid amount with the given total rather than adding to it, and stamps
    // updatedAt with the caller's time; updateKlaimRekanan below works the same way.
    fun updateJasaDibayar(noSpk: String, jasaDibayar: Double, updatedAt: Long) {
        db.tulis("UPDATE ProductionOrder SET jasaDibayar = ?, updatedAt = ? WHERE noSpk = ?", jasaDibayar, updatedAt, noSpk)
    }
    fun updateKlaimRekanan(noSpk: String, klaimRekanan: Double, updatedAt: Long) {
        db.tulis("UPDATE ProductionOrder SET klaimRekanan = ?, updatedAt = ? WHERE noSpk = ?", klaimRekanan, updatedAt, noSpk)
    }
}

class ProductionMaterialUseDao(private val db: KeikoDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionMaterialUseEntity> =
        db.daftar("SELECT * FROM ProductionMaterialUse WHERE noSpk = ? AND isDeleted = 0 ORDER BY createdAt", noSpk)
    fun selectById(id: String): ProductionMaterialUseEntity? = db.satu("SELECT * FROM ProductionMaterialUse WHERE id = ?", id)
    fun upsert(m: ProductionMaterialUseEntity) = db.upsert(m)

    /** Harga serah semua baris bahan [kodeBahan] milik SPK [noSpk]. */
    fun updateHargaSerah(noSpk: String, kodeBahan: String, hargaSerah: Double, rowVersion: Long) {
        // Updates every live row of that material in the SPK at once, gives them all the same
        // rowVersion and clears isSynced; soft-deleted rows keep their old price.
        db.tulis(
            "UPDATE ProductionMaterialUse SET hargaSerah = ?, rowVersion = ?, isSynced = 0 WHERE noSpk = ? AND kodeBahan = ? AND isDeleted = 0",
            hargaSerah, rowVersion, noSpk, kodeBahan,
        )
    }
}

class ProductionOverheadCostDao(private val db: KeikoDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionOverheadCostEntity> =
        db.daftar("SELECT * FROM ProductionOverheadCost WHERE noSpk = ? AND isDeleted = 0 ORDER BY createdAt", noSpk)

    /** Ganti semua overhead SPK [noSpk] dengan [items] (yang tidak ada lagi ditandai terhapus). */
    fun gantiUntukSpk(noSpk: String, items: List<ProductionOverheadCostEntity>) = db.transaksi {
        // Flags all existing rows of the SPK, including ones about to be saved again. An item
        // upserted below with an existing key is overwritten with isDeleted 0, so after the
        // transaksi only the listed items are live.
        db.tulis("UPDATE ProductionOverheadCost SET isDeleted = 1 WHERE noSpk = ?", noSpk)
        // copy forces each item onto this SPK and into the live state, whatever noSpk or isDeleted
        // the caller set; an empty list leaves the SPK with no live overhead.
        items.forEach { db.upsert(it.copy(noSpk = noSpk, isDeleted = 0)) }
    }
}

class ProductionPaymentDao(private val db: KeikoDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionPaymentEntity> =
        db.daftar("SELECT * FROM ProductionPayment WHERE noSpk = ? AND isDeleted = 0 ORDER BY createdAt", noSpk)
    /**
     * Adds jumlah of live payments only, so a soft-deleted payment no longer counts toward the
     * SPK's paid total.
     */
    fun sumByNoSpk(noSpk: String): Double = db.angka("SELECT SUM(jumlah) FROM ProductionPayment WHERE noSpk = ? AND isDeleted = 0", noSpk)
    fun upsert(p: ProductionPaymentEntity) = db.upsert(p)
}

class ProductionResultDao(private val db: KeikoDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionResultEntity> =
        db.daftar("SELECT * FROM ProductionResult WHERE noSpk = ? AND isDeleted = 0 ORDER BY createdAt", noSpk)

    /** Hasil SPK yang id atau nomornya [idAtauNoSpk]. */
    fun selectBySpk(idAtauNoSpk: String): List<ProductionResultEntity> = db.daftar(
        "SELECT * FROM ProductionResult WHERE isDeleted = 0 AND (noSpk = ? OR noSpk IN (SELECT noSpk FROM ProductionOrder WHERE id = ?)) ORDER BY createdAt",
        idAtauNoSpk, idAtauNoSpk,
    )
    fun upsert(r: ProductionResultEntity) = db.upsert(r)
}

class ProductionReturnDao(private val db: KeikoDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionReturnEntity> =
        db.daftar("SELECT * FROM ProductionReturn WHERE noSpk = ? AND isDeleted = 0 ORDER BY createdAt", noSpk)
    fun sumKlaimByNoSpk(noSpk: String): Double =
        db.angka("SELECT SUM(hargaKlaim) FROM ProductionReturn WHERE noSpk = ? AND isDeleted = 0", noSpk)
    fun upsert(r: ProductionReturnEntity) = db.upsert(r)
}

class BillOfMaterialsDao(private val db: KeikoDatabase) {
    /**
     * Ordered by product then material, so all lines of one product's bill sit together.
     */
    fun selectAll(): List<BillOfMaterialsEntity> = db.daftar("SELECT * FROM BillOfMaterials WHERE isDeleted = 0 ORDER BY kodeProduk, kodeBahan")
    fun selectByProduk(kodeProduk: String): List<BillOfMaterialsEntity> =
        db.daftar("SELECT * FROM BillOfMaterials WHERE kodeProduk = ? AND isDeleted = 0 ORDER BY kodeBahan", kodeProduk)
    fun upsert(b: BillOfMaterialsEntity) = db.upsert(b)
    fun softDelete(id: String) { db.tulis("UPDATE BillOfMaterials SET isDeleted = 1 WHERE id = ?", id) }
}

class ProductionPlanDao(private val db: KeikoDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionPlanEntity> =
        db.daftar("SELECT * FROM ProductionPlan WHERE noSpk = ? AND isDeleted = 0", noSpk)

    /** Rencana SPK [noSpk] jadi [plans] saja. */
    fun gantiUntukSpk(noSpk: String, plans: List<ProductionPlanEntity>) = db.transaksi {
        // Same replace pattern as the overhead costs: flag everything, then upsert the new plans
        // as live; an empty list clears the plan.
        db.tulis("UPDATE ProductionPlan SET isDeleted = 1 WHERE noSpk = ?", noSpk)
        plans.forEach { db.upsert(it.copy(noSpk = noSpk, isDeleted = 0)) }
    }
}

/**
 * Gerak stok bahan produksi: bahan stok biasa dipotong/dikembalikan di lokasinya, roll (unit)
 * berpindah status TERSEDIA → WIP (di rekanan) → HABIS (terpakai).
 */
object ProductionUnitSync {
    /**
     * A getter, not a stored value, so every use reads DatabaseHelper.database afresh.
     */
    private val db get() = DatabaseHelper.database

    /** Potong stok bahan [kode] di [lokasi] (tanpa lokasi: "TK"). */
    fun deductStockForMaterial(kode: String, qty: Double, lokasi: String?) =
        db.stockDao().gerakStok(kode, lokasi ?: "TK", -qty)

    /** Kembalikan stok bahan [kode] di [lokasi] (tanpa lokasi: "TK"). */
    fun restoreStockForMaterial(kode: String, qty: Double, lokasi: String?) =
        db.stockDao().gerakStok(kode, lokasi ?: "TK", qty)

    /** Roll kembali tersedia (lepas dari rekanan). */
    fun releaseUnit(unitId: String) {
        // MAX(now, rowVersion + 1) keeps rowVersion rising even when the clock is behind the
        // stored value: with rowVersion 1000 and now 900 the row gets 1001. Clearing rekananWip
        // detaches the roll from its partner.
        db.tulis("UPDATE BarangUnit SET status = 'TERSEDIA', rekananWip = NULL, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?", System.currentTimeMillis(), unitId)
    }

    /** Roll dikirim ke rekanan [rekanan]: status WIP. */
    fun kirimUnit(unitId: String, rekanan: String?) {
        // Records which partner holds the roll; stok is left unchanged, so the roll keeps its
        // quantity while at WIP.
        db.tulis("UPDATE BarangUnit SET status = 'WIP', rekananWip = ?, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?", rekanan, System.currentTimeMillis(), unitId)
    }

    /** Roll habis terpakai: stok 0, status HABIS. */
    fun consumeUnit(unitId: String) {
        db.tulis("UPDATE BarangUnit SET status = 'HABIS', stok = 0, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?", System.currentTimeMillis(), unitId)
    }

    /** SPK batal: roll-nya dilepas, bahan stok yang sudah dikirim dikembalikan. */
    fun releaseMaterialsOfSpk(noSpk: String) {
        // Reads only live material lines of the SPK, so lines already soft-deleted are neither
        // released nor restored.
        db.productionMaterialUseDao().selectByNoSpk(noSpk).forEach { m ->
            val unitId = m.unitId
            // A line tied to a roll only releases the roll. Other lines put qtyDikirim back at
            // their kodeLokasi, or TK when that is null, and lines with nothing sent are skipped.
            // Example: qtyDikirim 3 at G1 adds 3 back to G1.
            if (unitId != null) releaseUnit(unitId)
            else if (m.qtyDikirim > 0) restoreStockForMaterial(m.kodeBahan, m.qtyDikirim, m.kodeLokasi)
        }
    }
}
