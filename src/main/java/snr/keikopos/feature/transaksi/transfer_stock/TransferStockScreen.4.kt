package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

@Composable
private fun ActiveItemInfo(state: TransferStockState) {
    Column(Modifier.padding(10.dp)) {
        // A null name shows as an empty line instead of the text "null".
        Text(
            state.activeBarang.nama ?: "",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Kode: ${state.activeBarang.kode}", style = MaterialTheme.typography.labelSmall)
            // A null stock shows as 0, so the label cannot tell a missing stock value from a real
            // zero.
            Text(
                "Stok: ${formatThousandSeparator(state.activeBarang.stok ?: 0.0)}",
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Price falls back to 0 the same way as stock.
        Text(
            "Harga: ${formatThousandSeparator(state.activeBarang.harga ?: 0.0)}",
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Passes the raw field text through unchanged; any parsing or checking of the quantity happens in
 * the view model.
 */
private fun onQtyChanged(viewModel: TransferStockViewModel, it: String) {
    viewModel.onQtyChange(it)
}

@Composable
private fun AddItemButton(viewModel: TransferStockViewModel) {
    CustomIconButton(
        imageVector = Icons.Default.AddCircle,
        onClick = { viewModel.addItemToCart() },
        contentDesc = "Tambah barang",
        description = "Tambah",
        tint = MaterialTheme.colorScheme.primary
    )
}

private fun onKeteranganChanged(viewModel: TransferStockViewModel, it: String) {
    viewModel.onKeteranganChange(it)
}
