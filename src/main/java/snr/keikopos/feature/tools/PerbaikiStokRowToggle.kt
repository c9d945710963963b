/*
 * Handles a tap on a whole row by inverting its selection in both the kode set and the source map
 * together.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BarangEntity

// Flips the row's selection: a selected row is removed, an unselected one is added as picked.
private class PerbaikiStokRowToggle(
    private val isSelected: Boolean,
    private val barang: BarangEntity,
    private val selectedKodesState: MutableState<Set<String>>,
    private val selectionSourceMapState: MutableState<Map<String, SelectionSource>>
) : () -> Unit {
    override fun invoke() {
        // isSelected is fixed when the object is built, so each instance always does the same
        // action, and a new one is needed after the row's state changes.
        if (isSelected) {
            selectedKodesState.value = selectedKodesState.value - barang.kode
            selectionSourceMapState.value = selectionSourceMapState.value - barang.kode
        } else {
            // A row selected here is recorded with the PICKER source, which replaces any source
            // already stored for this kode.
            selectedKodesState.value = selectedKodesState.value + barang.kode
            selectionSourceMapState.value =
                selectionSourceMapState.value + (barang.kode to SelectionSource.PICKER)
        }
    }
}
