package snr.keikopos

import snr.keikopos.data.SessionManager
import snr.keikopos.services.JejakSync

/**
 * Muat jejak sinkronisasi milik pengguna sesi ini (berdasarkan muEmail).
 */
internal suspend fun muatJejakSync(sessionManager: SessionManager) {
    // Trace loading is keyed by muEmail, so each session user reads their own trace.
    JejakSync.muat(sessionManager.muEmail)
}
