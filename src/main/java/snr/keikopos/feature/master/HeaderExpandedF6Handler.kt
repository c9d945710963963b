/*
 * Key handler that sets headerExpanded to true when F6 is pressed and returns true to report the
 * event as consumed.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class HeaderExpandedF6Handler(
    private val headerExpanded: MutableState<Boolean>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Only a KeyDown of F6 matches. Key-up events and all other keys return false and leave
        // the state unchanged, and repeated presses keep it true instead of toggling it.
        return if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown && when (keyEvent.key) {
                androidx.compose.ui.input.key.Key.F6 -> true
                else -> false
            }
        ) {
            headerExpanded.value = true
            true
        } else {
            false
        }
    }
}
