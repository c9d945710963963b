/*
 * Renders one row of the sales-return cart inside a lazy list: a numbered item name, then a unit
 * badge, a quantity-times-price badge, a subtotal badge, a delete button and an optional batch
 * button, followed by a half-transparent divider. Quantity and price are shown in the item's
 * second unit, derived from the stored values through the conversion factor. Deleting goes
 * straight to the view model by row index, while batch editing is handed to the caller through
 * onBatch.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import snr.keikopos.LocalSessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.global.portrait.StrukTokens
import snr.keikopos.models.ReturJualModel

/** Satu baris item di keranjang retur jual, diikuti garis pemisah. */
@Composable
internal fun LazyItemScope.ReturJualCartItem(
    index: Int,
    item: ReturJualModel,
    viewModel: ReturJualViewModel,
    onBatch: ((Int) -> Unit)?,
    kodeDenganBatch: MutableState<Set<String>>
) {
    // Qty dan harga ditampilkan dalam satuan ke-2 (dibagi/dikali konversi).
    val konversi = item.konversi ?: 1.0
    // Quantity is divided and price multiplied by the same factor, so their product is unchanged.
    // For example, qty 24 and harga 1,000 with konversi 12 show as 2 x 12,000. A null factor falls
    // back to 1.0, and a null qty or harga counts as 0.
    val unitQty = (item.qty ?: 0.0) / konversi
    val unitHarga = (item.harga ?: 0.0) * konversi
    // Tata letak: Column berisi Row (nomor + nama) lalu Row (satuan, qty x harga, subtotal, tombol)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StrukTokens.touch)
            .padding(horizontal = StrukTokens.gap, vertical = StrukTokens.gap)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index is zero-based, so index 0 is labelled "1.".
            Text(
                text = "${index + 1}.",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            // weight(1f) gives the name all width left after the number. A null name shows as
            // empty text.
            Text(
                text = item.namaBarang ?: "",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(
            modifier = Modifier
                .padding(top = 2.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed spacer indents this row under the number. The weighted spacer that follows
            // pushes the badges and buttons to the right edge.
            Spacer(Modifier.width(16.dp))
            BadgeBox(item.satuan2 ?: "", MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.weight(1f))
            BadgeBox(
                "${formatNumber(unitQty)} x ${formatCurrency(unitHarga)}",
                MaterialTheme.colorScheme.outline,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )
            // The subtotal comes from the stored subHarga as is and is not recomputed from the
            // displayed quantity and price.
            BadgeBox(
                formatCurrency(item.subHarga ?: 0.0),
                StrukPalette.price,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                fontWeight = FontWeight.Bold
            )
            // The click lambda is remembered with the index as a key. When rows shift after a
            // deletion, this row gets a fresh lambda with its new position instead of deleting its
            // old one.
            CustomIconButton(
                icon = Icons.Default.Delete,
                onClick = remember(viewModel, index) { { viewModel.hapusItem(index) } },
                contentDescription = "Hapus item",
                tint = MaterialTheme.colorScheme.error,
                size = 38.dp,
                tooltip = "Hapus item (Del)"
            )
            val curTipeRJ = LocalSessionManager.current.currentPerusahaan?.tipeUsaha
            // An item counts as batched if it already has a batch number or its code is in the
            // shared kodeDenganBatch set. A null item code counts as not in the set.
            val itemPunyaBatch = item.noBatch != null ||
                (item.kodeBarang?.let { it in kodeDenganBatch.value } ?: false)
            // Tombol batch hanya untuk jenis usaha yang memakai batch
            if (onBatch != null && itemPunyaBatch &&
                curTipeRJ in listOf("APOTEK", "MANUFAKTUR", "RETAIL")
            ) {
                // The button needs all three conditions: a non-null onBatch, a batched item and a
                // matching business type. The callback is remembered per index, in the same way as
                // the delete button.
                CustomIconButton(
                    icon = Icons.Default.Inventory,
                    onClick = remember(onBatch, index) { { onBatch(index) } },
                    contentDescription = "Batch",
                    tint = MaterialTheme.colorScheme.secondary,
                    size = 38.dp,
                    tooltip = "Atur batch (Ctrl+B)"
                )
            }
        }
    }
    // The divider follows every item. The remembered layer block sets alpha to 0.5, which draws
    // the line at half opacity.
    HorizontalDivider(
        modifier = Modifier
            .padding(horizontal = CommonUiDimens.phoneFieldVerticalSpacing)
            .graphicsLayer(remember<GraphicsLayerScope.() -> Unit> { { alpha = 0.5f } })
    )
}
