package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator

/*
 * Stock-split result panel: a header, a column-title row, a scrollable list of
 * result items and the source/result totals.
 */

@Composable private fun PecahHasilPanelContent(
    state: PecahStockState,
    onNextItem: () -> Unit,
    onQtyChange: (Int, String) -> Unit,
    onDelete: (Int) -> Unit,
    totalSumber: Double,
    totalHasil: Double
) { // content panel
    Column(modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
        // The count comes from hasilList on each recomposition and shows (0) when the list is
        // empty.
        Text(
            text = "Barang Hasil (${state.hasilList.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text("Kode", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Nama", modifier = Modifier.weight(1.4f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Qty", modifier = Modifier.weight(0.9f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
            Text("HPP", modifier = Modifier.weight(0.9f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
            Text("Nilai", modifier = Modifier.weight(0.9f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
            // The column weights (1, 1.4, 0.9, 0.9, 0.9) and this 28dp end slot set the column
            // widths. Item rows need the same values to line up under these titles.
            Spacer(modifier = Modifier.size(28.dp))
        }
        HorizontalDivider() // garis pembatas
        // weight(1f) gives the list only the height left after the header and the totals, so both
        // totals rows stay on screen however long the list grows. Without it the list would take
        // the full height and push them out of view.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) { // area list
            // Passes this LazyListScope so the helper can add the rows; the callbacks go through
            // unchanged.
            PecahHasilPanelItems(state, onNextItem, onQtyChange, onDelete, this)
        } // area list
        HorizontalDivider() // garis pembatas
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { // area nilai
            Text("Nilai Sumber", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // Totals come from the caller and are only formatted here, not computed.
            Text(formatThousandSeparator(totalSumber), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        } // tutup area nilai
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Nilai Hasil (dialokasikan)", style = MaterialTheme.typography.bodyMedium)
            Text(formatThousandSeparator(totalHasil), style = MaterialTheme.typography.bodyMedium)
        }
    }
} // panel tutup
