/*
 * Suspends on a long snackbar and sets the shared dialog flag to true only when its action is
 * tapped.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun showBarcodePrompt(
    snackbarHostState: SnackbarHostState,
    showBarcodeDialog: MutableState<Boolean>
) {
    val result = snackbarHostState.showSnackbar(
        message = "Transaksi berhasil! Cetak barcode label?",
        actionLabel = "CETAK",
        duration = SnackbarDuration.Long
    )
    // Dismissal or timeout leaves the flag unchanged.
    if (result == SnackbarResult.ActionPerformed) {
        showBarcodeDialog.value = true
    }
}
