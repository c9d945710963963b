/*
 * Key handler that hides the plan sheet on Escape and returns true to consume the event; every
 * other event returns false.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun closePlanSheetOnEscape(
    ev: KeyEvent,
    showPlanProdukSheet: MutableState<Boolean>,
): Boolean {
    // Only KeyDown is matched, so Escape's key-up falls through as unconsumed.
    if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) {
        showPlanProdukSheet.value = false
        return true
    }
    return false
}
