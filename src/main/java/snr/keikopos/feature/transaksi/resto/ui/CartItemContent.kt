/*
 * Draws one cart line as a Compose row: name and line total, kitchen and note badges, then
 * quantity controls, unit price, note and delete buttons. Nothing here changes the item; every
 * button reports the user's intent to the caller through its callback. Quantity changes go out as
 * an id plus a signed step, removal by id, and note editing with the whole item. The screen only
 * changes when the caller recomposes it with a new item. The compact flag shrinks padding, spacing
 * and button sizes.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.successSoft

/**
 * The instance is itself a composable lambda, so callers can invoke it like any composable
 * function.
 */
class CartItemContent(
    private val compact: Boolean,
    private val item: CartItem,
    private val onEditNote: (CartItem) -> Unit,
    private val onRemoveItem: (String) -> Unit,
    private val onUpdateQty: (String, Int) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Compact mode uses 5.dp padding instead of 8.dp so more lines fit.
        Column(modifier = Modifier.padding(if (compact) 5.dp else 8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name all width left after the total, and ellipsis keeps a
                // long name on one line so the total is never pushed off the row.
                Text(
                    item.namaBarang,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
                // Shows the line total, not the unit price: harga 15000 with qty 3 shows
                // formatCurrency(45000).
                Text(
                    "Rp ${formatCurrency(item.harga * item.qty)}",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the exact value 1 shows the kitchen badge; any other value shows nothing.
                if (item.sentToKitchen == 1) {
                    BadgeBox(
                        "✓ Dapur",
                        successSoft,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        weight = FontWeight.Bold
                    )
                }
                // A note that is empty or only whitespace is hidden.
                if (item.catatan.isNotBlank()) {
                    BadgeBox(
                        item.catatan,
                        MaterialTheme.colorScheme.primary,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize
                    )
                }
            }

            Spacer(Modifier.height(if (compact) 1.dp else 4.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sends a step of -1 rather than a new quantity, so any lower limit or removal
                    // at zero is up to the onUpdateQty receiver.
                    CustomIconButton(
                        Icons.Default.Remove,
                        { onUpdateQty(item.id, -1) },
                        contentDescription = "Kurang",
                        size = if (compact) 30.dp else 36.dp,
                        padding = if (compact) 2.dp else 4.dp
                    )
                    // A fixed width keeps the minus and plus buttons in place as the number of
                    // digits changes, for example from 9 to 10.
                    Text(
                        item.qty.toString(),
                        Modifier.width(if (compact) 28.dp else 36.dp),
                        textAlign = TextAlign.Center,
                        style = if (compact) MaterialTheme.typography.labelSmall
                            .copy(fontWeight = FontWeight.Bold)
                        else MaterialTheme.typography.titleSmall
                            .copy(fontWeight = FontWeight.Bold)
                    )
                    // Sends a step of +1 for the same item id.
                    CustomIconButton(
                        Icons.Default.Add,
                        { onUpdateQty(item.id, 1) },
                        contentDescription = "Tambah",
                        size = if (compact) 30.dp else 36.dp,
                        padding = if (compact) 2.dp else 4.dp,
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // Unit price; weight(1f) fills the middle space and pushes the note and delete
                // buttons to the right edge.
                Text(
                    "Rp ${formatCurrency(item.harga)}",
                    Modifier.weight(1f), maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelSmall
                )

                // Passes the whole item, so the note editor gets the current catatan as well as
                // the id. Unlike the quantity buttons, this button keeps the same size in compact
                // mode.
                CustomIconButton(
                    Icons.AutoMirrored.Filled.Notes,
                    { onEditNote(item) },
                    contentDescription = "Catatan ${item.namaBarang}",
                    tint = MaterialTheme.colorScheme.tertiary,
                    size = 36.dp,
                    padding = 4.dp,
                    tooltip = "Tambah atau ubah catatan pesanan"
                )

                // Removal goes out by id only, and the row shows no confirmation step of its own.
                CustomIconButton(
                    Icons.Default.Delete,
                    { onRemoveItem(item.id) },
                    contentDescription = "Hapus",
                    tint = MaterialTheme.colorScheme.error,
                    size = 36.dp,
                    padding = 4.dp
                )
            }
        }
    }
}
