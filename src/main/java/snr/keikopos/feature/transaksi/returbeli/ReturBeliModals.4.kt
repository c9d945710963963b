package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.ReturBeliModel

// Item rows of one return: name with quantity in the second unit, and the line total.
@Composable
fun DetailReturBeliAnak(
    details: List<ReturBeliModel>,
    sudahDimuat: Boolean
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        details.forEach { d ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A missing conversion counts as 1, so the quantity is shown as stored. Dividing
                // by the conversion gives the amount in the second unit, e.g. qty 24 with konversi
                // 12 shows 2.
                val konv = d.konversi ?: 1.0
                val qty = d.qty ?: 0.0
                Text("${d.namaBarang} (${formatNumber(qty / konv)} ${d.satuan2})", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // A missing line total is shown as zero.
                Text(formatCurrency(d.subHarga ?: 0.0), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            }
        }
        // An empty list shows the loading text until sudahDimuat is true, and only then reports
        // that there are no items.
        if (details.isEmpty()) Text(if (sudahDimuat) "Tidak ada item" else "Memuat detail...", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(8.dp))
    }
}
