package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.models.EDCModel

// EDC list: search bar with sort controls, a header row and the list itself.
@Composable
private fun EDCListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredEDC: MutableState<List<EDCModel>>,
    terapkanEdcKeForm: (EDCModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading the State here makes this row recompose when the wide-screen flag changes.
            val wide = isWideScreen.value
            // Each pair gives a sort key first and the label for that key second.
            val items = listOf("bank" to "Nama Bank", "noAccount" to "No Account")
            BarisCariUrut(
                isWideScreen = wide,
                itemsUrut = items,
                urutKey = urutKey.value,
                onUrutKeyChange = { urutKey.value = it },
                urutNaik = urutNaik.value,
                onUrutNaikChange = { urutNaik.value = it },
                trailingContent = { m ->
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = { searchText.value = it },
                        label = { Text("Cari") },
                        singleLine = true,
                        modifier = m,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Header tabel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weights 1.2f and 1.5f and the 48.dp action width must match the data rows below,
            // or the header columns drift out of line.
            Text("Kode", modifier = Modifier.weight(1.2f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text("Nama Bank", modifier = Modifier.weight(1.5f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(
                "Aksi",
                modifier = Modifier.width(48.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
        // The LazyColumn that follows is measured after the fixed rows above, so fillMaxSize gives
        // it only the remaining height.
        HorizontalDivider()

        // Isi tabel
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows come straight from filteredEDC. This composable only writes searchText, urutKey
            // and urutNaik and never filters or sorts, so that list must already reflect them.
            items(filteredEDC.value) { edc ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Keep these weights equal to the header's so each value sits under its title.
                    Text(edc.kode, modifier = Modifier.weight(1.2f), fontSize = 12.sp, textAlign = TextAlign.Center)
                    Text(edc.bank, modifier = Modifier.weight(1.5f), fontSize = 12.sp)
                    // The form is filled before the dialog closes, so one tap both applies the
                    // chosen EDC and dismisses the list.
                    IconButton(onClick = { terapkanEdcKeForm(edc); showListDialog.value = false }, Modifier.width(48.dp)) {
                        Icon(Icons.Default.ArrowForward, contentDescription = "Terapkan", tint = Color(0xFF4CAF50))
                    }
                }
            }
        }
    }
}
