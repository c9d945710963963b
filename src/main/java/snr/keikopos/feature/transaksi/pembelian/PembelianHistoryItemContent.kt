/*
 * Builds the row content for one purchase nota in a lazy history list, returning a composable
 * lambda that the list calls with each item index. Each row reads one head record from items,
 * derives a key from its id or transaction number, and compares that key with the shared
 * expandedId state, so only one nota is open at a time across the whole list. Opening a row writes
 * the key and calls onExpand, so the caller can load line details into expandedDetails under that
 * key. The expanded panel then lists those lines and a payment summary. The isWideScreen flag
 * picks between a one-line header and a two-row compact header, both with detail, edit, delete or
 * restore actions.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandCircleDown
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.statusRona

/**
 * The returned lambda captures every parameter, so items must still hold an element at each index
 * the list asks for, since items[index] throws for an index out of range. expandedId alone decides
 * which row is open: setting it to one key closes whatever row was open before. The details are
 * read from expandedDetails with the same fallback key, so they must be stored under it.
 */
@OptIn(ExperimentalLayoutApi::class)
fun PembelianHistoryItemContent(
    items: List<BeliHeadModel>,
    expandedId: MutableState<String?>,
    onExpand: (BeliHeadModel) -> Unit,
    expandedDetails: Map<String, List<BeliDetailModel>>,
    isWideScreen: State<Boolean>,
    onEdit: (BeliHeadModel) -> Unit,
    onDelete: (BeliHeadModel) -> Unit,
    onUndelete: (BeliHeadModel) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]
    // Nota without an id falls back to its transaction number
    val key = item.id.ifBlank { item.noTrx ?: "" }
    val isExpanded = expandedId.value == key
    val isDeleted = item.isDeleted

    Column {
        // Tapping anywhere in this header area toggles expansion. The payment badges and the
        // expanded panel sit outside this clickable column, so tapping them does not collapse the
        // row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // isExpanded was read when this row last composed. Tapping an open row clears
                    // expandedId, which recomposes every row as closed, and onExpand is not called
                    // on collapse.
                    if (isExpanded) {
                        expandedId.value = null
                    } else {
                        // The key is set before onExpand runs, so the panel appears at once and
                        // shows the loading text until expandedDetails gains an entry for this
                        // key.
                        expandedId.value = key
                        onExpand(item)
                    }
                }
                .padding(CommonUiDimens.spacingSm)
        ) {
            // The wide layout puts name, badges, number, date, total and actions on one line. The
            // narrow layout splits them over two rows and truncates the number.
            if (isWideScreen.value) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A missing supplier name shows the placeholder text, and a deleted
                            // nota is tinted with the error color as well as carrying the badge.
                            Text(
                                text = item.namaSupplier ?: "Tanpa Supplier",
                                color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            if (isDeleted) {
                                val ronaHapus = statusRona("deleted")
                                BadgeBox(
                                    "DELETED",
                                    ronaHapus.ink,
                                    tooltip = "Nota ini sudah dihapus (bisa dipulihkan)",
                                    rona = ronaHapus
                                )
                            }
                            // A null remaining balance counts as zero, so such a nota is badged
                            // LUNAS. Only a strictly positive sisa, for example 0.01, gives
                            // HUTANG, and a negative value also shows LUNAS.
                            val sisa = item.sisa ?: 0.0
                            val ronaSisa = statusRona(if (sisa > 0.0) "hutang" else "lunas")
                            BadgeBox(
                                if (sisa > 0.0) "HUTANG" else "LUNAS",
                                ronaSisa.ink,
                                tooltip = if (sisa > 0.0) "Masih ada sisa hutang pada nota ini" else "Nota sudah lunas",
                                rona = ronaSisa
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Falls back to the id when there is no transaction number, and
                            // strike-through marks a deleted nota alongside its badge.
                            Text(
                                text = item.noTrx ?: item.id,
                                color = MaterialTheme.colorScheme.primary,
                                textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                                style = MaterialTheme.typography.labelSmall
                            )
                            Text(
                                text = formatDateTimeString(item.tanggal),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Example: with offlineId "abc-u7-12" and userId "u7", every
                            // occurrence of "u7" is removed, giving "abc--12". When nothing
                            // remains after the removal and trimming, no id text is shown at all.
                            item.offlineId?.let { sid ->
                                // Offline ids carry the user id; show only the remaining part
                                val displayId = sid.replace(item.userId ?: "", "").trim()
                                if (displayId.isNotEmpty()) {
                                    Text(
                                        text = "id: $displayId",
                                        color = MaterialTheme.colorScheme.outline,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                    // The header total uses the summary computed from the head record alone. The
                    // expanded panel recomputes the summary with the loaded detail lines passed
                    // in.
                    BadgeBox(
                        formatCurrency(ringkasanNotaBeli(item).totalNetto),
                        MaterialTheme.colorScheme.primary,
                        KeikoTheme.extraColors.textDefault,
                        16.sp,
                        FontWeight.Bold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Does the same toggle as tapping the header, and the icon switches to the
                        // hide glyph while this row is the open one.
                        CustomIconButton(
                            if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.ExpandCircleDown,
                            {
                                if (isExpanded) {
                                    expandedId.value = null
                                } else {
                                    expandedId.value = key
                                    onExpand(item)
                                }
                            },
                            contentDescription = "Detail",
                            tint = MaterialTheme.colorScheme.primary,
                            tooltip = "Detail"
                        )
                        // Edit and delete are offered only for a live nota. A deleted nota instead
                        // gets a restore button that hands the record to onUndelete.
                        if (!isDeleted) {
                            CustomIconButton(
                                Icons.Default.Edit,
                                { onEdit(item) },
                                contentDescription = "Edit",
                                tint = MaterialTheme.colorScheme.secondary,
                                tooltip = "Edit"
                            )
                            CustomIconButton(
                                Icons.Default.Delete,
                                { onDelete(item) },
                                contentDescription = "Hapus",
                                tint = MaterialTheme.colorScheme.error,
                                tooltip = "Hapus"
                            )
                        } else {
                            CustomIconButton(
                                Icons.Default.Restore,
                                { onUndelete(item) },
                                contentDescription = "Undelete",
                                tint = MaterialTheme.colorScheme.primary,
                                tooltip = "Undelete"
                            )
                        }
                    }
                }
            } else {
                // In the compact layout the text column takes the remaining width through weight,
                // so the total on the right keeps its space.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = item.namaSupplier ?: "Tanpa Supplier",
                                color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            if (isDeleted) {
                                val ronaHapus = statusRona("deleted")
                                BadgeBox(
                                    "DELETED",
                                    ronaHapus.ink,
                                    tooltip = "Nota ini sudah dihapus (bisa dipulihkan)",
                                    rona = ronaHapus
                                )
                            }
                        }
                        // In this layout the paid-status badge moves down beside the date, and the
                        // offline id is shown in parentheses instead of with an "id:" prefix.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val sisa = item.sisa ?: 0.0
                            val ronaSisa = statusRona(if (sisa > 0.0) "hutang" else "lunas")
                            BadgeBox(
                                if (sisa > 0.0) "HUTANG" else "LUNAS",
                                ronaSisa.ink,
                                tooltip = if (sisa > 0.0) "Masih ada sisa hutang pada nota ini" else "Nota sudah lunas",
                                rona = ronaSisa
                            )
                            Text(
                                text = formatDateTimeString(item.tanggal),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                            item.offlineId?.let { sid ->
                                // Offline ids carry the user id; show only the remaining part
                                val displayId = sid.replace(item.userId ?: "", "").trim()
                                if (displayId.isNotEmpty()) {
                                    Text(
                                        text = "($displayId)",
                                        color = MaterialTheme.colorScheme.outline,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                    // The total is shown as plain text here, instead of the badge used in the wide
                    // layout.
                    Text(
                        text = formatCurrency(ringkasanNotaBeli(item).totalNetto),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                // The second row holds the transaction number on the left and the action buttons
                // on the right.
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight, a single line and an ellipsis keep a long number from squeezing the
                    // action buttons.
                    Text(
                        text = item.noTrx ?: item.id,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Repeats the wide-layout actions, so any change to the toggle or to the
                        // delete and restore rule has to be made in both branches.
                        CustomIconButton(
                            if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.ExpandCircleDown,
                            {
                                if (isExpanded) {
                                    expandedId.value = null
                                } else {
                                    expandedId.value = key
                                    onExpand(item)
                                }
                            },
                            contentDescription = "Detail",
                            tint = MaterialTheme.colorScheme.primary,
                            tooltip = "Detail"
                        )
                        if (!isDeleted) {
                            CustomIconButton(
                                Icons.Default.Edit,
                                { onEdit(item) },
                                contentDescription = "Edit",
                                tint = MaterialTheme.colorScheme.secondary,
                                tooltip = "Edit"
                            )
                            CustomIconButton(
                                Icons.Default.Delete,
                                { onDelete(item) },
                                contentDescription = "Hapus",
                                tint = MaterialTheme.colorScheme.error,
                                tooltip = "Hapus"
                            )
                        } else {
                            CustomIconButton(
                                Icons.Default.Restore,
                                { onUndelete(item) },
                                contentDescription = "Undelete",
                                tint = MaterialTheme.colorScheme.primary,
                                tooltip = "Undelete"
                            )
                        }
                    }
                }
            }
        }

        // The cash and non-cash amounts are shown on every row, collapsed or expanded, and the
        // values are handed to formatCurrency as they are, even when null.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            BadgeBox("Tunai: " + formatCurrency(item.tunai), MaterialTheme.colorScheme.secondary)
            BadgeBox("Non Tunai: " + formatCurrency(item.nonTunai), MaterialTheme.colorScheme.secondary)
        }

        // Only the row whose key equals expandedId builds the panel, so at most one detail panel
        // exists in the list at a time.
        if (isExpanded) {
            // The lookup uses the same fallback key as expandedId. A missing entry becomes an
            // empty list, which shows the loading message.
            val details = expandedDetails[key] ?: emptyList()
            // Computed once for the whole detail list and shared by each line's subtotal below,
            // rather than once per line.
            val konvensiDetail = konvensiSubTotalBeli(details)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                    .background(
                        isianTegas(MaterialTheme.colorScheme.surfaceVariant),
                        MaterialTheme.shapes.small
                    )
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // An empty list is treated as not yet loaded, so the loading text stays until
                // details arrive.
                if (details.isEmpty()) {
                    Text(
                        text = "Memuat detail...",
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    // Lines are numbered from 1 in list order.
                    details.forEachIndexed { dIndex, detail ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "${dIndex + 1}. ",
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    text = detail.namaBarang ?: "",
                                    modifier = Modifier.weight(1f),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Indented under the number, the code and unit badges come first, then
                            // an optional discount badge. The weighted spacer then pushes quantity
                            // and subtotal to the right edge.
                            Row(
                                modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Spacer(modifier = Modifier.width(16.dp))
                                BadgeBox(detail.kodeBarang ?: "", MaterialTheme.colorScheme.outline)
                                BadgeBox(detail.satuan2 ?: "", MaterialTheme.colorScheme.secondary)
                                // A null discount counts as zero, so the discount badge appears
                                // only for a positive amount.
                                if ((detail.subDiscount ?: 0.0) > 0.0) {
                                    BadgeBox(
                                        "Disc: " + formatCurrency(detail.subDiscount),
                                        MaterialTheme.colorScheme.error
                                    )
                                }
                                Spacer(modifier = Modifier.weight(1f))
                                // Shows quantity times unit cost. The bold subtotal next to it
                                // comes from subTotalBrutoBeli with the shared konvensiDetail
                                // value, not from this product.
                                BadgeBox(
                                    formatNumber(detail.qty) + " x " + formatCurrency(detail.hpp),
                                    MaterialTheme.colorScheme.outline,
                                    fontSize = 12.sp
                                )
                                BadgeBox(
                                    formatCurrency(subTotalBrutoBeli(detail, konvensiDetail)),
                                    MaterialTheme.colorScheme.primary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    // The divider separates the lines from the summary and is drawn only when
                    // there are lines.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }

                // This summary passes the loaded details along with the head record, unlike the
                // header total, which uses the head record only.
                val ringkasan = ringkasanNotaBeli(item, details)
                PembelianHistorySummaryRow("Total Pembelian", ringkasan.totalBruto, true)
                // The item-discount and final-discount rows are left out when their amount is zero
                // or less.
                if (ringkasan.potonganItem > 0.0) {
                    PembelianHistorySummaryRow("Potongan Item", ringkasan.potonganItem, isHighlight = true)
                }
                if (ringkasan.potonganAkhir > 0.0) {
                    PembelianHistorySummaryRow("Potongan Akhir", ringkasan.potonganAkhir)
                }
                // The paid total adds cash and non-cash, with nulls counted as zero. For example,
                // tunai 50000 and a null nonTunai give 50000.
                val bayar = (item.tunai ?: 0.0) + (item.nonTunai ?: 0.0)
                PembelianHistorySummaryRow("Total Bayar", bayar)
                // The debt row appears only for a strictly positive remaining balance, the same
                // rule the header uses for its HUTANG badge.
                if ((item.sisa ?: 0.0) > 0.0) {
                    PembelianHistorySummaryRow("Sisa (Hutang)", item.sisa ?: 0.0, isHighlight = true)
                    // The due date line is shown only when jTempo is set, and only inside the debt
                    // case.
                    item.jTempo?.let {
                        Text(
                            text = "Jatuh Tempo: " + formatDateTimeString(it),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
