/*
 * Applies a checkbox result to the shared selection by adding the item's kode to, or removing it
 * from, both the selected set and the source map, so the two stay in step.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BarangEntity

private class PerbaikiStokCheckedToggle(
    private val barang: BarangEntity,
    private val selectedKodesState: MutableState<Set<String>>,
    private val selectionSourceMapState: MutableState<Map<String, SelectionSource>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // New read-only collections are assigned rather than changed in place; re-adding a
            // kode leaves the set as it was, but its map source is overwritten with PICKER.
            selectedKodesState.value = selectedKodesState.value + barang.kode
            selectionSourceMapState.value =
                selectionSourceMapState.value + (barang.kode to SelectionSource.PICKER)
        } else {
            selectedKodesState.value = selectedKodesState.value - barang.kode
            // Removing a kode that is absent changes nothing.
            selectionSourceMapState.value = selectionSourceMapState.value - barang.kode
        }
    }
}
