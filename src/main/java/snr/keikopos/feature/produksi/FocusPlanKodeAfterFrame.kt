package snr.keikopos.feature.produksi

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Beri fokus ke field kode setelah frame pertama dan jeda singkat. */
internal suspend fun focusPlanKodeAfterFrame(focusPlanKode: FocusRequester) {
    // Waits one frame so the field is composed before focus is requested.
    withFrameNanos { }
    delay(100)
    focusPlanKode.requestFocus()
}
