package snr.keikopos

import snr.keikopos.services.BackgroundSyncManager

/** Mulai sinkronisasi latar belakang; dipanggil dari LaunchedEffect di dalam App(). */
internal suspend fun startBackgroundSync() {
    // Suspends until BackgroundSyncManager.start returns, so the caller's LaunchedEffect waits on
    // it.
    BackgroundSyncManager.start()
}
