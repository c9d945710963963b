/*
 * Key handler that opens the list dialog when F5 is pressed by setting showListDialog to true and
 * returning true to report the event as consumed.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ShowListDialogF5Handler(
    private val showListDialog: MutableState<Boolean>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Only a KeyDown of F5 matches. Key-up events and all other keys return false without
        // touching the state, so releasing F5 cannot close the dialog.
        return if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown && when (keyEvent.key) {
                androidx.compose.ui.input.key.Key.F5 -> true
                else -> false
            }
        ) {
            showListDialog.value = true
            true
        } else {
            false
        }
    }
}
