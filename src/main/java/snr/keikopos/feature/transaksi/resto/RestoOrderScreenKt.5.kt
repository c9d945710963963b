package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatCurrency

/**
 * The caller owns these state holders. This composable only reads the total and item count, and
 * writes back only the reason. A reason typed here survives recomposition and stays visible to the
 * caller.
 */
@Composable
private fun VoidSummaryContent(
    voidTotal: MutableDoubleState,
    voidItemCount: MutableIntState,
    voidReason: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Total: ${voidTotal.doubleValue.formatCurrency()}",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Item: ${voidItemCount.intValue}",
            style = MaterialTheme.typography.bodySmall,
        )
        CustomInput(
            value = voidReason.value,
            onValueChange = { voidReason.value = it },
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SupervisorAuthContent(
    supervisorPinInput: MutableState<String>,
    supervisorPinError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Void membutuhkan otorisasi supervisor.",
            style = MaterialTheme.typography.bodySmall,
        )
        CustomInput(
            value = supervisorPinInput.value,
            onValueChange = {
                supervisorPinInput.value = it
                // Typing again clears the previous authorisation error
                supervisorPinError.value = null
            },
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line is composed only while an error message is set. Typing clears it, so it
        // disappears as soon as the supervisor field is edited.
        if (supervisorPinError.value != null) {
            Text(
                text = supervisorPinError.value!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun SnackbarContent(
    data: SnackbarData,
    snackbarLevel: MutableState<ToastLevel>,
) {
    // The level is read during composition, so changing snackbarLevel restyles the snackbar that
    // is showing.
    CustomToastSnackbar(data, snackbarLevel.value)
}
