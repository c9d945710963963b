/*
 * Callable object that flips the shared Boolean state on every invocation.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class ToggleRiwayatExpanded(
    private val riwayatExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        riwayatExpanded.value = !riwayatExpanded.value
    }
}
