package snr.keikopos.shared.repository

/** Pemeriksaan jurnal. */
object JurnalChecker {
    /** Satu masalah pada jurnal [jurnalNo]; [issueType] mis. "NOT_BALANCE" (debet <> kredit). */
    data class JurnalIssue(val jurnalNo: String = "", val issueType: String = "")
}
