/*
 * Reads the local database file and uploads its raw bytes under the session's email, then shows
 * the server's message, or any exception, as a toast.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.getDatabasePath
import snr.keikopos.db.readFileBytes
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.ToastLevel

internal suspend fun uploadDatabaseToCloud(
    settingScreen: SettingScreen,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    // The flag is raised before any work and cleared in finally, so it resets after success,
    // rejection or an exception.
    SettingScreen.setUploadingState(isUploading, true)
    try {
        val dbPath = getDatabasePath()
        // The whole database file is held in memory as one byte array before the upload begins.
        val dbBytes = readFileBytes(dbPath)

        val response = RepositoryHelper.authRepository.uploadDatabase(
            settingScreen.sessionManager.muEmail ?: "",
            dbBytes
        )

        if (response.success) {
            showToast(scope, toastLevel, snackbarHostState, "Upload Berhasil: ${response.message}", ToastLevel.Success)
        } else {
            showToast(scope, toastLevel, snackbarHostState, "Upload Gagal: ${response.message}", ToastLevel.Danger)
        }
    } catch (e: Exception) {
        showToast(scope, toastLevel, snackbarHostState, "Error: ${e.message}", ToastLevel.Danger)
    } finally {
        SettingScreen.setUploadingState(isUploading, false)
    }
}
