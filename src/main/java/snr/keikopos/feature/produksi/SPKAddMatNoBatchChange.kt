/*
 * Callback that passes each new text value to setAddMatNoBatch with the held state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class SPKAddMatNoBatchChange(
    private val addMatNoBatch: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setAddMatNoBatch(addMatNoBatch, it)
    }
}
