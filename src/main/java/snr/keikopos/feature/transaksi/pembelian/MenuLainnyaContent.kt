/*
 * Builds the "More" dropdown items for one purchase cart row. Every item's click first sets the
 * shared menuBuka state to false to close the menu, then passes originalIndex to its callback.
 * Edit and remove always appear. Add-new appears only for unmatched rows. Update price, variants,
 * unit expansion and batch appear only for matched rows, and each also needs its callback to be
 * non-null or bolehBatch to be true.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import snr.keikopos.db.entities.BarangUnitEntity

// Konten DropdownMenu "Lainnya" pada item keranjang pembelian; setiap aksi menutup menu.

@Composable
internal fun ColumnScope.MenuLainnyaContent(
    onPrintBarcode: ((Int) -> Unit)?,
    originalIndex: Int,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    isUnmatched: Boolean,
    onAddNew: ((Int) -> Unit)?,
    onUpdateHarga: ((Int) -> Unit)?,
    onEditLengkap: ((Int) -> Unit)?,
    onAturVarian: (() -> Unit)?,
    onToggleUnitExpand: ((Int) -> Unit)?,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    bolehBatch: Boolean,
    onBatch: (Int) -> Unit,
    menuBuka: MutableState<Boolean>,
    curTipe: String,
) {
    if (onPrintBarcode != null) {
        // Each click lambda is remembered with the callback and originalIndex as keys. A
        // recomposition with the same row and callback reuses the lambda, and a change to either
        // one builds a new lambda.
        DropdownMenuItem(
            text = {},
            onClick = remember(onPrintBarcode, originalIndex) {
                {
                    menuBuka.value = false
                    onPrintBarcode(originalIndex)
                }
            },
        )
    }
    DropdownMenuItem(
        text = {},
        onClick = remember(onEdit, originalIndex) {
            {
                menuBuka.value = false
                onEdit(originalIndex)
            }
        },
    )
    DropdownMenuItem(
        text = {},
        onClick = remember(onRemove, originalIndex) {
            {
                menuBuka.value = false
                onRemove(originalIndex)
            }
        },
    )
    // This is the only item limited to unmatched rows; the items below all require !isUnmatched.
    if (isUnmatched && onAddNew != null) {
        DropdownMenuItem(
            text = {},
            onClick = remember(onAddNew, originalIndex) {
                {
                    menuBuka.value = false
                    onAddNew(originalIndex)
                }
            },
        )
    }
    if (!isUnmatched && onUpdateHarga != null) {
        DropdownMenuItem(
            text = {},
            onClick = remember(onUpdateHarga, originalIndex) {
                {
                    menuBuka.value = false
                    onUpdateHarga(originalIndex)
                }
            },
        )
    }
    // Full edit is always shown, but it is disabled when onEditLengkap is null. The ?.invoke guard
    // keeps the click a no-op in that case.
    DropdownMenuItem(
        text = {},
        onClick = remember(onEditLengkap, originalIndex) {
            {
                menuBuka.value = false
                onEditLengkap?.invoke(originalIndex)
            }
        },
        enabled = onEditLengkap != null,
    )
    // The key is only the callback because onAturVarian takes no index.
    if (!isUnmatched && onAturVarian != null) {
        DropdownMenuItem(
            text = {},
            onClick = remember(onAturVarian) {
                {
                    menuBuka.value = false
                    onAturVarian()
                }
            },
        )
    }
    if (!isUnmatched && onToggleUnitExpand != null) {
        // This is the number of units stored for this row, or 0 when cartUnits has no entry. For
        // example, a list of 3 units gives 3, and both the count and curTipe go to unitExpandText.
        val unitCount = cartUnits[originalIndex]?.size ?: 0
        DropdownMenuItem(
            text = { unitExpandText(curTipe, unitCount) },
            onClick = remember(onToggleUnitExpand, originalIndex) {
                {
                    menuBuka.value = false
                    onToggleUnitExpand(originalIndex)
                }
            },
        )
    }
    // Batch is gated by the bolehBatch flag, not by a nullable callback, so onBatch is always
    // supplied.
    if (!isUnmatched && bolehBatch) {
        DropdownMenuItem(
            text = {},
            onClick = remember(onBatch, originalIndex) {
                {
                    menuBuka.value = false
                    onBatch(originalIndex)
                }
            },
        )
    }
}
