/*
 * Orders purchase heads and debts by their tanggal value, newest first; objects of any other type
 * get an empty date.
 */
package snr.keikopos.feature.sections

import kotlin.comparisons.compareValues

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel

/**
 * Mengurutkan pembelian dan hutang berdasarkan tanggal, terbaru lebih dulu.
 */
private class DashboardTanggalComparator<T : Any> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val tanggalB = when (b) {
            is BeliHeadModel -> b.tanggal
            is HutangModel -> b.tanggal
            else -> ""
        }
        val tanggalA = when (a) {
            is BeliHeadModel -> a.tanggal
            is HutangModel -> a.tanggal
            else -> ""
        }
        // Passing b before a reverses natural order, so later dates sort ahead of earlier ones.
        return compareValues(tanggalB, tanggalA)
    }
}
