/*
 * Builds a key handler that opens the plan product search dialog when F5 is pressed.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// ── Helper: F5 → buka dialog cari produk plan ─────────────────────────────
internal fun OpenCariProdukOnF5(showCariProdukPlan: MutableState<Boolean>): (KeyEvent) -> Boolean {
    return { ev ->
        val isF5 = ev.type == KeyEventType.KeyDown && ev.key == Key.F5
        if (isF5) showCariProdukPlan.value = true
        // Only key-down counts, so releasing F5 does nothing. True marks the event consumed, and
        // any other key returns false.
        isF5
    }
}
