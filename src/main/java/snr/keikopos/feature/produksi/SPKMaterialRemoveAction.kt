/*
 * Marks a material-use row deleted in the database, returns its unit or stock, then removes it
 * from the shared list state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionMaterialUseEntity

// SOFT DELETE: remove dari daftar SPK = tandai terhapus lewat upsert + restore stok/unit
// (best-effort), lalu langsung dihapus dari list.
internal class SPKMaterialRemoveAction(
    private val mId: String,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>
) {
    suspend operator fun invoke() {
        val pmuDao = DatabaseHelper.database.productionMaterialUseDao()
        // When no row exists, the database steps are skipped but the list filter below still runs.
        val entity = pmuDao.selectById(mId)
        if (entity != null) {
            // rowVersion only increases: clock 1000 with stored 1500 yields 1501, and isSynced = 0
            // marks the change for sync.
            pmuDao.upsert(
                entity.copy(
                    rowVersion = maxOf(System.currentTimeMillis(), entity.rowVersion + 1),
                    isDeleted = 1,
                    isSynced = 0
                )
            )
            // A linked unit is released instead of restoring stock, and restore runs only for a
            // positive qtyDikirim.
            if (entity.unitId != null) {
                try { ProductionUnitSync.releaseUnit(entity.unitId!!) } catch (_: Exception) {}
            } else if (entity.qtyDikirim > 0) {
                try {
                    ProductionUnitSync.restoreStockForMaterial(
                        entity.kodeBahan,
                        entity.qtyDikirim,
                        entity.kodeLokasi
                    )
                } catch (_: Exception) {}
            }
        }
        setMaterialItems(
            materialItems,
            getMaterialItems(materialItems).filterNot { it.id == mId }
        )
    }
}
