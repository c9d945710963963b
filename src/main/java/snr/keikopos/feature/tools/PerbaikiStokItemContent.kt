/*
 * Draws one selectable row of the item list from shared Compose state: the set of selected item
 * codes, the detected stock issues and a map that records what last changed each code's selection.
 * Clicking the row or its checkbox adds or removes the item's code from the selected set and
 * stores "row" or "checkbox" for that code. A warning line appears when any issue matches the
 * item's code.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangEntity

/**
 * Content for a single item in the item selection list.
 */
private class PerbaikiStokItemContent(
    private val items: List<BarangEntity>,
    private val selectedKodes: MutableState<Set<String>>,
    private val issues: MutableState<List<StockIssue>>,
    private val selectionSourceMap: MutableState<Map<String, String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val barang = items[index]
        val isSelected = barang.kode in selectedKodes.value
        // This scans the whole issue list on every recomposition and is false when the list is
        // empty.
        val hasIssue = issues.value.any { it.kodeBarang == barang.kode }
        // Row click toggles selection; checkbox click also toggles
        val onRowClick = remember(isSelected, barang) {
            {
                // The choice depends on the isSelected value captured when the lambda was
                // remembered, so isSelected is a remember key. Otherwise a stale lambda could keep
                // adding the code after it was already selected.
                if (isSelected) {
                    selectedKodes.value = selectedKodes.value - barang.kode
                    selectionSourceMap.value = selectionSourceMap.value + (barang.kode to "row")
                } else {
                    selectedKodes.value = selectedKodes.value + barang.kode
                    selectionSourceMap.value = selectionSourceMap.value + (barang.kode to "row")
                }
            }
        }
        // This is keyed only on barang because the new checked state arrives as the parameter and
        // not from captured state.
        val onCbChange = remember(barang) {
            { checked: Boolean ->
                if (checked) {
                    selectedKodes.value = selectedKodes.value + barang.kode
                } else {
                    selectedKodes.value = selectedKodes.value - barang.kode
                }
                // Either branch ends here, so a later click overwrites the earlier source for the
                // same code. Entries are never removed.
                selectionSourceMap.value = selectionSourceMap.value + (barang.kode to "checkbox")
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onRowClick)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = isSelected, onCheckedChange = onCbChange)
            // weight(1f) lets the text take the row's remaining width after the checkbox.
            Column(modifier = Modifier.weight(1f)) {
                Text("${barang.kode} — ${barang.nama}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                if (hasIssue) {
                    Text("⚠ Sudah ada masalah terdeteksi", style = MaterialTheme.typography.labelSmall, color = IssueSeverity.WARNING.color)
                }
            }
        }
    }
}
