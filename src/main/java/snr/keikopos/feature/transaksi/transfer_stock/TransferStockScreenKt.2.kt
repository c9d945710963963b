package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Excerpt of the TransferStockScreen file. This part holds the history list's
 * callbacks and item builder. It uses these members declared in other parts of
 * the class:
 *
 * private fun setUrut(urutDelegate: MutableState<String>, s: String)
 * private fun setUrutNaik(urutNaikDelegate: MutableState<Boolean>, z: Boolean)
 */
private fun ignoreBoolean(it: Boolean) { /* no-op */ }

// Stores the newly chosen sort field.
private fun onUrutChange(urutDelegate: MutableState<String>, it: String) {
    setUrut(urutDelegate, it)
}

// Stores the newly chosen sort direction.
private fun onUrutNaikChange(urutNaikDelegate: MutableState<Boolean>, it: Boolean) {
    setUrutNaik(urutNaikDelegate, it)
}

/**
 * Adds one card per entry of listTampil, then a placeholder row when historyList is empty. Each
 * callback receives its own card's item.
 */
private fun LazyListScope.historyListItems(
    listTampil: List<TransaksiHeaderDto>,
    historyList: List<TransaksiHeaderDto>,
    historyDetails: Map<Int, TransaksiDetailDto>?,
    expandedItemIdDelegate: MutableState<Int?>,
    onExpand: (TransaksiHeaderDto) -> Unit,
    onReprint: (TransaksiHeaderDto) -> Unit,
    onEdit: (TransaksiHeaderDto) -> Unit,
    onUndelete: (TransaksiHeaderDto) -> Unit,
    onDelete: (TransaksiHeaderDto) -> Unit
) {
    items(listTampil) { item ->
        val isExpanded = expandedItemIdDelegate.value == item.id
        // Details go only to the card whose id equals expandedItemIdDelegate. They stay null when
        // collapsed, when historyDetails is null or when it has no entry for that id. index is
        // 1-based from indexOf, so equal entries show the same number.
        HistoryItemCardV2(
            item = item,
            detail = if (isExpanded) (historyDetails?.get(item.id)) else null,
            isExpanded = isExpanded,
            index = listTampil.indexOf(item) + 1,
            onExpand = { onExpand(item) },
            onReprint = { onReprint(item) },
            onEdit = { onEdit(item) },
            onUndelete = { onUndelete(item) },
            onDelete = { onDelete(item) }
        )
    }
    // The placeholder follows any cards drawn from listTampil.
    if (historyList.isEmpty()) {
        item {
            Text(
                "Tidak ada transfer stock untuk filter ini",
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                color = androidx.compose.ui.graphics.Color(0xFF94A3B8)
            )
        }
    }
}
