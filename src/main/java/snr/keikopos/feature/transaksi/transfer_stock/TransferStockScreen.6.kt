package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.R
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.garisTegas

// Content of the cart list in CartSection: one row per cart item, or a placeholder when empty.
private fun LazyListScope.cartSectionItems(
    state: TransferStockState,
    onDelete: (Int) -> Unit,
    onBatch: (Int) -> Unit
) {
    // Rows are keyed by position, so the index passed to onDelete and onBatch is the item's place
    // in state.cartItems at composition time. Removing one item shifts every later index down by
    // one.
    items(state.cartItems.size) { index ->
        val item = state.cartItems[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Numbering is one-based for display only; the callbacks still get the zero-based
            // index.
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.weight(0.3f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
            Text(
                text = item.kodeBarang ?: "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            // The weighted columns share the width left after the icon buttons. With weights 0.3 +
            // 1 + 1.8 + 0.5 = 3.6, the name gets 1.8 / 3.6, which is half of that space.
            Text(
                text = item.namaBarang ?: "",
                modifier = Modifier.weight(1.8f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null qty is shown as a formatted 0 rather than left blank.
            Text(
                text = (item.qty ?: 0.0).formatThousandSeparator(),
                modifier = Modifier.weight(0.5f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End
            )
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = {
                    PlainTooltip { Text("Batal item") }
                },
                state = rememberTooltipState(),
                content = {
                    IconButton(onClick = { onDelete(index) }) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            tint = MaterialTheme.colorScheme.error,
                            contentDescription = null
                        )
                    }
                }
            )
            // Batch selection is only offered for these business types
            val curTipeTS = LocalSessionManager.current.currentPerusahaan?.tipeUsaha
            // The match is exact and case-sensitive. When there is no current company, curTipeTS
            // is null, contains is false, and the batch button is not shown.
            if (listOf("APOTEK", "MANUFAKTUR", "RETAIL").contains(curTipeTS)) {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                    tooltip = {
                        PlainTooltip { Text("Pilih batch") }
                    },
                    state = rememberTooltipState(),
                    content = {
                        IconButton(onClick = { onBatch(index) }) {
                            Icon(
                                modifier = Modifier.size(20.dp),
                                painter = painterResource(R.drawable.batch),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                )
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.garisTegas())
    }
    // items(0) emits nothing, so exactly one of the rows or this placeholder appears.
    if (state.cartItems.isEmpty()) {
        item {
            Text(
                text = "Belum ada item",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}
