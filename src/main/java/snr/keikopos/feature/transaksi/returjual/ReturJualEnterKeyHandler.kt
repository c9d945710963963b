package snr.keikopos.feature.transaksi.returjual

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Enter consumes the key press; the invoice picker only opens once a customer is selected.
private class ReturJualEnterKeyHandler(
    private val customerTerpilih: Boolean,
    private val viewModel: ReturJualViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled, so one press opens the picker once. KeyUp falls through
        // unconsumed.
        return if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            // Enter is still consumed when no customer is selected, so it does nothing else here.
            if (customerTerpilih) viewModel.bukaPilihFaktur()
            true
        } else false
    }
}
