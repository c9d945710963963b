/*
 * Renders the row of icon buttons for one item in the purchase cart. Every click sends the item's
 * originalIndex back to the caller through the matching callback. Edit and remove always appear.
 * Print, add-new, update-price and unit buttons appear only when their callback is non-null, and
 * the last four also depend on isUnmatched. The unit button's icon, tint and tooltip come from
 * cartUnits and expandedCartIndex, which the caller supplies.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.feature.transaksi.penjualan.ui.isWideScreen
import snr.keikopos.global.CustomIconButton

/**
 * The function holds no state of its own, so a nullable callback works as a switch: passing null
 * hides that button. onBatch is non-null, so the batch button depends only on isUnmatched,
 * bolehBatch and cardRow. cartUnits and expandedCartIndex are read using the same originalIndex
 * that the callbacks receive.
 */
@Composable
internal fun ActionButton(
    onPrintBarcode: ((Int) -> Unit)?,
    originalIndex: Int,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    isUnmatched: Boolean,
    onAddNew: ((Int) -> Unit)?,
    onUpdateHarga: ((Int) -> Unit)?,
    bolehBatch: Boolean,
    cardRow: Boolean,
    onBatch: (Int) -> Unit,
    onToggleUnitExpand: ((Int) -> Unit)?,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    expandedCartIndex: Int,
    curTipe: String?
) {
                // Action buttons
                Row(
                    modifier = Modifier.padding(start = if (isWideScreen()) 6.dp else 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cetak Barcode
                    if (onPrintBarcode != null) {
                        // The print button depends only on whether onPrintBarcode is supplied, not
                        // on whether the item is matched.
                        CustomIconButton(
                            icon = Icons.Default.Print,
                            onClick = { onPrintBarcode(originalIndex) },
                            contentDescription = "Cetak barcode label",
                            tint = MaterialTheme.colorScheme.primary,
                            tooltip = "Cetak label barcode sesuai qty pembelian (cepat)"
                        )
                    }
                    // Edit
                    CustomIconButton(
                        icon = Icons.Default.Edit,
                        onClick = { onEdit(originalIndex) },
                        contentDescription = "Edit item",
                        tint = MaterialTheme.colorScheme.primary,
                        tooltip = "Ubah Detail : Ubah Kuantiti, Ubah Harga Beli, Ubah Satuan, dll"
                    )
                    // Remove
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { onRemove(originalIndex) },
                        contentDescription = "Hapus item",
                        tint = MaterialTheme.colorScheme.error,
                        tooltip = "Hapus item dari Cart"
                    )
                    // Add new barang — only for UNMATCHED items
                    if (isUnmatched && onAddNew != null) {
                        // Add-new and update-price are split by isUnmatched, so at most one of
                        // them shows. An unmatched item given both callbacks shows only the
                        // AddCircle button.
                        CustomIconButton(
                            icon = Icons.Default.AddCircle,
                            onClick = { onAddNew(originalIndex) },
                            contentDescription = "Tambah barang baru",
                            tint = MaterialTheme.colorScheme.error,
                            tooltip = "Kode Barang Hasil Import Tidak ditemukan. Klik untuk menambah barang baru"
                        )
                    }
                    // Update Harga — only for MATCHED items
                    if (!isUnmatched && onUpdateHarga != null) {
                        // Unmatched items never get this button, even when onUpdateHarga is
                        // provided.
                        CustomIconButton(
                            icon = Icons.Default.PriceChange,
                            onClick = { onUpdateHarga(originalIndex) },
                            contentDescription = "Update harga (Ctrl+H)",
                            tint = MaterialTheme.colorScheme.tertiary,
                            tooltip = "Ubah Harga Jual"
                        )
                    }
                    // Batch — only for matched items when batching is allowed, outside the card row
                    if (!isUnmatched && bolehBatch && !cardRow) {
                        // A true cardRow hides the batch button even for a matched item with
                        // bolehBatch set, so the card layout never offers batch from this row.
                        CustomIconButton(
                            icon = Icons.Default.Inventory,
                            onClick = { onBatch(originalIndex) },
                            contentDescription = "Batch (Ctrl+B)",
                            tint = MaterialTheme.colorScheme.secondary,
                            tooltip = "Atur batch / expired pada produk yang dibeli "
                        )
                    }
                    // Atur Unit — only for matched items
                    if (!isUnmatched && onToggleUnitExpand != null) {
                        // A missing key in cartUnits counts as 0, which selects the
                        // onSurfaceVariant tint instead of tertiary. For example, a list of two
                        // units gives count 2, the tertiary tint and a tooltip of "Atur Unit (2
                        // …)" followed by the label.
                        val unitCount = cartUnits[originalIndex]?.size ?: 0
                        // Clicking only reports the index. The icon switches to ExpandLess once
                        // the caller passes an expandedCartIndex equal to this row's
                        // originalIndex. A null curTipe reaches UnitLabelHelper as an empty
                        // string.
                        CustomIconButton(
                            icon = if (expandedCartIndex == originalIndex) Icons.Default.ExpandLess else Icons.Default.Straighten,
                            onClick = { onToggleUnitExpand(originalIndex) },
                            contentDescription = "Atur Unit",
                            tint = if (unitCount > 0) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                            tooltip = "Atur Unit ($unitCount ${UnitLabelHelper.getUnitLabel(curTipe ?: "")})"
                        )
                    }
                }
}
