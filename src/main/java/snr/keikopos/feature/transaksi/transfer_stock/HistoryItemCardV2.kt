/*
 * Renders one stock-transfer history entry as a tappable card. The header shows the numbered
 * transaction with its date and note, plus action buttons. Tapping only calls onExpand, so the
 * caller owns isExpanded. When expanded with details supplied, each transferred item is listed
 * with its formatted quantity and unit. A deleted entry swaps edit and delete for a single restore
 * button. The two DTOs carry only what the card displays.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.TransferStockDetailModel

/** Kepala transaksi pada kartu riwayat. */
data class TransaksiHeaderDto(
    val id: Int = 0,
    val noTrx: String = "",
    val tanggal: String = "",
    val keterangan: String? = null,
    val isDeleted: Int = 0,
)

/** Rincian barang sebuah transaksi pada kartu riwayat. */
data class TransaksiDetailDto(val baris: List<TransferStockDetailModel> = emptyList())

/** Kartu riwayat bernomor [index]: ketuk untuk membuka rincian; aksi cetak, edit, hapus/pulihkan. */
@Composable
fun HistoryItemCardV2(
    item: TransaksiHeaderDto,
    detail: TransaksiDetailDto?,
    isExpanded: Boolean,
    index: Int,
    onExpand: () -> Unit,
    onReprint: () -> Unit,
    onEdit: () -> Unit,
    onUndelete: () -> Unit,
    onDelete: () -> Unit,
) {
    /**
     * The whole card, including the expanded lines, is clickable. Icon buttons handle their own
     * taps.
     */
    Column(Modifier.fillMaxWidth().clickable(onClick = onExpand).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The index is shown exactly as passed in, with no offset added.
                Text("$index. ${item.noTrx}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // The date is always included and the note only when non-null, joined with " · ".
                // An empty date with a note therefore gives " · note".
                Text(listOfNotNull(item.tanggal, item.keterangan).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            }
            CustomIconButton(Icons.Default.Print, onReprint, contentDescription = "Cetak")
            // Only isDeleted == 1 switches to restore. Any other value shows edit and delete.
            // Print appears in both cases.
            if (item.isDeleted == 1) {
                CustomIconButton(Icons.Default.Restore, onUndelete, contentDescription = "Pulihkan")
            } else {
                CustomIconButton(Icons.Default.Edit, onEdit, contentDescription = "Edit")
                CustomIconButton(Icons.Default.Delete, onDelete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
            }
        }
        if (isExpanded) {
            // A null detail shows no lines even when expanded.
            detail?.baris?.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${d.kodeBarang.orEmpty()} - ${d.namaBarang.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                    Text("${formatThousandSeparator(d.qty)} ${d.satuan.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    /**
     * The divider sits outside the clickable column, so it is drawn after every card and does not
     * react to taps.
     */
    HorizontalDivider()
}
