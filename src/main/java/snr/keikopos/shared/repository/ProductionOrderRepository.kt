package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity

/** SPK (surat perintah kerja) produksi. */
class ProductionOrderRepository {
    /** Simpan SPK dengan versi baru agar ikut tersinkron. */
    fun save(spk: ProductionOrderEntity) =
        DatabaseHelper.database.productionOrderDao().upsert(spk.copy(rowVersion = System.currentTimeMillis(), isSynced = 0))
}
