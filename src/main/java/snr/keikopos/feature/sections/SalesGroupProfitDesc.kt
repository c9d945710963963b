/*
 * Orders sales group rows by profit in descending order, so profit 10 precedes 4.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

class SalesGroupProfitDesc<T> : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(b.profit, a.profit)
}
