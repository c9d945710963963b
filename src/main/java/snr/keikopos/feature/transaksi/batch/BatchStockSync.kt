/*
 * Keeps a running quantity per item, batch number and location in the batch stock table. Purchases
 * add stock and may set cost and expiry. Sales subtract stock and leave cost and expiry untouched.
 * Both go through one read-modify-upsert step.
 */
package snr.keikopos.feature.transaksi.batch

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity

/** Stok per nomor batch (obat, bahan): bertambah saat dibeli, berkurang saat dijual. */
object BatchStockSync {
    /**
     * Finds the live row for this item, batch and location, or starts a new one. It then adds the
     * signed `qty` and writes the row back.
     */
    private fun gerak(kodeBarang: String, noBatch: String?, tglExpired: String?, lokasi: String, qty: Double, hpp: Double?) {
        // Movements without a batch number are not tracked here at all.
        if (noBatch.isNullOrBlank()) return
        val dao = DatabaseHelper.database.batchStockDao()
        // A stored null location counts as "TK", so it matches a caller passing "TK".
        val ada = dao.selectByBarang(kodeBarang).firstOrNull { it.noBatch == noBatch && (it.lokasi ?: "TK") == lokasi && it.isDeleted == 0 }
        val now = System.currentTimeMillis()
        dao.upsert(
            (ada ?: BatchStockEntity(kodeBarang = kodeBarang, noBatch = noBatch, tglExpired = tglExpired, lokasi = lokasi)).let {
                // A null `hpp` or `tglExpired` keeps the stored value. `rowVersion` always
                // increases: with a stored 1000 and a clock reading 900 it becomes 1001.
                it.copy(qty = it.qty + qty, hpp = hpp ?: it.hpp, tglExpired = tglExpired ?: it.tglExpired, rowVersion = maxOf(now, it.rowVersion + 1))
            }
        )
    }

    fun onPembelian(kodeBarang: String, noBatch: String?, tglExpired: String?, lokasi: String, qty: Double, hpp: Double) =
        gerak(kodeBarang, noBatch, tglExpired, lokasi, qty, hpp)

    /**
     * Passes a negated quantity and nulls, so a sale only lowers `qty`.
     */
    fun onPenjualan(kodeBarang: String, noBatch: String?, lokasi: String, qty: Double) =
        gerak(kodeBarang, noBatch, null, lokasi, -qty, null)
}
