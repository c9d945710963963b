/*
 * Renders one sales-history entry for a lazy list: invoke takes the item scope and a position in
 * items and emits that entry's composables. Each call reads the entry at that position, finds the
 * entry with the same id in historyList, and passes that position, not the display index, to the
 * print, edit, undelete and delete callbacks. A header uses a one-line layout or a two-line layout
 * depending on isWideScreenState, and a wrapping badge row follows it. When the entry's id equals
 * expandedIdState, a panel below lists the line items from expandedDetails and then a totals and
 * payment summary. Expanding stores the id in the shared state before calling onExpand, and the
 * state holds a single id, so opening one entry closes any other.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.theme.isianTegas

/**
 * Holds everything one entry needs between recompositions: items is the list indexed by invoke,
 * historyList is the list whose positions the callbacks receive, expandedIdState is shared by
 * every entry and holds the id of the open one or null, and expandedDetails maps an id to its line
 * items. A null callback hides its button entirely. Only onExpand is required, and it is called
 * only when an entry opens.
 */
class HistoryItemContent(
    private val items: List<JualHeadModel>,
    private val historyList: List<JualHeadModel>,
    private val expandedIdState: MutableState<String?>,
    private val onExpand: (String?) -> Unit,
    private val onEdit: ((Int) -> Unit)?,
    private val expandedDetails: Map<String?, List<JualDetailModel>>,
    private val isWideScreenState: State<Boolean>,
    private val onReprint: ((Int) -> Unit)?,
    private val onUndelete: ((Int) -> Unit)?,
    private val onDelete: ((Int) -> Unit)?
) {
    /**
     * Must be called with an index inside items, because items[index] is read directly. The value
     * read from isWideScreenState picks the header layout, so a change in that state rebuilds the
     * header in the other form. The expanded flag, deleted flag and historyList position are
     * worked out again on each call from the current state.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // En-US: Get the current item data and metadata needed inside the extracted UI block.
        // Indonesian: Ambil data item saat ini dan metadata yang diperlukan di dalam blok UI yang diekstrak.
        val item = items[index]
        // Compares the shared open id with this entry's id. A value written by any entry's toggle
        // is seen here on the next recomposition, so at most one entry reads as expanded for a
        // given id.
        val isExpanded = expandedIdState.value == item.id
        // Only the exact value 1 counts as deleted. Any other value, including 0 or 2, gives the
        // active style, the edit and delete buttons, and no undelete button.
        val isDeleted = item.isDeleted == 1
        // Finds the entry in historyList by id, because items can differ from historyList in order
        // or content. If no entry in historyList has this id, the result is -1, and the print,
        // edit, undelete and delete callbacks receive -1.
        val idxAsli = historyList.indexOfFirst { it.id == item.id }

                    // Stacks three parts in order: the clickable header, the badge row, and the
                    // detail panel, which appears only while the entry is expanded.
                    Column {
                    // Klik baris: buka/tutup detail item
                    val rowClick = remember(onEdit, idxAsli, this, isExpanded, item, onExpand) {
                        {
                            // The toggle reads isExpanded as captured when it was remembered.
                            // isExpanded is one of the remember keys, so a new lambda is built
                            // after each open or close. Closing only clears the shared id and does
                            // not call onExpand. Opening sets the id first, so the panel shows
                            // "Memuat detail..." at once, and then asks onExpand to supply the
                            // line items.
                            if (isExpanded) {
                                expandedIdState.value = null
                            } else {
                                expandedIdState.value = item.id
                                onExpand(item.id)
                            }
                        }
                    }
                    // The whole header area takes taps through rowClick, so tapping anywhere
                    // outside the buttons opens or closes the detail panel. The badge row and
                    // detail panel sit outside this Column and do not respond to taps.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = rowClick)
                            .padding(CommonUiDimens.spacingSm)
                    ) {
                        // ✅ LOGIKA: Wide = 1 Baris, Narrow = 2 Baris + Badge
                        val isWide = isWideScreenState.value

                        // Wide mode puts the transaction number, customer, date, cashier, total
                        // and buttons on one line. Narrow mode splits them over two lines and
                        // always shows a LUNAS or PIUTANG badge.
                        if (isWide) {
                            // === TAMPILAN LEBAR (DESKTOP/KASIR) - SATU BARIS ===
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Kolom 1 (Weight 1f): No.Trx + Badges + Customer + CS
                                Column(modifier = Modifier.weight(1f)) {
                                    // Transaction number followed by its status badges, spaced 8dp
                                    // apart.
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A deleted entry shows its number in the error colour
                                        // with a line through it. This is the main visual cue that
                                        // the entry is deleted.
                                        Text(
                                            text = item.noTrx,
                                            color = if(isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = FontWeight.Bold,
                                            textDecoration = if(isDeleted) TextDecoration.LineThrough else null,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        // Shown only for entries flagged as deleted, next to the
                                        // struck-through number.
                                        if(isDeleted) BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                        
                                        // Marks the entry as unpaid when lunas is explicitly false
                                        // or the remaining sisa is above zero, with null sisa read
                                        // as 0. For example, lunas true and sisa 5,000 shows
                                        // PIUTANG, while lunas null and sisa 0 shows nothing. Wide
                                        // mode has no LUNAS badge.
                                        if (item.lunas == false || (item.sisa ?: 0.0) > 0.0) 
                                            BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                    }
                                    // Second line: customer, a separator dot, and the formatted
                                    // transaction date.
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A null customer name is shown as UMUM.
                                        Text(
                                            text = item.namaCustomer ?: "UMUM",
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                        // A plain separator between the customer name and the
                                        // date.
                                        Text(
                                            " • ",
                                            color = MaterialTheme.colorScheme.outline,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                        // The raw tanggal value is passed through
                                        // formatDateTimeString before display.
                                        Text(
                                            text = formatDateTimeString(item.tanggal),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                    // Customer Service (CS)
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The cashier id is shown only when it is non-null and not
                                        // blank, which is why the non-null assertion below holds.
                                        // When it is missing, the Row stays empty.
                                        if (!item.userId.isNullOrBlank()) {
                                            Text(
                                                text = item.userId!!,
                                                color = MaterialTheme.colorScheme.primary,
                                                fontWeight = FontWeight.Medium,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                    }
                                }
                                
                                // Kolom 2 (Auto Width): Total Harga
                                Text(
                                    text = formatThousandSeparator(item.total),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.padding(horizontal = 8.dp)
                                )

                                // Kolom 3 (Auto Width): Action Buttons
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // 1. DETAIL (Always Visible)
                                    CustomIconButton(
                                        icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.ExpandCircleDown,
                                        onClick = remember(isExpanded, item, onExpand) {
                                            {
                                                // Same toggle as rowClick, so the Detail button and
                                                // a tap on the header behave the same way. The icon
                                                // flips between the two states based on isExpanded.
                                                if (isExpanded) {
                                                    expandedIdState.value = null
                                                } else {
                                                    expandedIdState.value = item.id
                                                    onExpand(item.id)
                                                }
                                            }
                                        },
                                        contentDescription = "Detail",
                                        tint = MaterialTheme.colorScheme.primary,
                                        size = 36.dp,
                                        tooltip = "Detail"
                                    )

                                    // 2. PRINT (Always Visible if enabled)
                                    if (onReprint != null) {
                                        // Print is offered for both deleted and active entries
                                        // whenever onReprint is supplied, and it receives the
                                        // historyList position.
                                        CustomIconButton(
                                            icon = Icons.Default.Print,
                                            onClick = remember(idxAsli, onReprint) { { onReprint(idxAsli) } },
                                            contentDescription = "Print",
                                            tint = MaterialTheme.colorScheme.secondary,
                                            size = 36.dp,
                                            tooltip = "Print"
                                        )
                                    }

                                    // 3. EDIT (Only if NOT deleted)
                                    if (onEdit != null && !isDeleted) {
                                        // Edit needs both a callback and an entry that is not
                                        // deleted. Deleted entries never show an edit button.
                                        CustomIconButton(
                                            icon = Icons.Default.Edit,
                                            onClick = remember(idxAsli, onEdit) { { onEdit(idxAsli) } },
                                            contentDescription = "Edit",
                                            tint = MaterialTheme.colorScheme.tertiary,
                                            size = 36.dp,
                                            tooltip = "Edit"
                                        )
                                    }

                                    // 4. UNDELETE (Only if deleted)
                                    if (isDeleted) {
                                        // Undelete appears only for deleted entries and only when
                                        // onUndelete is supplied. A deleted entry therefore shows
                                        // at most Detail, Print and Undelete.
                                        if (onUndelete != null) {
                                            CustomIconButton(
                                                icon = Icons.Default.Restore,
                                                onClick = remember(idxAsli, onUndelete) { { onUndelete(idxAsli) } },
                                                contentDescription = "Undelete",
                                                tint = MaterialTheme.colorScheme.primary,
                                                size = 36.dp,
                                                tooltip = "Undelete"
                                            )
                                        }
                                    } else {
                                        // 5. HAPUS (Only if NOT deleted)
                                        if (onDelete != null) {
                                            // Delete appears only for entries that are not
                                            // deleted, so an entry never shows both Delete and
                                            // Undelete.
                                            CustomIconButton(
                                                icon = Icons.Default.Delete,
                                                onClick = remember(idxAsli, onDelete) { { onDelete(idxAsli) } },
                                                contentDescription = "Hapus",
                                                tint = MaterialTheme.colorScheme.error,
                                                size = 36.dp,
                                                tooltip = "Hapus"
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            // === TAMPILAN SEMPIT (MOBILE) - DUA BARIS ===
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Kolom 1 (Weight 1f): Customer & Tanggal
                                Column(modifier = Modifier.weight(1f)) {
                                    // Narrow first line starts with the customer name. Here a
                                    // deleted entry is shown by the error colour and the badge,
                                    // without strikethrough; the strikethrough moves to the
                                    // transaction number on the second line.
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A null customer name falls back to UMUM, as in wide
                                        // mode.
                                        Text(
                                            text = item.namaCustomer ?: "UMUM",
                                            color = if(isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        // Same deleted badge as in wide mode, placed beside the
                                        // customer name.
                                        if(isDeleted) BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                    }
                                    // Payment badge and date, spaced 6dp apart.
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // This condition is the exact opposite of the wide-mode
                                        // PIUTANG test, so each entry gets exactly one of the two
                                        // badges. For example, lunas null and sisa 0 gives LUNAS,
                                        // and lunas false with sisa 0 gives PIUTANG.
                                        if (item.lunas != false && (item.sisa ?: 0.0) <= 0.0) 
                                            BadgeBox("LUNAS", Color(0xFF4CAF50))
                                        else BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                        
                                        // Same date formatting as in wide mode, shown after the
                                        // payment badge.
                                        Text(
                                            text = formatDateTimeString(item.tanggal),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                                
                                // Kolom 2 (Auto Width): Total Harga
                                Text(
                                    text = formatThousandSeparator(item.total),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                            }
                            
                            // Separates the customer and total line from the second line of
                            // transaction number and buttons.
                            Spacer(Modifier.height(4.dp))
                            
                            // Baris Kedua: No.Trx, CS & Buttons
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 1. Customer Service (Left of No Trx)
                                if (!item.userId.isNullOrBlank()) {
                                    // In narrow mode the cashier id comes before the transaction
                                    // number, on the same line as the buttons.
                                    Text(
                                        text = item.userId!!,
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                
                                // 2. No. Transaksi (Span)
                                Text(
                                    text = item.noTrx,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.weight(1f),
                                    textDecoration = if(isDeleted) TextDecoration.LineThrough else null,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                
                                // 3. Action Buttons
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // 1. DETAIL (Always Visible)
                                    CustomIconButton(
                                        icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.ExpandCircleDown,
                                        onClick = remember(isExpanded, item, onExpand) {
                                            {
                                                // The same toggle as rowClick and the wide Detail
                                                // button; only the button size differs, 32dp here
                                                // instead of 36dp.
                                                if (isExpanded) {
                                                    expandedIdState.value = null
                                                } else {
                                                    expandedIdState.value = item.id
                                                    onExpand(item.id)
                                                }
                                            }
                                        },
                                        contentDescription = "Detail",
                                        tint = MaterialTheme.colorScheme.primary,
                                        size = 32.dp,
                                        tooltip = "Detail"
                                    )

                                    // 2. PRINT (Always Visible if enabled)
                                    if (onReprint != null) {
                                        // Print rule is the same as in wide mode: always shown
                                        // when onReprint exists, passing the historyList position.
                                        CustomIconButton(
                                            icon = Icons.Default.Print,
                                            onClick = remember(idxAsli, onReprint) { { onReprint(idxAsli) } },
                                            contentDescription = "Print",
                                            tint = MaterialTheme.colorScheme.secondary,
                                            size = 32.dp,
                                            tooltip = "Print"
                                        )
                                    }

                                    // 3. EDIT (Only if NOT deleted)
                                    if (onEdit != null && !isDeleted) {
                                        // Edit is hidden for deleted entries or when no callback
                                        // is given, as in wide mode.
                                        CustomIconButton(
                                            icon = Icons.Default.Edit,
                                            onClick = remember(idxAsli, onEdit) { { onEdit(idxAsli) } },
                                            contentDescription = "Edit",
                                            tint = MaterialTheme.colorScheme.tertiary,
                                            size = 32.dp,
                                            tooltip = "Edit"
                                        )
                                    }

                                    // 4. UNDELETE (Only if deleted)
                                    if (isDeleted) {
                                        // Undelete is limited to deleted entries with a callback,
                                        // as in the wide layout.
                                        if (onUndelete != null) {
                                            CustomIconButton(
                                                icon = Icons.Default.Restore,
                                                onClick = remember(idxAsli, onUndelete) { { onUndelete(idxAsli) } },
                                                contentDescription = "Undelete",
                                                tint = MaterialTheme.colorScheme.primary,
                                                size = 32.dp,
                                                tooltip = "Undelete"
                                            )
                                        }
                                    } else {
                                        // 5. HAPUS (Only if NOT deleted)
                                        if (onDelete != null) {
                                            // Delete is offered only for entries that are not
                                            // deleted and only when onDelete is supplied.
                                            CustomIconButton(
                                                icon = Icons.Default.Delete,
                                                onClick = remember(idxAsli, onDelete) { { onDelete(idxAsli) } },
                                                contentDescription = "Hapus",
                                                tint = MaterialTheme.colorScheme.error,
                                                size = 32.dp,
                                                tooltip = "Hapus"
                                            )
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Badges are placed in a FlowRow so they wrap onto new lines with 4dp gaps,
                    // both across and down, instead of overflowing. The row sits below the
                    // clickable header, so tapping it does not open the entry.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The badge content comes from the entry's historyBadgeRow, called with
                        // this FlowRow as its scope.
                        item.historyBadgeRow()
                    }

                    // The panel is built only while this entry's id is the shared open id. Closing
                    // removes it on the next recomposition.
                    if (isExpanded) {
                        // An id missing from expandedDetails is treated the same as an empty list.
                        // An entry opened before its line items arrive therefore takes the loading
                        // branch.
                        val details = expandedDetails[item.id].orEmpty()
                        // Modifier order sets the spacing: the first padding leaves a margin
                        // outside the shaded area (12dp at the sides, 8dp at the bottom), the
                        // background fills what remains with the small-shape corners, and the
                        // second 8dp padding insets the content inside that shading.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                                .background(
                                    isianTegas(MaterialTheme.colorScheme.surfaceVariant),
                                    shape = MaterialTheme.shapes.small
                                )
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // An empty list shows only the loading text plus the summary. The
                            // summary then works out the subtotal from the header totals instead
                            // of from line items.
                            if (details.isEmpty()) {
                                Text(
                                    text = "Memuat detail...",
                                    modifier = Modifier.padding(8.dp),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            } else {
                                // Line items are numbered from 1 using their position in the list.
                                // For example, the third detail is labelled "3. ".
                                details.forEachIndexed { dIndex, detail ->
                                    Column(modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The number is kept separate from the name so the
                                            // name can take the remaining width.
                                            Text(
                                                text = "${(dIndex + 1)}. ",
                                                fontWeight = FontWeight.SemiBold,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            // A null item name shows as empty text. weight(1f)
                                            // lets long names fill the rest of the line.
                                            Text(
                                                text = detail.namaBarang ?: "",
                                                modifier = Modifier.weight(1f),
                                                fontWeight = FontWeight.SemiBold,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                        // Second line of each item: code, unit, optional discount,
                                        // then quantity times price and the line subtotal aligned
                                        // to the right.
                                        Row(
                                            modifier = Modifier
                                                .padding(top = 2.dp)
                                                .fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // A fixed 16dp gap indents this line under the item's
                                            // number.
                                            Spacer(Modifier.width(16.dp)) // Indent angka
                                            // A null product code shows as an empty badge.
                                            BadgeBox(
                                                detail.kodeBarang ?: "",
                                                MaterialTheme.colorScheme.outline
                                            )
                                            // A null unit also shows as an empty badge.
                                            BadgeBox(
                                                detail.satuan ?: "",
                                                MaterialTheme.colorScheme.secondary
                                            )
                                            // A discount badge appears only for a positive line
                                            // discount. A null discount is read as 0 and shows no
                                            // badge.
                                            if ((detail.subDiscount ?: 0.0) > 0.0) {
                                                BadgeBox(
                                                    "Disc: ${formatThousandSeparator(detail.subDiscount)}",
                                                    MaterialTheme.colorScheme.error
                                                )
                                            }
                                            // This weighted spacer takes all leftover width,
                                            // pushing the quantity and subtotal badges to the
                                            // right edge.
                                            Spacer(Modifier.weight(1f))
                                            // Shows quantity and unit price with thousand
                                            // separators, for example "2 x 15.000", depending on
                                            // what formatThousandSeparator outputs.
                                            BadgeBox(
                                                "${formatThousandSeparator(detail.qty)} x ${
                                                    formatThousandSeparator(
                                                        detail.harga
                                                    )
                                                }",
                                                MaterialTheme.colorScheme.outline,
                                                fontSize = 12.sp
                                            )
                                            // The line subtotal is shown as stored in
                                            // detail.subTotal and is not recomputed from qty and
                                            // harga here.
                                            BadgeBox(
                                                formatThousandSeparator(detail.subTotal),
                                                MaterialTheme.colorScheme.primary,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                                // Drawn only when there are line items, separating them from the
                                // summary rows below.
                                HorizontalDivider(
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    thickness = 0.5.dp,
                                    color = MaterialTheme.colorScheme.outlineVariant
                                )
                            }

                            // With line items, the subtotal is the sum of their subTotal values,
                            // with nulls counted as 0. Without them, it is worked back from the
                            // header: total minus charge plus discAkhir. For example, total
                            // 95,000, charge 5,000 and discAkhir 10,000 give 100,000.
                            val subtotalItems = if (details.isNotEmpty()) {
                                details.sumOf { it.subTotal ?: 0.0 }
                            } else {
                                (item.total ?: 0.0) - (item.charge ?: 0.0) + (item.discAkhir ?: 0.0)
                            }

                            // The subtotal row is always shown, whichever way the value above was
                            // obtained.
                            HistorySummaryRow("Subtotal Item", subtotalItems)
                            // The final discount row appears only when discAkhir is positive. A
                            // null value is treated as 0 and hides the row.
                            if ((item.discAkhir ?: 0.0) > 0.0) {
                                HistorySummaryRow("Potongan Akhir", item.discAkhir ?: 0.0)
                            }
                            // The extra charges row appears only when charge is positive.
                            if ((item.charge ?: 0.0) > 0.0) {
                                HistorySummaryRow("Biaya Lain-lain", item.charge ?: 0.0)
                            }

                            // The transaction total is always shown in bold. A null total is
                            // displayed as 0.
                            HistorySummaryRow("Total Transaksi", item.total ?: 0.0, isBold = true)
                            // Tunai hanya yang masuk laci setelah kembalian (bukan nilai bayar pelanggan).
                            Spacer(Modifier.height(4.dp))
                            // Cash shown here comes from NotaPembayaran.tunaiMasukLaci, using the
                            // amount paid, non-cash amount, points used and change. It is not read
                            // directly from bayar.
                            val tunaiNota = NotaPembayaran.tunaiMasukLaci(
                                item.bayar,
                                item.nonTunai,
                                item.pointPay,
                                item.change
                            )
                            // The cash row is shown only when the computed drawer cash is above
                            // zero.
                            if (tunaiNota > 0.0) {
                                HistorySummaryRow("Tunai", tunaiNota)
                            }
                            // The non-cash row is shown only when nonTunai is positive.
                            if ((item.nonTunai ?: 0.0) > 0.0)
                                HistorySummaryRow("Kartu/Non-Tunai", item.nonTunai ?: 0.0)
                            // Points used as payment appear only when pointPay is positive.
                            if ((item.pointPay ?: 0.0) > 0.0)
                                HistorySummaryRow("Bayar Pakai Point", item.pointPay ?: 0.0)
                            // Points earned appear only when pointGet is positive.
                            if ((item.pointGet ?: 0.0) > 0.0)
                                HistorySummaryRow("Point Didapat", item.pointGet ?: 0.0)

                            // Change and outstanding balance are mutually exclusive. A positive
                            // change shows Kembali and hides the receivable rows, even when lunas
                            // is false.
                            if ((item.change ?: 0.0) > 0.0) {
                                HistorySummaryRow("Kembali", item.change ?: 0.0)
                            } else if ((item.sisa ?: 0.0) > 0.0 || item.lunas == false) {
                                // Reached when there is no change and either sisa is positive or
                                // lunas is false. A null sisa is displayed as 0 in the warning
                                // row.
                                HistorySummaryRow("Sisa (Piutang)", item.sisa ?: 0.0, isWarning = true)
                                // The due date is shown only when jTempo is non-null, formatted
                                // the same way as the transaction date.
                                item.jTempo?.let { tempoStr ->
                                    Text(
                                        "Jatuh Tempo: ${formatDateTimeString(tempoStr)}",
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
    }
}
