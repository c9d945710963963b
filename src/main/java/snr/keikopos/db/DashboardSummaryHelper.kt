/*
 * Rebuilds the per-date dashboard summary rows from the local sales and purchase tables. Within
 * one transaction forceRecompute deletes the rows in the range, then writes one row per date that
 * has a non-deleted sale or purchase, so dates with neither end with no row.
 */
package snr.keikopos.db

import snr.keikopos.db.entities.DashboardSummaryEntity

/** Ringkasan dashboard per tanggal, dihitung dari tabel transaksi lokal. */
object DashboardSummaryHelper {
    /** Hitung ulang ringkasan tiap tanggal dari [dari] sampai [sampai] (yyyy-MM-dd, inklusif). */
    fun forceRecompute(dari: String, sampai: String) {
        val db = DatabaseHelper.database
        val now = System.currentTimeMillis()
        db.transaksi {
            db.tulis("DELETE FROM DashboardSummary WHERE tanggal BETWEEN ? AND ?", dari, sampai)
            // Sales and cost come from one grouped query, and purchases are summed per date
            // separately, since joining BeliHead here too would repeat each sale once per purchase
            // of that day. A purchase-only date yields jumlahNota 0 and penjualan 0.
            db.daftar<DashboardSummaryEntity>(
                "SELECT t.tanggal AS tanggal, COUNT(h.noTrx) AS jumlahNota, COALESCE(SUM(h.total), 0) AS penjualan, " +
                    "COALESCE(SUM((SELECT SUM(d.hpp * d.qty) FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0)), 0) AS hpp " +
                    "FROM (SELECT substr(tanggal, 1, 10) AS tanggal FROM JualHead WHERE isDeleted = 0 " +
                    "UNION SELECT substr(tanggal, 1, 10) FROM BeliHead WHERE isDeleted = 0) t " +
                    "LEFT JOIN JualHead h ON substr(h.tanggal, 1, 10) = t.tanggal AND h.isDeleted = 0 " +
                    "WHERE t.tanggal BETWEEN ? AND ? GROUP BY t.tanggal",
                dari, sampai,
            ).forEach { r ->
                val pembelian = db.angka(
                    "SELECT SUM(total) FROM BeliHead WHERE substr(tanggal, 1, 10) = ? AND isDeleted = 0", r.tanggal,
                )
                // angka gives 0 for a date without purchases, and every row shares the one
                // updatedAt taken before the transaction.
                db.upsert(r.copy(pembelian = pembelian, updatedAt = now))
            }
        }
    }
}
