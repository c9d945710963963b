/*
 * Wraps a cart row's batch/expiry icon button as a composable function object; the click handler
 * is a CartBatchAction built from the onBatch callback and the item's original index, then passed
 * to CustomIconButton.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import snr.keikopos.global.CustomIconButton

/**
 * Tombol batch/expired per baris keranjang; klik memanggil [CartBatchAction]
 * untuk indeks asli item.
 */
internal class CartBatchButton(
    private val onBatch: (Int) -> Unit,
    private val originalIndex: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on both inputs, so the handler object is reused across recompositions and rebuilt
        // only when the callback or the index changes.
        val onBatchClick = remember(onBatch, originalIndex) { CartBatchAction(onBatch, originalIndex) }
        CustomIconButton(
            icon = Icons.Default.Inventory,
            onClick = onBatchClick,
            contentDescription = "Batch",
            containerColor = MaterialTheme.colorScheme.secondary,
            size = 38.dp,
            tipText = "Atur batch / expired (Ctrl+B)"
        )
    }
}
