/*
 * Orders sales group rows by label in ascending order, and equal labels compare as zero.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

class SalesGroupLabelAsc<T> : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(a.label, b.label)
}
