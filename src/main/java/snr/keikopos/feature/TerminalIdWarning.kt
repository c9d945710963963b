package snr.keikopos.feature

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.global.ToastLevel

/**
 * Tampilkan toast warning bahwa Terminal ID harus 2 karakter (A-Z atau 0-9).
 */
suspend fun showTerminalIdWarning(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    // The level is set before showing because showSnackbar suspends until the snackbar is
    // dismissed.
    toastLevel.value = ToastLevel.Warning
    snackbarHostState.showSnackbar("Terminal ID harus 2 karakter (A-Z atau 0-9)")
}
