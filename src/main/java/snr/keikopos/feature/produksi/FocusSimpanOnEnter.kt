/*
 * Key handler that moves focus to the save control when Enter or keypad Enter goes down, consuming
 * that event; anything else returns false and passes on.
 */
package snr.keikopos.feature.produksi

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun focusSimpanOnEnter(
    ev: KeyEvent,
    focusPlanSimpan: FocusRequester,
): Boolean {
    // Both Enter keys count, so keypad entry acts like the main keyboard.
    val isEnter = ev.key == Key.Enter || ev.key == Key.NumPadEnter
    if (ev.type == KeyEventType.KeyDown && isEnter) {
        focusPlanSimpan.requestFocus()
        return true
    }
    return false
}
