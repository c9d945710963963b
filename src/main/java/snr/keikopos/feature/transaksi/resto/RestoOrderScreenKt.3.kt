package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity

// Handlers of the resto order screen for picking a table and a slot, deleting a slot,
// changing history filters, and building the history and history-detail lists.

private fun selectMeja(selectedMeja: MutableState<MejaEntity>, entity: MejaEntity) {
    selectedMeja.value = entity
}

private fun selectSlot(selectedSlotId: MutableState<String?>, id: String) {
    selectedSlotId.value = id
}

// Empties the slot's cart, drops the slot, clears the selection if it pointed at it,
// and removes the stored cart rows in the background.
private fun <T> deleteSlot(
    cartPerMeja: SnapshotStateMap<String, List<T>>,
    scope: CoroutineScope,
    orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>,
    restoCartDao: RestoCartDao,
    id: String
) {
    // The entry is kept as an empty list rather than removed, so anything reading this map by the
    // slot id gets an empty cart, not null.
    cartPerMeja[id] = emptyList()
    // Every slot with this id is dropped, duplicates included.
    orderSlots.value = orderSlots.value.filter { it.id != id }
    // The selection is cleared only when it points at the deleted slot; any other selection stays.
    if (selectedSlotId.value == id) {
        selectedSlotId.value = null
    }
    // Stored rows are deleted in the background after the in-memory state is already updated, so
    // the slot disappears at once; a failed delete does not bring the slot back. The slot id is
    // passed as the meja id key.
    scope.launch { restoCartDao.deleteByMejaId(id) }
}

/**
 * Only the state changes here; history is reloaded by the search action.
 */
private fun changeHistoryPeriod(historyPeriod: MutableState<String>, value: String) {
    historyPeriod.value = value
}

private fun KeyboardActionScope.searchHistory(
    scope: CoroutineScope,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
    snackbarHostState: SnackbarHostState
) {
    loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
}

/**
 * Typing does not reload; the query is used when the keyboard search action runs.
 */
private fun changeHistorySearchQuery(historySearchQuery: MutableState<String>, value: String) {
    historySearchQuery.value = value
}

private fun LazyListScope.historyList(
    historyItems: MutableState<List<RestoHistoryItem>>,
    scope: CoroutineScope,
    historyDetailNoTrx: MutableState<String?>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>,
    showHistoryDetail: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    items(
        count = historyItems.value.size,
        itemContent = { index ->
            val item = historyItems.value[index]
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                    .clickable {
                        // The transaction number is set before the detail load is launched, so it
                        // holds the clicked row even if loading fails.
                        historyDetailNoTrx.value = item.noTrx
                        scope.launch { loadHistoryDetail(item.noTrx, historyDetailItems, showHistoryDetail, snackbarHostState) }
                    },
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Surface1)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.noTrx, style = MaterialTheme.typography.bodySmall, color = Foreground, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(
                            item.status,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = if (item.status == "Paid") SuccessLight else WarningLight,
                            modifier = Modifier.background(
                                if (item.status == "Paid") SuccessLight.copy(alpha = 0.12f) else WarningLight.copy(alpha = 0.12f),
                                RoundedCornerShape(4.dp)
                            ).padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Meja: ${item.meja}", style = MaterialTheme.typography.labelSmall, color = Foreground3)
                            // This counts entries in the items list, not the sum of their
                            // quantities.
                            Text("${item.items.size} item", style = MaterialTheme.typography.labelSmall, color = Foreground3)
                        }
                        Text("Rp ${item.total.toRupiah()}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold, color = Info)
                    }
                }
            }
        }
    )
}

private fun LazyListScope.historyDetailList(historyDetailItems: MutableState<List<HistoryDetailItem>>) {
    items(
        count = historyDetailItems.value.size,
        itemContent = { index ->
            val item = historyDetailItems.value[index]
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${item.qty}x", style = MaterialTheme.typography.labelSmall, color = Color(0xFF94A3B8), modifier = Modifier.width(30.dp))
                Text(item.namaItem, style = MaterialTheme.typography.bodySmall, color = Foreground, modifier = Modifier.weight(1f))
                // The line total is computed here as price times quantity, e.g. 15000 × 3 shows
                // "Rp " plus the formatted 45000.
                Text("Rp ${(item.harga * item.qty).toRupiah()}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Color(0xFF475569))
            }
        }
    )
}
