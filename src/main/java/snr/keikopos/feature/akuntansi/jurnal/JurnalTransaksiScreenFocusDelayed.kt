/*
 * Applies a pending focus request once its target row runs this, moving focus to the requested
 * column's cell; other rows leave the request untouched.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusDelayed(
    index: Int,
    fokusTertunda: MutableState<Pair<Int, KolomJurnal>?>,
    fokusSel: Map<String, FocusRequester>,
) {
    fokusTertunda.value?.let { (targetIndex, kolom) ->
        if (targetIndex == index) {
            // Cleared before suspending, so the request is consumed only once.
            fokusTertunda.value = null
            // Suspends until the next frame before focus is requested.
            withFrameNanos { }
            selFokus(fokusSel, index, kolom).requestFocus()
        }
    }
}
