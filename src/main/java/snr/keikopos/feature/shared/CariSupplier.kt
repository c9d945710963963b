/*
 * Shows a half-width sheet listing all suppliers, loaded once from the repository on a background
 * thread and filtered locally as the user types. Picking a row only calls onSelect; closing the
 * sheet is left to the caller, through onDismiss or by removing the sheet.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomInput
import snr.keikopos.models.SupplierModel

/** Lembar cari supplier: daftar supplier disaring kode/nama; memilih memanggil [onSelect]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CariSupplier(onDismiss: () -> Unit, onSelect: (SupplierModel) -> Unit) {
    val repo = LocalRepositorySwitcher.current.supplierRepository
    var semua by remember { mutableStateOf(emptyList<SupplierModel>()) }
    var cari by remember { mutableStateOf("") }
    // Keyed on Unit, so the list loads once per entry into composition and is not refreshed while
    // the sheet stays open. The list is empty until the load returns.
    LaunchedEffect(Unit) { semua = withContext(Dispatchers.IO) { repo.getSupplierList() } }
    // Case-insensitive match on kode or nama; a blank search shows all suppliers.
    val tampil = semua.filter { cari.isBlank() || it.kode.contains(cari, true) || it.nama.contains(cari, true) }
    CommonResponsiveSheet(onDismissRequest = onDismiss, widthFraction = 0.5f) {
        Column(Modifier.padding(16.dp)) {
            Text("Cari Supplier", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            CustomInput(cari, { cari = it }, "Kode / nama", Modifier.fillMaxWidth())
            // The list is capped at 480 dp high and scrolls beyond that.
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // kode is the row key and must be unique across suppliers.
                items(tampil, key = { it.kode }) { s ->
                    Column(Modifier.fillMaxWidth().clickable { onSelect(s) }.padding(vertical = 10.dp)) {
                        Text(s.nama, fontWeight = FontWeight.SemiBold)
                        Text(s.kode, style = MaterialTheme.typography.bodySmall)
                    }
                    // A divider follows every row, including the last.
                    HorizontalDivider()
                }
            }
        }
    }
}
