package snr.keikopos.feature.master

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

// Change handlers for the sort settings of the EDC list.
private fun onUrutKeyChange(urutKey: MutableState<String>): (String) -> Unit = { urutKey.value = it }

private fun onUrutNaikChange(urutNaik: MutableState<Boolean>): (Boolean) -> Unit = { urutNaik.value = it }

@Composable
private fun edcSearchField(
    searchText: MutableState<String>,
    modifier: Modifier = Modifier
) {
    // Each keystroke is written straight into searchText; this field does no filtering itself.
    CustomInput(
        value = searchText.value,
        onValueChange = { searchText.value = it },
        label = "Cari Daftar EDC",
        modifier = modifier,
        placeholder = "No Account atau Bank...",
        searchContentDescription = "Cari EDC berdasarkan nomor rekening atau bank",
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
    )
}

private fun LazyListScope.edcListSection(
    filteredEDC: MutableState<List<EDCModel>>,
    isWideScreen: State<Boolean>,
    terapkanEdcKeForm: (EDCModel) -> Unit,
    showListDialog: MutableState<Boolean>
) {
    // No key is given, so rows are identified by their position in the current filtered list.
    items(filteredEDC.value) { edc ->
        EDCListItem(
            edc = edc,
            isWideScreen = isWideScreen,
            terapkanEdcKeForm = terapkanEdcKeForm,
            showListDialog = showListDialog
        )
    }

    // An empty list makes items() emit no rows, so this message is the only row shown; it is added
    // only when no EDC matches.
    if (filteredEDC.value.isEmpty()) {
        item {
            Text("Tidak ada data EDC ditemukan.", modifier = Modifier.padding(vertical = 16.dp))
        }
    }
}
