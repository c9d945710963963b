package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel

// Composables for the source row and the result fields of the split-stock form.
@Composable
private fun SumberRow(
    viewModel: PecahStockViewModel,
    sumber: v_BarangModel
) {
    // SpaceBetween pushes the delete button to the far end of the row.
    Row(
        Modifier.padding(10.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = sumber.nama ?: sumber.kode,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "Kode: ${sumber.kode} · Stok: ${(sumber.stok ?: 0.0).formatThousandSeparator()}",
                style = MaterialTheme.typography.labelSmall
            )
        }
        CustomIconButton(
            imageVector = Icons.Default.Delete,
            onClick = remember(viewModel) { { viewModel.clearSumber() } },
            description = "Hapus sumber",
            title = "Batalkan barang sumber",
            tintColor = MaterialTheme.colorScheme.error
        )
    }
}

/**
 * Edit fields for one result line: code with a search button, quantity with an add button, and a
 * per-line note. The modifier given by the caller goes on the outer column.
 */
@Composable
private fun HasilRow(
    item: PecahStockHasilState,
    modifier: Modifier,
    viewModel: PecahStockViewModel,
    onFokusKolomChange: (String?) -> Unit,
    onCariHasil: () -> Unit
) {
    Column(modifier) {
        Row(
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = item.kodeHasil,
                onValueChange = remember(viewModel) { { viewModel.onKodeHasilChange(it) } },
                label = { Text(text = "Kode barang hasil") },
                trailingIcon = {
                    CustomIconButton(
                        imageVector = Icons.Default.Search,
                        onClick = onCariHasil,
                        description = "Cari barang hasil",
                        title = "Cari barang hasil dari daftar produk",
                        tintColor = MaterialTheme.colorScheme.primary
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onFocusChanged { f ->
                    if (f.isFocused) onFokusKolomChange("hasil")
                }
            )
        }
        Row(
            Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = item.qtyHasil,
                onValueChange = remember(viewModel) { { viewModel.onQtyHasilChange(it) } },
                label = { Text(text = "Qty") },
                trailingIcon = {
                    CustomIconButton(
                        imageVector = Icons.Default.AddCircle,
                        onClick = remember(viewModel) { { viewModel.addHasil() } },
                        description = "Tambah hasil",
                        title = "Tambah barang hasil",
                        tintColor = MaterialTheme.colorScheme.primary
                    )
                },
                singleLine = true,
                modifier = Modifier.onFocusChanged { f ->
                    if (f.isFocused) onFokusKolomChange("hasil")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        Row(
            Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = item.keterangan,
                onValueChange = remember(viewModel) { { viewModel.onKeteranganChange(it) } },
                label = { Text(text = "Keterangan baris") },
                singleLine = true,
                modifier = Modifier.onFocusChanged {
                    // Only gaining focus is reported; losing focus sends nothing, so the last
                    // focused column stays current.
                    if (it.isFocused) onFokusKolomChange("keterangan")
                })
        }
    }
}
