/*
 * Holds the collapse flags and loaded rows for three detail panels of the selected SPK (material
 * use, overhead and production results), with each flag paired with its list.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionResultEntity

// Detail state of the SPK list section, kept per selected SPK.
@Composable
private fun SPKListSection(
    selectedId: Long?,
) {
    // Because remember is keyed on selectedId, every panel resets to collapsed and empty whenever
    // the selection changes, including to or from null.
    var bahanExpanded by remember(selectedId) { mutableStateOf(false) }
    var bahanItems by remember(selectedId) { mutableStateOf<List<ProductionMaterialUseEntity>>(emptyList()) }
    var overheadExpanded by remember(selectedId) { mutableStateOf(false) }
    // Overhead rows are held as OverheadItem values, not as database entities.
    var overheadDisplayItems by remember(selectedId) { mutableStateOf<List<OverheadItem>>(emptyList()) }
    var riwayatExpanded by remember(selectedId) { mutableStateOf(false) }
    // Results start as an empty list until assigned.
    var riwayatHasil by remember(selectedId) { mutableStateOf<List<ProductionResultEntity>>(emptyList()) }
}
