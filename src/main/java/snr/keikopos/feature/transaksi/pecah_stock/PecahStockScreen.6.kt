package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.garisTegas

// Rows for the result items of a stock split: code, name, editable quantity,
// cost, line total and a delete button, followed by a divider. Shows an empty
// placeholder when there are no result items.
private fun LazyListScope.pecahHasilItems(
    state: PecahStockState,

    onNextItem: () -> Unit,
    onQtyChange: (String, String) -> Unit,
    onDelete: (Int) -> Unit
) {
    // Rows are addressed by position here. The delete button passes this index, while quantity
    // edits pass the row's kode.
    items(state.hasilList.size) { index ->
        val row = state.hasilList[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(row.kode, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(
                row.nama,
                modifier = Modifier.weight(1.4f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )

            // The raw typed text goes to onQtyChange unparsed, and the field shows the quantity
            // through formatQtyEdit. Selecting all on focus lets a new number replace the old one,
            // and Next hands focus to the following result item.
            CustomInput(
                value = formatQtyEdit(row.qty),
                onValueChange = { raw -> onQtyChange(row.kode, raw) },
                modifier = Modifier.weight(0.9f),
                placeholder = "",

                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = {
                        onNextItem()
                    }
                ),
                textAlign = TextAlign.End,
                readOnly = false,
                hint = "Qty barang hasil \u2014 bisa diedit; Enter untuk barang hasil berikutnya",
                selectAllOnFocus = true,
                size = 13
            )

            Text(
                formatThousandSeparator(row.hpp),
                modifier = Modifier.weight(0.9f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )
            // The line total is cost times quantity, so hpp 1500 with qty 4 shows 6,000.
            Text(
                formatThousandSeparator(row.hpp * row.qty),
                modifier = Modifier.weight(0.9f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )

            // This passes the list position, not the kode, so the index must match state.hasilList
            // at the moment of the click.
            CustomIconButton(
                Icons.Default.Delete,
                onClick = { onDelete(index) },
                contentDescription = "Hapus",
                contentColor = MaterialTheme.colorScheme.error,
                size = 28.dp,
                hint = "Hapus barang hasil"
            )
        }
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
    }
    // When the list is empty, items adds no rows, so this placeholder is the only entry shown.
    if (state.hasilList.isEmpty()) {
        item { PecahHasilEmpty() }
    }
}
