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
            db.daftar<DashboardSummaryEntity>(
                "SELECT substr(h.tanggal, 1, 10) AS tanggal, COUNT(*) AS jumlahNota, SUM(h.total) AS penjualan, " +
                    "SUM((SELECT SUM(d.hpp * d.qty) FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0)) AS hpp " +
                    "FROM JualHead h WHERE substr(h.tanggal, 1, 10) BETWEEN ? AND ? AND h.isDeleted = 0 " +
                    "GROUP BY substr(h.tanggal, 1, 10)",
                dari, sampai,
            ).forEach { r ->
                val pembelian = db.angka(
                    "SELECT SUM(total) FROM BeliHead WHERE substr(tanggal, 1, 10) = ? AND isDeleted = 0", r.tanggal,
                )
                db.upsert(r.copy(pembelian = pembelian, updatedAt = now))
            }
        }
    }
}
