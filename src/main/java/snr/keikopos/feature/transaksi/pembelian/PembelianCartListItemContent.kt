/*
 * Renders one row of the purchase cart inside a lazy list, in one of two layouts chosen by
 * cardRow: a bordered two-line card, or a compact line of badges. The row's colours come from
 * whether its code is in the OCR-unmatched set and whether it is the active row. When the row's
 * original index equals expandedCartIndex and onAddUnit is given, the row also shows a unit panel
 * with coloured unit cards, a total line and a four-field input row for adding a unit. All state
 * belongs to the caller: input texts, the expanded index and the unit map come in as parameters.
 * Every change goes back out through callbacks keyed by the item's original index.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.IndexedValue
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.style.NarrowColors
import snr.keikopos.global.style.NarrowDimens
import snr.keikopos.global.style.glassContainerColor
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.teksRedup

/**
 * Row composable: index selects an entry of items, while the IndexedValue's own index (origIdx) is
 * what every callback, the row number and the barisAktif and expandedCartIndex comparisons use.
 */
@Composable
internal fun LazyItemScope.PembelianCartListItemContent(
    index: Int,
    items: List<IndexedValue<BeliDetailModel>>,
    ocrUnmatchedKodes: Set<String?>,
    barisAktif: Int,
    cardRow: Boolean,
    onRowClick: ((Int) -> Unit)?,
    onBatch: ((Int) -> Unit)?,
    expandedCartIndex: Int,
    onAddUnit: ((Int) -> Unit)?,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    unitFocusBarcodeTrigger: Int,
    onPrintBarcode: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onAddNew: (Int) -> Unit,
    onUpdateHarga: (Int) -> Unit,
    onEditLengkap: (Int) -> Unit,
    onAturVarian: () -> Unit,
    onToggleUnitExpand: (Int) -> Unit,
    onRemoveUnit: (Int, Int) -> Unit,
    unitInputBarcode: String,
    onUnitInputBarcodeChange: (String) -> Unit,
    unitInputNama: String,
    onUnitInputNamaChange: (String) -> Unit,
    unitInputHargaJual: String,
    onUnitInputHargaJualChange: (String) -> Unit,
    unitInputQty: String,
    onUnitInputQtyChange: (String) -> Unit,
) {
    // origIdx can differ from index. For example, items = [(4, A), (7, B)] with index 1 gives
    // origIdx 7, shown as "8." and passed as 7 to every callback.
    val (origIdx, item) = items[index]
    val session = LocalSessionManager.current
    // tipeUsaha is null when the session has no current company, which disables batch and makes
    // the unit label helper receive an empty string.
    val tipeUsaha = session.currentPerusahaan?.tipeUsaha
    // ocrUnmatchedKodes holds nullable strings, so an item with a null kodeBarang counts as
    // unmatched only if the set itself contains null.
    val isUnmatched = item.kodeBarang in ocrUnmatchedKodes
    val unmatchedColor = if (isUnmatched) MaterialTheme.colorScheme.error else Color.Unspecified
    val isActive = barisAktif == origIdx
    // Batch needs both a non-null onBatch and one of the three listed business types. A null
    // tipeUsaha fails every comparison, so batchEnabled is false.
    val batchEnabled = onBatch != null &&
        (tipeUsaha == "APOTEK" || tipeUsaha == "MANUFAKTUR" || tipeUsaha == "RETAIL")

    // Bentuk baris: sudut lebih bulat saat cardRow.
    val rowShape = RoundedCornerShape(if (cardRow) 12.dp else 10.dp)

    // Modifier order matters here. The 3dp card padding comes before background and border, so the
    // gap between cards stays outside the painted surface. The clip comes before clickable, so the
    // ripple stays inside the rounded shape. The active-row border is applied after the card
    // border and draws over it. The inner padding comes last, so content is inset inside both
    // borders.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (cardRow) Modifier.heightIn(min = NarrowDimens.itemRowMinHeight) else Modifier)
            // Bingkai surface per-baris hanya saat cardRow (mode list/kartu).
            .then(if (cardRow) Modifier
                .padding(vertical = 3.dp) // nafas antar-kartu
                .clip(rowShape)
                .background(
                    if (NarrowColors.isDark()) NarrowColors.itemSurface
                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    rowShape
                )
                .border(
                    1.dp,
                    if (NarrowColors.isDark()) NarrowColors.itemBorder
                    else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
                    rowShape
                )
                else Modifier)
            .clip(rowShape)
            .then(
                if (onRowClick != null) Modifier.clickable(
                    onClick = remember(onRowClick, origIdx) {
                        // Remembered with onRowClick and origIdx as keys, so the same click
                        // handler object is reused until either of them changes.
                        PembelianCartRowClick(onRowClick, origIdx)
                    }
                ) else Modifier
            )
            // Border highlight untuk baris aktif.
            .then(
                if (isActive) Modifier.border(1.dp, MaterialTheme.colorScheme.primary, rowShape)
                else Modifier
            )
            .padding(
                horizontal = if (cardRow) NarrowDimens.itemPaddingH else 0.dp,
                vertical = if (cardRow) NarrowDimens.itemPaddingV else 2.dp,
            )
        ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both menuIcon and actionBtn are created on every composition, but only one is ever
        // invoked: menuIcon in card mode next to the name, and actionBtn in compact mode among the
        // left badges. The two builders receive different inputs; only actionBtn gets cardRow and
        // expandedCartIndex, and only the menu gets onEditLengkap and onAturVarian.
        val menuIcon = PembelianCartMenuLainnya(
            onPrintBarcode = onPrintBarcode,
            origIdx = origIdx,
            onEdit = onEdit,
            onRemove = onRemove,
            isUnmatched = isUnmatched,
            onAddNew = onAddNew,
            onUpdateHarga = onUpdateHarga,
            onEditLengkap = onEditLengkap,
            onAturVarian = onAturVarian,
            onToggleUnitExpand = onToggleUnitExpand,
            cartUnits = cartUnits,
            batchEnabled = batchEnabled,
            onBatch = onBatch,
            tipeUsaha = tipeUsaha,
        )
        val actionBtn = PembelianCartActionButton(
            onPrintBarcode = onPrintBarcode,
            origIdx = origIdx,
            onEdit = onEdit,
            onRemove = onRemove,
            isUnmatched = isUnmatched,
            onAddNew = onAddNew,
            onUpdateHarga = onUpdateHarga,
            batchEnabled = batchEnabled,
            cardRow = cardRow,
            onBatch = onBatch,
            onToggleUnitExpand = onToggleUnitExpand,
            cartUnits = cartUnits,
            expandedCartIndex = expandedCartIndex,
            tipeUsaha = tipeUsaha,
        )
        // Qty & harga per satuan2: "qty satuan2 x hpp".
        val unitDisplay = "${formatThousandSeparator((item.qty ?: 0.0) / (item.konversi ?: 1.0))} ${item.satuan2 ?: ""} x ${formatThousandSeparator((item.hpp ?: 0.0) * (item.konversi ?: 1.0))}".trim()
        // Row 1: nomor urut + nama barang.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The number uses origIdx + 1, so numbering follows the original cart positions even
            // when items holds only some of them. It turns the error colour for unmatched items.
            Text(
                "${origIdx + 1}.",
                color = unmatchedColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // In card mode the name is limited to one bold line so the menu icon keeps its place
            // at the right end.
            if (cardRow) {
                // Mode kartu: nama 1 baris + menu lainnya; qty · harga · kode dan
                // subtotal di baris ke-2.
                Text(
                    item.namaBarang ?: "",
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                    color = unmatchedColor,
                )
                // Menu lainnya (aksi baris) untuk mode kartu.
                menuIcon()
            } else {
                // In compact mode the name may wrap over any number of lines, so the ellipsis only
                // applies in practice if the height is constrained elsewhere.
                Text(
                    item.namaBarang ?: "",
                    modifier = Modifier.weight(1f),
                    maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                    color = unmatchedColor,
                )
            }
        }
        // unitDisplay, built above, divides qty by konversi and multiplies hpp by konversi,
        // treating a null konversi as 1 and null qty or hpp as 0. For example, qty 24, konversi
        // 12, satuan2 "BOX" and hpp 1500 give 2 BOX x 18000 before thousand formatting.
        if (cardRow) {
            // Row 2: "qty · satuan x hpp · kode" + subTotal mepet kanan.
            val parts = mutableListOf(unitDisplay)
            val kb = item.kodeBarang ?: ""
            // The code is appended only when it is non-blank, so an item without a code shows no
            // trailing " · " separator.
            if (kb.isNotBlank()) parts.add(kb)
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 2.dp)
                ,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted text is measured after the unweighted discount and subtotal, so it
                // is the part that gets truncated and those figures on the right keep their full
                // width.
                Text(
                    parts.joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (isUnmatched) MaterialTheme.colorScheme.error else teksRedup(MaterialTheme.colorScheme.onSurface),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The discount is shown only when positive; a null discount is treated as 0 and
                // hidden.
                if ((item.subDiscount ?: 0.0) > 0) {
                    Spacer(Modifier.width(NarrowDimens.itemGap))
                    Text("−${formatThousandSeparator(item.subDiscount)}",
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.width(NarrowDimens.itemGap))
                // The figure shown is the subtotal net of discount. For example, subTotal 50000
                // with subDiscount 5000 displays 45000, and null values count as 0.
                Text(
                    formatThousandSeparator((item.subTotal ?: 0.0) - (item.subDiscount ?: 0.0)),
                    maxLines = 1,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        } else {
            // Line 2: Indent + badges kiri (kode, satuan, disc, aksi) + spacer + [qty · subTotal] kanan mepet.
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                ,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This gives the same 16dp indent used for the card-mode second row and for the
                // unit panel below.
                Spacer(Modifier.width(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Codes longer than 12 characters keep their first 12 characters followed by
                    // "...". A 15-character code is therefore displayed as 15 characters, while a
                    // code of exactly 12 characters is left unchanged.
                    val shortKode = (item.kodeBarang ?: "").let { if (it.length > 12) it.take(12) + "..." else it }
                    BadgeBox(
                        shortKode,
                        color = if (isUnmatched) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                        maxLines = 1
                    )
                    // The unit badge is drawn even when satuan2 is null, in which case it holds an
                    // empty text.
                    BadgeBox(item.satuan2 ?: "", color = MaterialTheme.colorScheme.secondary, maxLines = 1)
                    if ((item.subDiscount ?: 0.0) > 0)
                        BadgeBox("Disc: ${formatThousandSeparator(item.subDiscount)}", color = MaterialTheme.colorScheme.error, maxLines = 1)
                    // Tombol aksi inline.
                    actionBtn()
                }
                // Spacer fills the space in the middle, pushing the following texts to the right.
                Spacer(Modifier.weight(1f))
                // Tanpa weight — tumbuh sesuai width badge agar BadgeBox bg pill melebar pas ukuran text.
                BadgeBox("$unitDisplay", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp, maxLines = 1)
                // This is the same net subtotal as in card mode, drawn as a bold badge aligned to
                // the right by the weighted spacer before it.
                BadgeBox(
                    formatThousandSeparator((item.subTotal ?: 0.0) - (item.subDiscount ?: 0.0)),
                    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }

        // ─── Expanded: unit list (hanya pada posisi yang expanded) ───
        if (expandedCartIndex == origIdx && onAddUnit != null) {
            // A row with no entry in cartUnits shows an empty list but still gets the input row.
            // When item.satuan is null, the stock unit falls back to "mtr" for both the total line
            // and the qty label.
            val units = cartUnits[origIdx] ?: emptyList()
            val stokSatuan = item.satuan ?: "mtr"
            // The four requesters are remembered so they survive recomposition while the panel
            // stays expanded. Each one is attached through focusRequester on its input below, and
            // the effects run only after composition, by which time they are attached.
            val barcodeFocus = remember { FocusRequester() }
            val namaFocus = remember { FocusRequester() }
            val hargaFocus = remember { FocusRequester() }
            val qtyFocus = remember { FocusRequester() }

            // Auto-focus ke barcode field saat unit row muncul atau barang baru ditambah.
            LaunchedEffect(origIdx) {
                // Keyed on origIdx, this runs when the panel first enters composition, so
                // expanding a row puts the cursor in the barcode field.
                barcodeFocus.requestFocus()
            }
            LaunchedEffect(unitFocusBarcodeTrigger) {
                // Each new positive value of unitFocusBarcodeTrigger requests barcode focus again.
                // The value 0 is skipped, so only the origIdx effect fires on the first show.
                if (unitFocusBarcodeTrigger > 0) barcodeFocus.requestFocus()
            }

            Column(
                modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // List unit yang sudah ditambahkan — warna status
                units.forEachIndexed { uIdx, unit ->
                    val statusColor = when (unit.status.uppercase()) {
                        "TERSEDIA" -> KeikoTheme.extraColors.success
                        "TERJUAL" -> MaterialTheme.colorScheme.primary
                        "WIP" -> KeikoTheme.extraColors.orangeMaterial
                        "HABIS" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // bordered card
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                        ,
                        shape = RoundedCornerShape(8.dp),
                        color = glassContainerColor,
                        border = BorderStroke(1.dp, garisLembut(statusColor))
                    ) {
                        // Unit status is matched case-insensitively through uppercase, and unknown
                        // statuses fall back to onSurfaceVariant. Each card receives both origIdx
                        // and uIdx together with onRemoveUnit, so a removal can name the cart row
                        // and the unit position within it.
                        PembelianCartUnitRowContent(
                            unit = unit,
                            onRemoveUnit = onRemoveUnit,
                            origIdx = origIdx,
                            uIdx = uIdx,
                            statusColor = statusColor,
                            stokSatuan = stokSatuan
                        )
                    }
                    // The spacer goes only between cards, not after the last one. Because the
                    // Column also uses spacedBy(4.dp), the gap between two cards is 4 + 4 + 4 =
                    // 12dp.
                    if (uIdx < units.lastIndex) Spacer(Modifier.height(4.dp))
                }
                // Total Unit row (when units exist)
                if (units.isNotEmpty()) {
                    // The total block appears only when at least one unit exists; an empty list
                    // shows just the input row.
                    HorizontalDivider(modifier = Modifier.graphicsLayer(PembelianCartDividerLayer))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Counts units and labels them using the business type, with an empty
                        // string passed when no company type is set.
                        Text("Total ${units.size} ${UnitLabelHelper.getUnitLabel(tipeUsaha ?: "")}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        // Sums stok across all units. For example, units with stok 2.5 and 3.0
                        // show 5.5 followed by stokSatuan.
                        Text("${formatThousandSeparator(units.sumOf { it.stok })} $stokSatuan", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Input row untuk tambah unit baru
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The unit label is looked up once per composition of this row and reused for
                    // the button tooltip and the barcode field label.
                    val uLabel = UnitLabelHelper.getUnitLabel(tipeUsaha ?: "")
                    val tambahLabel = "Tambah $uLabel"
                    val barcodeLabel = "Barcode $uLabel"
                    CustomInput(
                        value = unitInputBarcode,
                        onValueChange = remember(onUnitInputBarcodeChange) {
                            // Remembered with only the callback as key, so the change handler is
                            // rebuilt only when the caller passes a different function.
                            PembelianCartBarcodeChange(onUnitInputBarcodeChange)
                        },
                        label = barcodeLabel,
                        modifier = Modifier.weight(0.8f).focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(remember(unitInputBarcode) {
                                // Keyed on the current barcode text, so the key handler is rebuilt
                                // with each edit and always captures the latest text together with
                                // namaFocus, the requester of the next field.
                                PembelianCartBarcodeKey(unitInputBarcode, namaFocus)
                            }),
                        placeholder = "Scan barcode unit barang",
                    )
                    CustomInput(
                        value = unitInputNama,
                        onValueChange = remember(onUnitInputNamaChange) {
                            PembelianCartNamaChange(onUnitInputNamaChange)
                        },
                        label = "Nama",
                        modifier = Modifier.weight(0.8f).focusRequester(namaFocus)
                            .onPreviewKeyEvent(remember {
                                // This has no key because hargaFocus is itself remembered, so the
                                // handler is built once per time the panel is shown.
                                PembelianCartNamaKey(hargaFocus)
                            }),
                        placeholder = "Nama unit barang",
                    )
                    CustomInput(
                        value = unitInputHargaJual,
                        onValueChange = remember(onUnitInputHargaJualChange) {
                            PembelianCartHargaChange(onUnitInputHargaJualChange)
                        },
                        label = "Hrg Jual",
                        modifier = Modifier.weight(0.6f).focusRequester(hargaFocus)
                            .onPreviewKeyEvent(remember {
                                // This follows the same pattern as the name field, capturing the
                                // remembered qtyFocus requester for the next field in the chain.
                                PembelianCartHargaKey(qtyFocus)
                            }),
                        placeholder = "Harga jual per unit",
                    )
                    CustomInput(
                        value = unitInputQty,
                        onValueChange = remember(onUnitInputQtyChange) {
                            PembelianCartQtyChange(onUnitInputQtyChange)
                        },
                        label = "Qty ($stokSatuan)",
                        modifier = Modifier.weight(0.5f).focusRequester(qtyFocus)
                            .onPreviewKeyEvent(remember(unitInputQty, onAddUnit, origIdx) {
                                // Rebuilt whenever the qty text, onAddUnit or origIdx changes, so
                                // the handler holds the current quantity and the row it should add
                                // to. onAddUnit is known to be non-null here because of the panel
                                // condition.
                                PembelianCartQtyKey(unitInputQty, onAddUnit, origIdx)
                            }),
                        placeholder = "Jumlah unit barang",
                    )
                    CustomIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = remember(onAddUnit, origIdx) {
                            // The button gives a pointer path to the same onAddUnit callback for
                            // this row, keyed so it is replaced when the callback or index
                            // changes.
                            PembelianCartAddUnitClick(onAddUnit, origIdx)
                        },
                        contentDescription = tambahLabel,
                        tint = MaterialTheme.colorScheme.primary,
                        size = 32.dp,
                        tooltip = tambahLabel
                    )
                }
            }
        }
    }
    // This divider sits outside the Column, so it is drawn after every row in both modes, outside
    // the row's clip, background and borders.
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp).graphicsLayer(PembelianCartInnerDividerLayer))
}
