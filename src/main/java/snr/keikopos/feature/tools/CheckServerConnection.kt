/*
 * Works out a server address from the saved operation mode, then probes it and reports each stage
 * as a snackbar toast. A LAN mode builds the address from the saved local IP on a fixed port, a
 * cloud mode uses the shared base URL, and any other mode gives an empty address that ends the
 * check early.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

internal suspend fun checkServerConnection(
    operationMode: MutableState<String>,
    localServerIp: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    try {
        // Modes are matched as exact strings, so any unlisted or misspelled value falls to the
        // blank branch.
        val baseUrl = when (SettingScreen.getOperationMode(operationMode)) {
            "LOCAL_LAN" -> "http://${SettingScreen.getLocalServerIp(localServerIp)}:8080"
            "CLOUD_VPS" -> BaseUrl.BASE_URL
            else -> ""
        }

        if (baseUrl.isBlank()) {
            showToast(scope, toastLevel, snackbarHostState, "Mode STAND_ALONE tidak memerlukan koneksi server", ToastLevel.Info)
            return
        }

        showToast(scope, toastLevel, snackbarHostState, "Mencoba koneksi ke $baseUrl...", ToastLevel.Info)

        // A probe running past five seconds yields null, which the elvis turns into false, so a
        // timeout is reported the same way as a failed connection.
        val connected = withTimeoutOrNull(5000.milliseconds) {
            isConnected(baseUrl)
        } ?: false

        if (connected) {
            showToast(scope, toastLevel, snackbarHostState, "Koneksi OK", ToastLevel.Success)
        } else {
            showToast(scope, toastLevel, snackbarHostState, "Gagal terhubung ke $baseUrl", ToastLevel.Danger)
        }
    } catch (e: Exception) {
        // Exceptions from the mode lookup or the probe land here, with the exception's message
        // shown in the toast.
        showToast(scope, toastLevel, snackbarHostState, "Koneksi Gagal: ${e.message}", ToastLevel.Danger)
    }
}
