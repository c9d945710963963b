/*
 * Orders batch stock entities by kodeBarang in ascending order, using compareValues on that field.
 */
package snr.keikopos.feature.sections

import snr.keikopos.db.entities.BatchStockEntity

class BatchStockByKodeBarang<T> : Comparator<BatchStockEntity> {
    override fun compare(a: BatchStockEntity, b: BatchStockEntity): Int = compareValues(a.kodeBarang, b.kodeBarang)
}
