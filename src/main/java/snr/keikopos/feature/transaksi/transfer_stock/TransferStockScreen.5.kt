package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.v_BarangModel

private fun onConfirmDelete(viewModel: TransferStockViewModel, index: Int) {
    viewModel.confirmDelete(index)
}

private fun onOpenBatchDialog(viewModel: TransferStockViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}

@Composable
private fun TransferStockSnackbar(state: TransferStockState, data: SnackbarData) {
    CustomToastSnackbar(data, state.toastLevel)
}

private fun onScannerResult(
    viewModel: TransferStockViewModel,
    showScannerDelegate: MutableState<Boolean>,
    barcode: String
) {
    viewModel.onScannerResult(barcode)
    // The barcode reaches the view model first; the scanner is hidden afterwards.
    showScannerDelegate.value = false
}

private fun onVarianSelected(viewModel: TransferStockViewModel, varian: BarangVarianEntity) {
    viewModel.selectVarian(varian)
}

private fun onUnitSelected(viewModel: TransferStockViewModel, unit: BarangUnitEntity) {
    viewModel.selectUnit(unit)
}

private fun onBarangSelected(
    viewModel: TransferStockViewModel,
    showCariBarangDelegate: MutableState<Boolean>,
    barang: v_BarangModel
) {
    viewModel.onBarangSelectedFromModal(barang)
    // A single pick closes the sheet; to add several items, onItemsAdded is used instead.
    showCariBarangDelegate.value = false
}

private fun onBarangsAdded(
    viewModel: TransferStockViewModel,
    showCariBarangDelegate: MutableState<Boolean>,
    items: Map<*, *>
) {
    viewModel.addMultipleBarangs(items)
    showCariBarangDelegate.value = false
}

// Sheet content for picking barang from the origin location
@Composable
private fun ColumnScope.CariBarangSheet(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    showCariBarang: MutableState<Boolean>

) {
    val lokasiAsal = state.lokasiAsal

    // Not keyed, so the first showCariBarang instance stays captured for the life of this sheet.
    val onDismiss = remember { { showCariBarang.value = false } }
    // Keyed on viewModel only, so CariBarang gets the same callback across recompositions unless
    // the view model changes.
    val onBarangPicked = remember(viewModel) {
        { barang: v_BarangModel -> onBarangSelected(viewModel, showCariBarang, barang) }
    }
    val onItemsAdded = remember(viewModel) {
        { items: Map<*, *> -> onBarangsAdded(viewModel, showCariBarang, items) }
    }

    // canAddMultiple is true, so both callbacks can fire and both close the sheet.
    CariBarang(
        id_lokasi = lokasiAsal,
        onDismiss = onDismiss,
        onBarangPicked = onBarangPicked,
        canAddMultiple = true,
        onItemsAdded = onItemsAdded
    )
}

@Composable
private fun DeleteItemButton(onDelete: (Int) -> Unit, index: Int) {
    val icon = Icons.Default.Delete
    // Keyed on index as well as onDelete, so a row that moves to another position gets a handler
    // for its new index.
    val onClick = remember(onDelete, index) { { onDelete(index) } }
    CustomIconButton(
        icon = icon,
        onClick = onClick,
        size = 20.dp,
        color = MaterialTheme.colorScheme.error,
        desc = "Hapus",
        tooltip = "Hapus item (Del)"
    )
}

@Composable
private fun BatchButton(onBatch: ((Int) -> Unit)?, index: Int) {
    val icon = Icons.Default.Inventory
    // A null onBatch leaves the button shown and clickable, but a click does nothing.
    val onClick = remember(onBatch, index) { { if (onBatch != null) onBatch(index) } }
    CustomIconButton(
        icon = icon,
        onClick = onClick,
        modifier = Modifier.size(20.dp),
        size = 20.dp,
        color = MaterialTheme.colorScheme.secondary,
        padding = 3.dp,
        desc = "Batch",
        tooltip = "Kelola batch unit"
    )
}
