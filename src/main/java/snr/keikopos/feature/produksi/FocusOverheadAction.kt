/*
 * Moves focus to a newly added overhead row only once: run requests focus only when this row's id
 * matches the recorded last-added id.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal class FocusOverheadAction(
    private val item: OverheadItem,
    private val focusReq: FocusRequester,
    private val lastAddedOverhead: MutableState<String>
) {
    suspend fun run() {
        if (item.id == lastAddedOverhead.value && lastAddedOverhead.value.isNotEmpty()) {
            delay(100.milliseconds)
            focusReq.requestFocus()
            // Clearing the marker keeps later runs from refocusing this row.
            lastAddedOverhead.value = ""
        }
    }
}
