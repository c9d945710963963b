/*
 * Renders a picker sheet that lists a product's units, each with its name, barcode, noDo value,
 * stock and price, and passes the tapped unit to onSelect. The newer parameter names default to
 * the older ones, so when a caller passes both, unitList, namaBarang and hargaBarang win. Tapping
 * a row only calls onSelect, and the sheet is shown or hidden only through the caller's isVisible.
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
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.formatNumber
import snr.keikopos.global.formatThousandSeparator

/**
 * Lembar pilih unit barang (barang_unit) yang tersedia. Nama lain parameter: unitList = units,
 * namaBarang = productName, hargaBarang = productHpp (harga bila unit tak berharga sendiri).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnitListSheet(
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onSelect: (BarangUnitEntity) -> Unit,
    units: List<BarangUnitEntity> = emptyList(),
    productName: String = "",
    productHpp: Double = 0.0,
    unitList: List<BarangUnitEntity> = units,
    namaBarang: String = productName,
    hargaBarang: Double = productHpp,
) {
    // Nothing at all is composed while hidden.
    if (!isVisible) return
    // onDismiss is passed straight through, so the sheet disappears after a dismiss only when the
    // caller clears isVisible.
    CommonResponsiveSheet(onDismissRequest = onDismiss, widthFraction = 0.5f) {
        Column(Modifier.padding(16.dp)) {
            // getUnitLabel ignores its argument, so the empty string still yields "Unit", e.g.
            // "Pilih Unit — Kopi".
            Text("Pilih ${UnitLabelHelper.getUnitLabel("")} — $namaBarang", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // On an empty list the message is shown, and the empty LazyColumn below still composes
            // but takes no height.
            if (unitList.isEmpty()) Text("Tidak ada unit tersedia", Modifier.padding(vertical = 12.dp))
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // Rows are keyed by unit id, so ids must be unique within the list because
                // LazyColumn rejects duplicate keys.
                items(unitList, key = { it.id }) { u ->
                    Row(Modifier.fillMaxWidth().clickable { onSelect(u) }.padding(vertical = 10.dp)) {
                        Column(Modifier.weight(1f)) {
                            // A unit without its own name is listed by its barcode.
                            Text(u.nama ?: u.barcode, fontWeight = FontWeight.SemiBold)
                            // Joins the barcode with the noDo value under a DO prefix when there
                            // is one: barcode 123 and noDo 45 give "123 · DO 45", and with no noDo
                            // just "123".
                            Text(listOfNotNull(u.barcode, u.noDo?.let { "DO $it" }).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        }
                        Column {
                            // Stock and price sit in an unweighted right-hand column, and the
                            // weighted name column takes the remaining width.
                            Text("Qty ${formatNumber(u.stok)}", style = MaterialTheme.typography.bodySmall)
                            // A unit with null harga shows the product-level hargaBarang instead,
                            // which defaults to 0.0 when the caller passes no fallback.
                            Text(formatThousandSeparator(u.harga ?: hargaBarang))
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
