/*
 * Renders the restaurant order panel: customer and waiter details, a scrollable list of cart rows,
 * a price summary read from a precomputed TaxResult, and the order action buttons. The panel keeps
 * no cart data of its own. Every change (quantity, removal, notes, sending to the kitchen,
 * payment, split, merge, void, print) leaves through a callback, so the caller must recompose it
 * with the new cartItems and tax. The compact flag switches between two layouts. The full one has
 * a header, a waiter input, a tax breakdown and two rows of secondary buttons. The dense one hides
 * those and moves print, split, merge and void into an overflow menu. SummaryRow draws each
 * label/amount line for the subtotal, the taxes and the grand total.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.TaxResult
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.teksRedup

/**
 * Panel keranjang pesanan — desain modern dengan scroll, subtotal, pajak, grand total & aksi.
 */
@Composable
internal fun CartPanel(
    cartItems: List<CartItem>,
    compact: Boolean = false,
    tax: TaxResult,
    customerKode: String,
    customerNama: String,
    namaPelayan: String,
    onCustomerClick: () -> Unit,
    onPelayanChange: (String) -> Unit,
    onBayar: () -> Unit,
    onOrderDapur: () -> Unit,
    onVoid: () -> Unit,
    onSplit: () -> Unit,
    onGabung: () -> Unit,
    onPrintBill: () -> Unit,
    onUpdateQty: (productId: String, newQty: Int) -> Unit,
    onRemoveItem: (productId: String) -> Unit,
    onEditNote: (CartItem) -> Unit
) {
    // Any value other than 1 counts as unsent, so a cart with sentToKitchen values 1, 1, 0 gives
    // true, and only an all-1 cart gives false. An empty cart gives false, but no buttons are
    // shown then anyway. This flag drives only the compact send button.
    val hasUnsentItems = cartItems.any { it.sentToKitchen != 1 }
    // Open state of the compact overflow menu, remembered across recompositions; it is only read
    // in compact mode.
    var showUtilityMenu by remember { mutableStateOf(false) }
    // The card fills the available height but never grows wider than 440dp, however wide the
    // parent is.
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(max = 440.dp)
    ) {
        // Compact mode uses the smaller padding, so more of the height goes to the item list.
        Column(
            modifier = Modifier
                .padding(if (compact) CommonUiDimens.spacingSm else CommonUiDimens.spacingMd)
                .fillMaxHeight()
        ) {
            // === ORDER HEADER ===
            if (!compact) {
                // The title and its divider appear only in the full layout.
                Text(
                    text = "ORDER",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            }

            // === INFORMASI PESANAN ===
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = if (compact) 0.dp else 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Pelanggan:",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The weighted spacer takes all free width and pushes the customer name and search
                // button to the right edge.
                Spacer(Modifier.weight(1f))
                // The name is shown whatever its value, but is highlighted in the primary colour
                // only when customerKode is non-blank; a blank code falls back to onSurface.
                Text(
                    text = customerNama,
                    style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                    color = if (customerKode.isNotBlank()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // This only reports the click. A chosen customer reaches this panel again only as
                // new customerKode and customerNama arguments from the caller.
                CustomIconButton(Icons.Default.Search, onCustomerClick, contentDescription = "Cari Pelanggan", tint = MaterialTheme.colorScheme.primary, size = 28.dp, iconSize = 2.dp)
            }

            // The waiter field is controlled and exists only in the full layout: it shows
            // namaPelayan and reports each edit through onPelayanChange. Unless the caller stores
            // the edit and passes it back, typed text does not stay. The 15-character limit is
            // passed on to CustomInput.
            if (!compact) {
                CustomInput(
                    value = namaPelayan,
                    onValueChange = onPelayanChange,
                    label = "Pelayan / Waiter",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    maxLength = 15,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
            }

            // This divider is drawn in both layouts, with a thinner gap in compact mode.
            HorizontalDivider(modifier = Modifier.padding(bottom = if (compact) 2.dp else 4.dp))

            // PENTING: weight(1f) harus diterapkan pada container LazyColumn, bukan pada HorizontalDivider atau ringkasan!
            if (cartItems.isEmpty()) {
                // === EMPTY STATE ===
                Box(
                    modifier = Modifier
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // When the cart is empty, the weighted Box takes the rest of the height and
                    // centres this message. The summary and all action buttons are skipped, so no
                    // kitchen send or payment can start from an empty cart.
                    Text(
                        "Belum ada item",
                        style = MaterialTheme.typography.bodySmall,
                        color = teksRedup(MaterialTheme.colorScheme.onSurface)
                    )
                }
            } else {
                // === DAFTAR ITEM (SCROLLABLE) ===
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                ) {
                    // Each row's lambdas capture that row's item, so the callbacks get the id and
                    // qty from this composition. The decrement passes qty - 1 unchecked, so qty 1
                    // becomes 0. What a zero or lower quantity means is up to onUpdateQty.
                    items(cartItems) { item ->
                        CartItemRow(
                            item = item,
                            compact = compact,
                            onRemove = { onRemoveItem(item.id) },
                            onNoteClick = { onEditNote(item) },
                            onDecrement = { onUpdateQty(item.id, item.qty - 1) },
                            onIncrement = { onUpdateQty(item.id, item.qty + 1) }
                        )
                    }
                }

                // === RINGKASAN HARGA ===
                if (!compact) {
                    // The breakdown appears only in the full layout, framed by two dividers. In
                    // compact mode only the grand total is shown.
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    SummaryRow("Subtotal", tax.subtotal, compact = compact)
                    // Each tax line appears only when its amount is above zero, so a zero-tax
                    // order shows just Subtotal and TOTAL. The percentages in these labels are
                    // fixed text; the amounts come from tax as the caller computed it.
                    if (tax.pajakDaerah > 0) SummaryRow("Pajak Daerah 10%", tax.pajakDaerah, compact = compact)
                    if (tax.service > 0) SummaryRow("Service 5%", tax.service, compact = compact)
                    if (tax.ppn > 0) SummaryRow("PPN", tax.ppn, compact = compact)
                    HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
                } else {
                    // In compact mode a small gap stands in for the breakdown before the total
                    // line.
                    Spacer(Modifier.height(2.dp))
                }

                // === GRAND TOTAL ===
                SummaryRow("TOTAL", tax.grandTotal, isBold = true, compact = compact)
                // This gap separates the total from the buttons: 4dp in compact mode, spacingSm in
                // the full layout.
                Spacer(modifier = Modifier.height(if (compact) 4.dp else CommonUiDimens.spacingSm))

                // === ACTION BUTTONS ===
                if (compact) {
                    // In the compact action row, send and pay share the free width equally, and
                    // the overflow button keeps its own size at the end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label and the enabled state both follow hasUnsentItems. Once every
                        // item has sentToKitchen == 1, the button reads TERKIRIM and is disabled;
                        // a single unsent item makes it KIRIM again.
                        CustomButton(
                            text = if (hasUnsentItems) "KIRIM" else "TERKIRIM",
                            icon = Icons.AutoMirrored.Filled.Send,
                            onClick = onOrderDapur,
                            enabled = hasUnsentItems,
                            variant = CustomButtonVariant.Success,
                            modifier = Modifier.weight(1f).height(40.dp),
                            contentDescription = "Kirim pesanan ke dapur"
                        )
                        // Pay is not gated by any cart state in either layout; any checks happen
                        // behind onBayar.
                        CustomButton(
                            text = "BAYAR",
                            onClick = onBayar,
                            modifier = Modifier.weight(1f).height(40.dp),
                            contentDescription = "Buka pembayaran"
                        )
                        // The Box wraps both the icon button and the menu, so the dropdown opens
                        // next to the button.
                        Box(contentAlignment = Alignment.TopStart) {
                            CustomIconButton(
                                icon = Icons.Default.MoreVert,
                                onClick = { showUtilityMenu = true },
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                size = 36.dp,
                                iconSize = 4.dp,
                                contentDescription = "Aksi order lainnya",
                                tooltip = "Print, split, gabung, dan void"
                            )
                            // The menu shows while showUtilityMenu is true; tapping outside calls
                            // onDismissRequest, which closes it.
                            DropdownMenu(
                                expanded = showUtilityMenu,
                                onDismissRequest = { showUtilityMenu = false }
                            ) {
                                // Each menu item first closes the menu, then runs its callback, so
                                // the menu is already hidden when the action starts.
                                DropdownMenuItem(
                                    text = { Text("Print Bill") },
                                    onClick = { showUtilityMenu = false; onPrintBill() },
                                    leadingIcon = { Text("🧾", style = MaterialTheme.typography.labelSmall) }
                                )
                                DropdownMenuItem(
                                    text = { Text("Split") },
                                    onClick = { showUtilityMenu = false; onSplit() },
                                    leadingIcon = { Text("↔️", style = MaterialTheme.typography.labelSmall) }
                                )
                                DropdownMenuItem(
                                    text = { Text("Gabung") },
                                    onClick = { showUtilityMenu = false; onGabung() },
                                    leadingIcon = { Text("🔗", style = MaterialTheme.typography.labelSmall) }
                                )
                                DropdownMenuItem(
                                    text = { Text("VOID") },
                                    onClick = { showUtilityMenu = false; onVoid() },
                                    leadingIcon = { Text("✖️", style = MaterialTheme.typography.labelSmall) }
                                )
                            }
                        }
                    }
                } else {
                    // Unlike the compact send button, this one is not tied to hasUnsentItems: its
                    // label never changes and no enabled value is passed.
                    CustomButton(
                        text = "Kirim ke Dapur",
                        icon = Icons.AutoMirrored.Filled.Send,
                        onClick = onOrderDapur,
                        modifier = Modifier.fillMaxWidth(),
                        variant = CustomButtonVariant.Success
                    )
                    Spacer(Modifier.height(6.dp))
                    CustomButton(text = "Bayar", onClick = onBayar, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    // The secondary actions sit two to a row with equal weights, so each pair
                    // splits the width evenly.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        CustomButton(
                            text = "Print Bill",
                            onClick = onPrintBill,
                            modifier = Modifier.weight(1f),
                            backgroundColor = MaterialTheme.colorScheme.primary
                        )
                        CustomButton(
                            text = "Split",
                            onClick = onSplit,
                            modifier = Modifier.weight(1f),
                            backgroundColor = MaterialTheme.colorScheme.secondary
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Merge and void share the second row; void uses the Danger variant to set it
                    // apart.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        CustomButton(
                            text = "Gabung",
                            onClick = onGabung,
                            modifier = Modifier.weight(1f),
                            backgroundColor = MaterialTheme.colorScheme.tertiary
                        )
                        CustomButton(
                            text = "Void",
                            onClick = onVoid,
                            modifier = Modifier.weight(1f),
                            variant = CustomButtonVariant.Danger
                        )
                    }
                }
            }
        }
    }
}

/**
 * Baris ringkasan harga — label kiri + nominal kanan.
 */
@Composable
internal fun SummaryRow(
    label: String,
    amount: Double,
    isBold: Boolean = false,
    compact: Boolean = false
) {
    // SpaceBetween places the label at the left edge and the amount at the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The compact branch is checked first, so it overrides isBold's larger style. For example,
        // TOTAL in compact mode is bold labelSmall, while in the full layout it is bold
        // bodyMedium. A plain row outside compact mode gets bodySmall.
        Text(
            text = label,
            style = when {
                compact -> MaterialTheme.typography.labelSmall.copy(
                    fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal
                )
                isBold -> MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                else -> MaterialTheme.typography.bodySmall
            },
            color = if (isBold) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The amount is formatted by formatCurrency and prefixed with "Rp ". Bold rows use the
        // primary colour. For example, the full-layout TOTAL is bold titleMedium in primary, while
        // Subtotal is medium-weight bodySmall in onSurface.
        Text(
            text = "Rp ${formatCurrency(amount)}",
            style = when {
                compact -> MaterialTheme.typography.bodySmall.copy(
                    fontWeight = if (isBold) FontWeight.Bold else FontWeight.Medium
                )
                isBold -> MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                else -> MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
            },
            color = if (isBold) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface
        )
    }
}
