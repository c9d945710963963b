/*
 * A key handler that opens the list dialog when F5 is pressed. A KeyDown of F5 sets showListDialog
 * to true and returns true, marking the event as consumed.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EDCScreenF5Shortcut(
    private val showListDialog: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // A KeyUp of F5, or any other key, returns false and leaves the dialog state unchanged.
        return if (
            event.type == KeyEventType.KeyDown &&
            event.key == Key.F5
        ) {
            showListDialog.value = true
            true
        } else {
            false
        }
    }
}
