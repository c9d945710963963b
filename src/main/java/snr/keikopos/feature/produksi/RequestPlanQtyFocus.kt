package snr.keikopos.feature.produksi

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestPlanQtyFocus(focusPlanQty: FocusRequester) {
    // Auto-fokus ke qty produksi
    delay(150)  // jeda singkat sebelum meminta fokus
    focusPlanQty.requestFocus()
}
