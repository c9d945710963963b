package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

// Content of the cart section: title, column headers, divider and the list of cart items.
@Composable
private fun cartSectionContent(
    state: TransferStockState,
    onDelete: (CartItem) -> Unit,
    onBatch: (CartItem) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), Arrangement.Top, Alignment.Start) {
        Text("Daftar Barang (${state.cartItems.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.spacedBy(4.dp), Alignment.Top) {
            // Weights share the width left after the fixed action column: 0.3 + 1 + 1.8 + 0.5 =
            // 3.6, so "Nama Barang" gets 1.8 / 3.6, half of it. "No" is centred, "Qty" is
            // end-aligned, and the rest use the default alignment.
            listOf("No" to 0.3f, "Kode" to 1f, "Nama Barang" to 1.8f, "Qty" to 0.5f).forEach { (l, w) ->
                Text(l, fontWeight = FontWeight.Bold, modifier = Modifier.weight(w),
                    textAlign = when (l) {
                        "No" -> TextAlign.Center
                        "Qty" -> TextAlign.End
                        else -> null
                    },
                    style = MaterialTheme.typography.bodySmall)
            }
            // The fixed 40.dp width is taken before the weighted headers share out the remaining
            // width.
            Text("Aksi", fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        // The list fills the height left below the title, headers and divider. Passing the list
        // scope lets cartListContent add its items to this list.
        LazyColumn(Modifier.fillMaxSize()) { cartListContent(state, onDelete, onBatch, this) }
    }
}
