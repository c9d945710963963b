/*
 * Draws one entry of a lazy history list of PecahStockHeadModel records, picked by index. The
 * entry has a clickable header showing the transaction number, date, location, user and total
 * value, an expand toggle, and a delete or restore button; when expanded, it also lists the detail
 * lines. Which entries are expanded is held in a MutableState set of item ids that the caller owns
 * and passes in. The small callback classes replace that set with a toggled copy, and call
 * onExpand whenever historyDetails has no entry for the item's noTrx. Details are looked up by
 * noTrx, while expansion is tracked by id.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandCircleDown
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.theme.garisTegas

/**
 * Reading value during composition subscribes the calling composable to the state, so changing the
 * set recomposes the affected rows.
 */
private fun expandedIdsOf(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Row-click callback. Expansion is keyed by item.id, but the check for already-fetched details
 * uses item.noTrx.
 */
private class ToggleExpand(
    private val item: PecahStockHeadModel,
    private val historyDetails: Map<String, List<PecahStockDetailModel>>,
    private val onExpand: (PecahStockHeadModel) -> Unit,
    private val expandedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set instead of mutating the old one, so the state sees an unequal value
        // and notifies readers. For example, {"A","B"} with id "A" becomes {"B"}, and {"B"} with
        // id "A" becomes {"A","B"}.
        expandedIds.value = if (expandedIds.value.contains(item.id)) {
            expandedIds.value - item.id
        } else {
            expandedIds.value + item.id
        }
        // Runs on collapse as well as expand, so onExpand fires on every click until
        // historyDetails gains a key for this noTrx.
        if (!historyDetails.containsKey(item.noTrx)) onExpand(item)
    }
}

/**
 * Same toggle-and-request logic as ToggleExpand, held as a separate instance for the expand icon
 * button.
 */
private class ToggleExpandIcon(
    private val item: PecahStockHeadModel,
    private val historyDetails: Map<String, List<PecahStockDetailModel>>,
    private val onExpand: (PecahStockHeadModel) -> Unit,
    private val expandedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        expandedIds.value = if (expandedIds.value.contains(item.id)) {
            expandedIds.value - item.id
        } else {
            expandedIds.value + item.id
        }
        if (!historyDetails.containsKey(item.noTrx)) onExpand(item)
    }
}

/**
 * Wraps onUndelete with its item so that remember can keep a single callback object across
 * recompositions.
 */
private class RestoreClick(
    private val onUndelete: (PecahStockHeadModel) -> Unit,
    private val item: PecahStockHeadModel
) : () -> Unit {
    override fun invoke() {
        onUndelete(item)
    }
}

/**
 * Wraps onDelete with its item for the same remembered-callback purpose as RestoreClick.
 */
private class DeleteClick(
    private val onDelete: (PecahStockHeadModel) -> Unit,
    private val item: PecahStockHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete(item)
    }
}

/**
 * Holds the list data and callbacks once, so the lazy list can call this object per index without
 * rebuilding closures.
 */
class PecahHistoryItemContent(
    private val items: List<PecahStockHeadModel>,
    private val historyDetails: Map<String, List<PecahStockDetailModel>>,
    private val expandedIds: MutableState<Set<String>>,
    private val onExpand: (PecahStockHeadModel) -> Unit,
    private val onUndelete: (PecahStockHeadModel) -> Unit,
    private val onDelete: (PecahStockHeadModel) -> Unit
) {

    /**
     * index must lie within items, because items[index] throws for an index outside the list.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Shown expanded only when toggled open
        val isExpanded = expandedIdsOf(expandedIds).contains(item.id)
        // Only the exact value 1 marks an item deleted; any other number renders as active.
        val isDeleted = item.isDeleted == 1

        Column {
            // The callback is rebuilt when item, historyDetails or onExpand changes. expandedIds
            // is captured as passed and is not a key.
            val rowClick = remember(item, historyDetails, onExpand) {
                ToggleExpand(item, historyDetails, onExpand, expandedIds)
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = rowClick)
                    .padding(CommonUiDimens.spacingSm)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = item.noTrx,
                            color = if (isDeleted) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "${formatDateTimeString(item.tanggal ?: "")} · ${item.lokasi ?: ""} · oleh ${item.userId ?: "-"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Text(
                        text = "Nilai: ${formatThousandSeparator(item.totalNilai ?: 0.0)}",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                    CustomIconButton(
                        icon = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandCircleDown,
                        contentDescription = "Detail",
                        tooltip = "Tampilkan detail",
                        iconColor = MaterialTheme.colorScheme.primary,
                        onClick = remember(item, historyDetails, onExpand) {
                            ToggleExpandIcon(item, historyDetails, onExpand, expandedIds)
                        },
                        buttonSize = 32.dp
                    )
                    // Exactly one action button appears: restore for deleted items and delete for
                    // active ones.
                    if (isDeleted) {
                        CustomIconButton(
                            icon = Icons.Default.Restore,
                            contentDescription = "Pulihkan",
                            tooltip = "Pulihkan transaksi",
                            iconColor = MaterialTheme.colorScheme.primary,
                            onClick = remember(onUndelete, item) { RestoreClick(onUndelete, item) },
                            buttonSize = 32.dp
                        )
                    } else {
                        CustomIconButton(
                            icon = Icons.Default.Delete,
                            contentDescription = "Hapus",
                            tooltip = "Hapus transaksi",
                            iconColor = MaterialTheme.colorScheme.error,
                            onClick = remember(onDelete, item) { DeleteClick(onDelete, item) },
                            buttonSize = 32.dp
                        )
                    }
                }
            }
            // Details are visible only while the id is in the expanded set.
            if (isExpanded) {
                // A missing noTrx key gives an empty list, which falls through to the loading
                // message below.
                val details = historyDetails[item.noTrx] ?: emptyList()
                HorizontalDivider()
                details.forEach { d ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${if (d.jenis == "SUMBER") "[-] " else "[+] "}${d.kodeBarang ?: ""} - ${d.namaBarang ?: ""}",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "${formatThousandSeparator(d.qty ?: 0.0)} ${d.satuan ?: ""}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Shown whenever the list is empty, so a transaction whose fetched detail list is
                // empty also keeps showing this message.
                if (details.isEmpty()) {
                    Text(
                        text = "Memuat detail...",
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Drawn after every entry, expanded or not, so consecutive entries are always
            // separated.
            HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
        }
    }
}
