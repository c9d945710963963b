/*
 * Reacts to a key-down of Enter or NumPad Enter by calling bukaPilihFaktur on the view model, but
 * only when supplierTerpilih is true.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * `Modifier.onPreviewKeyEvent { … }` — Enter/NumPad Enter bila supplier terpilih → `bukaPilihFaktur()`.
 */
internal class EnterKeyHandler(
    private val supplierTerpilih: Boolean,
    private val viewModel: ReturBeliViewModel,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(it: KeyEvent): Boolean =
        if (
            it.type == KeyEventType.KeyDown &&
            (it.key == Key.Enter || it.key == Key.NumPadEnter)
        ) {
            if (supplierTerpilih) viewModel.bukaPilihFaktur()
            // Returns true even when no supplier is selected, so the Enter key-down is still
            // consumed.
            true
        } else {
            // Key-ups and all other keys return false so they pass on.
            false
        }
}
