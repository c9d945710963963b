package snr.keikopos.hardware

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Pesan bahwa printer barcode belum diatur. */
internal val printerBarcodeNotSetNotice: @Composable () -> Unit = {
    Text(
        text = "Printer barcode belum diatur.",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodySmall
    )
}
