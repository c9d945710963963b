/*
 * Sets toastLevel to Warning before the snackbar appears, then shows a snackbar saying the product
 * code is empty.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.global.ToastLevel

internal suspend fun showProductCodeEmptyWarning(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel?>,
) {
    toastLevel.value = ToastLevel.Warning
    snackbarHostState.showSnackbar("Kode produk belum diisi")
}
