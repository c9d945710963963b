/*
 * Orders sales group rows by qty in descending order, so qty 7 precedes 1.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

class SalesGroupQtyDesc<T> : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(b.qty, a.qty)
}
