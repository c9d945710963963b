/*
 * Stores the AI OCR key, model and providers in sessionManager, then sends them with the base URL
 * to the server through an OcrClient, and reports the outcome in ocrServerMsg and a toast.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

/** Save AI OCR config to server (tenant-level, shared across all devices of the tenant). */
internal suspend fun SettingScreen.saveOcrSettingsToServer(
    ocrApiKey: MutableState<String>,
    ocrModel: MutableState<String>,
    ocrProviders: MutableState<String>,
    ocrBaseUrl: MutableState<String>,
    ocrServerMsg: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    isOcrServerSaving: MutableState<Boolean>,
) {
    // The session copy is written before the network call, so it keeps the new values even when
    // the server save fails; the base URL is not stored locally here.
    sessionManager.ocrApiKey = ocrApiKey.value
    sessionManager.ocrModel = ocrModel.value
    sessionManager.ocrProviders = ocrProviders.value

    // A missing muEmail is passed as an empty string rather than stopping the save.
    val client = OcrClient(baseUrl = BaseUrl.ROOT_URL, mu = sessionManager.muEmail ?: "")
    try {
        val ok = client.saveConfigToServer(
            apiKey = ocrApiKey.value,
            model = ocrModel.value,
            providers = ocrProviders.value,
            baseUrl = ocrBaseUrl.value,
        )
        client.close()
        ocrServerMsg.value = if (ok)
            "Config AI disimpan ke server. Device lain di tenant ini bisa pakai."
        else
            "Gagal menyimpan ke server. Periksa koneksi."
        showToast(scope, toastLevel, snackbarHostState, ocrServerMsg.value,
            if (ok) ToastLevel.Success else ToastLevel.Danger)
    } catch (e: Exception) {
        client.close()
        ocrServerMsg.value = "Gagal: ${e.message}"
        showToast(scope, toastLevel, snackbarHostState, ocrServerMsg.value, ToastLevel.Danger)
    } finally {
        // This function only clears isOcrServerSaving; it never sets it to true.
        isOcrServerSaving.value = false
    }
}
