/*
 * Shows an overflow icon button for one purchase-cart item and, when tapped, a dropdown menu whose
 * entries come from PembelianMenuLainnyaContent. The only local state is a remembered open flag.
 * The button sets it true, dismissal sets it false, and the flag object itself is handed to the
 * content along with every callback and value received here.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.style.NarrowDimens

/**
 * Every parameter is forwarded to PembelianMenuLainnyaContent unchanged. This function applies
 * none of them itself, originalIndex included.
 */
@Composable
fun PembelianMenuLainnyaLambda(
    onPrintBarcode: (Int) -> Unit,
    originalIndex: Int,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    isUnmatched: Boolean,
    onAddNew: (Int) -> Unit,
    onUpdateHarga: (Int) -> Unit,
    onEditLengkap: (Int) -> Unit,
    onAturVarian: () -> Unit,
    onToggleUnitExpand: (Int) -> Unit,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    bolehBatch: Boolean,
    onBatch: (Int) -> Unit,
    curTipe: String
) {
    // Remembered, so the open state survives recomposition. Each new composition starts closed.
    val menuBuka = remember { mutableStateOf(false) }

    Box(modifier = Modifier) {

            CustomIconButton(
                icon = Icons.Default.MoreVert,
                onClick = { menuBuka.value = true },
                contentDescription = "Aksi lain",
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                touchTargetSize = NarrowDimens.touchTarget,
                tooltip = "Aksi lain untuk item ini"
            )

        DropdownMenu(
            expanded = menuBuka.value,
            onDismissRequest = { menuBuka.value = false }
        ) {
            // Passing the same MutableState lets the content read or change the open flag
            // directly.
            PembelianMenuLainnyaContent(
                onPrintBarcode = onPrintBarcode,
                originalIndex = originalIndex,
                onEdit = onEdit,
                onRemove = onRemove,
                isUnmatched = isUnmatched,
                onAddNew = onAddNew,
                onUpdateHarga = onUpdateHarga,
                onEditLengkap = onEditLengkap,
                onAturVarian = onAturVarian,
                onToggleUnitExpand = onToggleUnitExpand,
                cartUnits = cartUnits,
                bolehBatch = bolehBatch,
                onBatch = onBatch,
                menuBuka = menuBuka,
                curTipe = curTipe
            )

        }
    }

}
