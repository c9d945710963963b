/*
 * Opens the location list dialog on F5, as a handler for Compose key events.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class LokasiF5KeyHandler (
    private val showListDialog: MutableState<Boolean>,
): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is consumed; key-up and every other key return false, so other handlers
        // still receive them.
        if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
            showListDialog.value = true
            return true
        }
        return false
    }

}
