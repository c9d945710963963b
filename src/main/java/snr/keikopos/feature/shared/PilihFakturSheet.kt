/*
 * Lays out an invoice picker: PilihFakturSheet wraps PilihFakturList in a half-width sheet, and
 * the list can also be embedded on its own. Each row shows the number, short date, total and
 * remaining balance, and a tap reports the row through onSelect. Neither function holds state or
 * closes itself.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.formatThousandSeparator

/** Lembar pilih faktur belum lunas; [isRefresh] menampilkan tanda memuat, [emptyHint] saat kosong. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PilihFakturSheet(
    title: String,
    items: List<FakturPilihan>,
    onSelect: (FakturPilihan) -> Unit,
    onDismiss: () -> Unit,
    isRefresh: Boolean = false,
    emptyHint: String? = null,
) {
    // onDismiss reaches only the sheet; PilihFakturList never sees it.
    CommonResponsiveSheet(onDismissRequest = onDismiss, widthFraction = 0.5f) {
        PilihFakturList(title, items, onSelect, isRefresh, emptyHint)
    }
}

/** Isi lembar pilih faktur: judul, tanda memuat, petunjuk kosong dan daftar faktur. */
@Composable
fun PilihFakturList(title: String, items: List<FakturPilihan>, onSelect: (FakturPilihan) -> Unit, isRefresh: Boolean = false, emptyHint: String? = null) {
    Column(Modifier.padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The progress bar sits above the rows, which stay visible and tappable while loading.
        if (isRefresh) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
        // Shown whenever emptyHint is non-null; the number of items is not checked, so rows may
        // appear beneath the hint.
        emptyHint?.let { Text(it, Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium) }
        LazyColumn(Modifier.heightIn(max = 480.dp)) {
            // id is the row key, and toFakturPilihan falls back to noTrx when id is blank, so the
            // resulting id must be unique within items.
            items(items, key = { it.id }) { f ->
                Row(Modifier.fillMaxWidth().clickable { onSelect(f) }.padding(vertical = 10.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(f.noTrx, fontWeight = FontWeight.SemiBold)
                        // Shows only the date part, or "-" when the date is missing.
                        Text(tanggalFakturRingkas(f.tanggal), style = MaterialTheme.typography.bodySmall)
                    }
                    Column {
                        Text("Total ${formatThousandSeparator(f.total)}", style = MaterialTheme.typography.bodySmall)
                        // sisa is shown in bold as the amount still owed.
                        Text("Sisa ${formatThousandSeparator(f.sisa)}", fontWeight = FontWeight.Bold)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
