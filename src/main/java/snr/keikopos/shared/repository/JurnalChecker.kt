/*
 * Scans every active journal against its active lines and the chart of accounts, and reports each
 * problem as a JurnalIssue. JurnalRepository.tutupPeriode uses the result to refuse closing a
 * month that has unbalanced journals.
 */
package snr.keikopos.shared.repository

import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase

/** Pemeriksaan jurnal. */
object JurnalChecker {
    /**
     * Satu masalah pada jurnal [jurnalNo]; [issueType] "NOT_BALANCE" (debet <> kredit), "EMPTY"
     * (tanpa baris) atau "UNKNOWN_AKUN" (baris ber-akun yang tidak ada di CoA, [pesan] menyebutnya).
     */
    data class JurnalIssue(
        val jurnalNo: String = "",
        val issueType: String = "",
        val tanggal: String = "",
        val debet: Double = 0.0,
        val kredit: Double = 0.0,
        val pesan: String = "",
    )

    /** Masalah semua jurnal aktif, urut tanggal. */
    fun periksa(db: KeikoDatabase): List<JurnalIssue> {
        /**
         * Codes of all accounts from selectAllList, held as a set for membership tests.
         */
        val akun = db.akunDao().selectAllList().map { it.kodeAkun }.toSet()
        /**
         * Lines are grouped by journal number once, so each head finds its lines without another
         * query.
         */
        val baris = db.jurnalDetailDao().selectAktif().groupBy { it.jurnalNo }
        return db.jurnalHeadDao().selectAktif().flatMap { h ->
            val b = baris[h.jurnalNo].orEmpty()
            val d = b.sumOf { it.debet }
            val k = b.sumOf { it.kredit }
            // Every issue of a journal carries that journal's total debit and credit.
            fun issue(tipe: String, pesan: String) = JurnalIssue(h.jurnalNo, tipe, h.tanggal, d, k, pesan)
            buildList {
                // An empty journal is reported only as EMPTY, never also as NOT_BALANCE. Otherwise
                // a difference of 0.005 or more is flagged: debit 100.00 against credit 99.99 is
                // flagged, 100.000 against 99.996 is not.
                if (b.isEmpty()) add(issue("EMPTY", "Jurnal tanpa baris"))
                else if (abs(d - k) >= 0.005) add(issue("NOT_BALANCE", "Debet dan kredit tidak sama"))
                // Checked in addition to balance. Each unknown code is reported once per journal
                // even when several lines use it, and a blank code shows as "(kosong)".
                b.map { it.kodeAkun }.filter { it !in akun }.distinct()
                    .forEach { add(issue("UNKNOWN_AKUN", "Akun ${it.ifBlank { "(kosong)" }} tidak ada di CoA")) }
            }
        }
    }
}
