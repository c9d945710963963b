/*
 * Gives Home a thin wrapper over `BackgroundSyncManager`. `isSyncing` re-exposes its state flow,
 * and `syncNow` starts an immediate sync only when the flow reports none running.
 */
package snr.keikopos.feature.sections

import kotlinx.coroutines.flow.StateFlow
import snr.keikopos.data.SessionManager
import snr.keikopos.services.BackgroundSyncManager

/** Sinkron untuk layar Home (diambil lewat Koin): status dan "sync sekarang" dari [BackgroundSyncManager]. */
class SyncManager {
    val isSyncing: StateFlow<Boolean> get() = BackgroundSyncManager.isSyncing()

    /** Jalankan sinkron sekarang untuk sesi [sessionManager]; diabaikan bila sinkron sedang berjalan. */
    fun syncNow(sessionManager: SessionManager) {
        if (!isSyncing.value) BackgroundSyncManager.triggerImmediateSync()
    }
}
