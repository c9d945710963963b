/*
 * Builds a key handler that opens the list dialog when F5 is pressed and marks that event as used.
 * Other events return false and pass through.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

fun ShowListDialogOnF5Key(showListDialog: MutableState<Boolean>) = { it: KeyEvent ->
    when {
        // Only KeyDown matches, so a single press sets the flag once.
        it.type == KeyEventType.KeyDown && it.key == Key.F5 ->  {
            showListDialog.value = true
            true
        }
        else -> false
    }
}
