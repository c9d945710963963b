package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.models.LokasiModel

// Search and sort bar, header row and the lazy list of lokasi.
@Composable
private fun LokasiListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // urutKey holds the first value of each pair ("kode" or "nama"). The second value is only
        // the label shown.
        BarisCariUrut(
            isWideScreen = isWideScreen.value,
            kolomUrut = listOf("kode" to "Kode", "nama" to "Nama"),
            urutKey = urutKey.value, onUrutKeyChange = { urutKey.value = it },
            urutNaik = urutNaik.value, onUrutNaikChange = { urutNaik.value = it },
        ) { mod ->
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = mod, label = { Text("Cari") }, singleLine = true,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These header widths (weight 1f, weight 2f, fixed 48.dp) must match the cells in each
            // row below, or the columns will not line up.
            Text("Kode", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text("Nama", modifier = Modifier.weight(2f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text("Aksi", modifier = Modifier.width(48.dp), fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        HorizontalDivider()

        // List lokasi
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The list shows filteredLokasi.value, so rows come from the already filtered list,
            // not from the search text here.
            itemsIndexed(filteredLokasi.value) { idx, item ->

                val isFormMode = !isWideScreen.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tap baris: kirim data ke form
                            terapkanLokasiKeForm(item)
                            // The dialog flag is cleared only on narrow screens. On wide screens
                            // it is left as it is, so the list stays shown after a row is picked.
                            if (isFormMode) {
                                showListDialog.value = false
                            }
                        }
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank kode shows "—" so the cell is not empty. nama is shown as it is.
                    Text(item.kode.ifBlank { "—" }, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    Text(item.nama, modifier = Modifier.weight(2f), fontSize = 12.sp)
                    Box(modifier = Modifier.width(48.dp), contentAlignment = Alignment.Center) {
                        // The Edit button does the same as tapping the row: fill the form and, on
                        // narrow screens, close the dialog.
                        Row {
                            // Edit
                            IconButton(
                                onClick = {
                                    terapkanLokasiKeForm(item)
                                    if (isFormMode) showListDialog.value = false
                                },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(Icons.Default.Edit, contentDescription = "Edit", modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
                // A divider goes only between rows, never after the last one. An empty list draws
                // no rows, so the size - 1 check never runs on it.
                if (idx < filteredLokasi.value.size - 1) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            }
        }
    }
}
