/*
 * Orders sales detail items by tanggal in ascending order, using compareValues on that field.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesDetailItem

class SalesDetailByTanggal<T> : Comparator<SalesDetailItem> {
    override fun compare(a: SalesDetailItem, b: SalesDetailItem): Int = compareValues(a.tanggal, b.tanggal)
}
