/*
 * Draws a searchable, sortable list of JenisModel entries whose state lives in State and
 * MutableState holders owned by the caller. The sort key, sort direction and search text are read
 * from those holders and written straight back by the callbacks and the text field, so any change
 * recomposes everything that reads them. filteredJenis is only read here, never written. Choosing
 * edit on a row hands that model to terapkanJenisKeForm and then closes the dialog through
 * showListDialog.
 */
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
import androidx.compose.material3.HorizontalDivider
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
import snr.keikopos.models.JenisModel

// Search/sort bar, column header row and the scrollable jenis list.
@Composable
private fun JenisListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // Sort options are passed as key-to-label pairs, and the setter lambdas write into urutKey
        // and urutNaik. The trailing lambda receives a modifier from BarisCariUrut and applies it
        // to the search field.
        BarisCariUrut(
            isWideScreen.value,
            listOf("nama" to "Nama", "kode" to "Kode"),
            urutKey.value,
            { urutKey.value = it },
            urutNaik.value,
            { urutNaik.value = it }
        ) { mod ->
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = mod
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Header tabel (Kode, Nama, Aksi)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Kode and Nama share the width left after the fixed 48dp Aksi column and two 8dp
            // gaps, split 1:2. For example, a 400dp row leaves 336dp, so Kode gets 112dp and Nama
            // gets 224dp.
            Text(
                text = "Kode",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Nama",
                modifier = Modifier.weight(2f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Aksi",
                modifier = Modifier.width(48.dp),
                textAlign = TextAlign.Center,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider()

        // fillMaxSize here takes the height left below the bar and the header.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The list is keyed by position. In onEdit the form is filled before the dialog is
            // hidden.
            items(filteredJenis.value) { jenis ->
                JenisRowItem(
                    jenis = jenis,
                    onEdit = {
                        terapkanJenisKeForm(it)
                        showListDialog.value = false
                    },
                    onDelete = {},
                    isWideScreen = isWideScreen.value,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
