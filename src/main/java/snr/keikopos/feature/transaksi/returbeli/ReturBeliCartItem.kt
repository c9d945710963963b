/*
 * Draws one cart row of a lazy list for the item at a given position: its ordinal and name, a unit
 * badge, quantity times price, a subtotal, a delete button and, when allowed, a batch button. The
 * class keeps the item list, view model, optional batch callback and a shared state set of item
 * codes, and is called as an operator on LazyItemScope with an index. Both buttons report back
 * only that index, to viewModel.deleteItem or onBatch, so the index must match the list the caller
 * renders.
 */
package snr.keikopos.feature.transaksi.returbeli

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.global.portrait.StrukTokens
import snr.keikopos.models.ReturBeliModel

/* ── Item Cart ─────────────────────────────────────────────────────────────── */

internal class ReturBeliCartItem(
    private val items: List<ReturBeliModel>,
    private val viewModel: ReturBeliViewModel,
    private val onBatch: ((Int) -> Unit)?,
    private val kodeDenganBatchDelegate: MutableState<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside items, so callers must pass positions taken from this same
        // list.
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = StrukTokens.touch)
                .padding(horizontal = StrukTokens.gap, vertical = StrukTokens.gap),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start,
        ) {
            // Baris 1: nomor + nama
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shown number is the zero-based index plus one, so the first row reads "1.".
                Text("${index + 1}.", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // A null name shows as blank, and weight lets long names take the row's spare
                // width.
                Text(item.namaBarang ?: "", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            }
            // Baris 2: satuan, qty x harga, subHarga, tombol hapus & batch
            Row(
                modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(16.dp))
                BadgeBox(item.satuan2 ?: "", MaterialTheme.colorScheme.secondary)

                // A null konversi falls back to 1.0, so qty and harga are shown unchanged.
                val konv    = item.konversi ?: 1.0
                // Stored qty is divided and harga multiplied by konversi, so their product stays
                // equal: with qty 24, harga 1000 and konversi 12, the row shows 2 x 12000, which
                // is 24000 either way.
                val qtyTampil  = (item.qty ?: 0.0) / konv           // qty dalam satuan SUB
                val hrgTampil  = (item.harga ?: 0.0) * konv         // harga per satuan SUB
                Spacer(Modifier.weight(1f))

                BadgeBox("${formatNumber(qtyTampil)} x ${formatCurrency(hrgTampil)}", MaterialTheme.colorScheme.outline, fontSize = MaterialTheme.typography.bodySmall.fontSize)

                // The subtotal is shown as stored, not worked out from qty and harga here, and a
                // null one shows as zero.
                BadgeBox(formatCurrency(item.subHarga ?: 0.0), fontWeight = FontWeight.Bold, color = StrukPalette.price, fontSize = MaterialTheme.typography.bodySmall.fontSize)

                // Deleting by position means any index captured before the list changes can point
                // to a different item.
                CustomIconButton(
                    icon = Icons.Default.Delete,
                    onClick = { viewModel.deleteItem(index) },
                    contentDescription = "Hapus item",
                    color = MaterialTheme.colorScheme.error,
                    size = 38.dp,
                    tooltip = "Hapus item (Del)"
                )
                val perusahaan = LocalSessionManager.current.currentPerusahaan
                val tipe = perusahaan?.tipeUsaha
                // An item counts as batched if it already has a batch number or if its code is in
                // the shared set, which is read here so changes to it redraw the row.
                val hasBatch = item.noBatch != null || item.kodeBarang in kodeDenganBatchDelegate.value

                // The batch button needs all three conditions; with no current company, tipe is
                // null, so the button stays hidden.
                if (onBatch != null && hasBatch && tipe in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
                    CustomIconButton(
                        icon = Icons.Default.Inventory,
                        onClick = { onBatch(index) },
                        contentDescription = "Batch",
                        color = MaterialTheme.colorScheme.secondary,
                        size = 38.dp,
                        tooltip = "Atur batch (Ctrl+B)"
                    )
                }

            }
        }
    }
}
