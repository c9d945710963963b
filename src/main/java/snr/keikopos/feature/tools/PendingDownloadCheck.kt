package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.DatabaseTransferService

/**
 * Tombol "Unduh DB" diklik.
 *
 * Cek data pending: kalau aman diganti, langsung unduh tanpa konfirmasi.
 * Kalau masih pending, tampilkan bottom-sheet peringatan.
 */
suspend fun pendingDownloadCheck(
    sessionManager: SessionManager,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    sibuk: MutableState<Boolean>,
    httpClient: HttpClient,
    pendingSebelumUnduh: MutableState<Int>,
    showUnduhSheet: MutableState<Boolean>,
) {
    // Pending data is checked before any download, so unsynced local rows are not silently
    // replaced.
    val info = DatabaseTransferService.periksaPending()
    if (info.amanDiganti) {
        // Aman diganti → langsung unduh.
        jalankanUnduhDb(sessionManager, scope, toastLevel, snackbarHostState, sibuk, httpClient)
    } else {
        // The pending count is stored before the sheet opens so the warning can show the number.
        pendingSebelumUnduh.value = info.jumlahPending
        showUnduhSheet.value = true
    }
}
