/*
 * Forwards each new text value, with the held addMatQty state, to setAddMatQty.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class SPKAddMatQtyChange(
    private val addMatQty: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setAddMatQty(addMatQty, it)
    }
}
