/*
 * Sets the toast level to Danger, then shows a snackbar saying the meja nomor is required,
 * suspending until it is dismissed.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.global.ToastLevel

suspend fun showNomorRequiredToast(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    setToastLevel(toastLevel, ToastLevel.Danger)
    snackbarHostState.showSnackbar("Nomor meja harus diisi")
}
