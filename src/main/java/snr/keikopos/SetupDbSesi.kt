package snr.keikopos

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager

/**
 * Jalankan saat startup: siapkan DB sesi lalu simpan pesan galatnya
 * ke [galatDatabase].
 */
internal suspend fun setupDbSesi(
    sessionManager: SessionManager,
    canSkipMasterLogin: MutableState<Boolean>,
    galatDatabase: MutableState<String?>,
) {
    val hasilDb = siapkanDbSesi(sessionManager, canSkipMasterLogin)
    // The result of siapkanDbSesi is stored as-is, so a null value clears any earlier error
    // message.
    galatDatabase.value = hasilDb
}
