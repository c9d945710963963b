/*
 * Renders a picker sheet for a product's variants, showing each variant's first two attribute
 * values, its barcode and its stock, and passes the tapped variant to onSelect. The newer
 * varianList and namaBarang parameters default to varians and productName, so they take precedence
 * when both are given. Visibility belongs to the caller through isVisible, and onDismiss is only
 * forwarded.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.formatNumber

/** Lembar pilih varian barang. Nama lain parameter: varianList = varians, namaBarang = productName. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VarianListSheet(
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onSelect: (BarangVarianEntity) -> Unit,
    varians: List<BarangVarianEntity> = emptyList(),
    productName: String = "",
    varianList: List<BarangVarianEntity> = varians,
    namaBarang: String = productName,
) {
    // While hidden, no sheet is composed at all.
    if (!isVisible) return
    CommonResponsiveSheet(onDismissRequest = onDismiss, widthFraction = 0.5f) {
        Column(Modifier.padding(16.dp)) {
            // There is no empty-list message, so an empty varianList shows just this title.
            Text("Pilih Varian — $namaBarang", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // Keys are variant ids, which must be unique in the list because LazyColumn
                // rejects duplicate keys.
                items(varianList, key = { it.id }) { v ->
                    Row(Modifier.fillMaxWidth().clickable { onSelect(v) }.padding(vertical = 10.dp)) {
                        Column(Modifier.weight(1f)) {
                            // Null attributes are dropped before joining: nilai1 "Merah" and
                            // nilai2 "XL" give "Merah / XL", a null nilai2 gives "Merah", and two
                            // nulls give an empty line.
                            Text(listOfNotNull(v.nilai1, v.nilai2).joinToString(" / "), fontWeight = FontWeight.SemiBold)
                            // The barcode line is left out when the variant has none.
                            v.barcode?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        // Stock sits outside the weighted column, so it keeps its own width and
                        // long names share the rest.
                        Text("Stok ${formatNumber(v.stok)}", style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
