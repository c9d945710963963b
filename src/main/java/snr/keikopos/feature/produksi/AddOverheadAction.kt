/*
 * Appends a new default OverheadItem to overheadItems and records its id in lastAddedOverhead,
 * most recent add last.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class AddOverheadAction(
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val lastAddedOverhead: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val newItem = OverheadItem()
        setOverheadItems(overheadItems, readOverheadItems(overheadItems) + newItem)
        setLastAddedOverhead(lastAddedOverhead, newItem.id)
    }
}
