package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

@Composable
private fun jenisFormSlot(formContent: @Composable () -> Unit) {
    formContent()
}

@Composable
private fun jenisSearchField(
    searchText: MutableState<String>,
    modifier: Modifier = Modifier,
) {
    var sv = searchTextValue(searchText)
    CustomInput(
        value = sv,
        onValueChange = { jenisListSearchChanged(searchText, it) },
        labelText = "Cari Daftar Jenis",
        modifier = modifier,
        placeholderText = "Kode atau nama...",
        leadingIcon = jenisSearchIconSlot,
        contentDescriptionFor = "Cari jenis berdasarkan kode atau nama",
    )
}

private fun jenisListUrutKeyChanged(urutKey: MutableState<String>, value: String) {
    setUrutKey(urutKey, value)
}

private fun jenisListUrutNaikChanged(urutNaik: MutableState<Boolean>, value: Boolean) {
    setUrutNaik(urutNaik, value)
}

private fun jenisListSearchChanged(searchText: MutableState<String>, value: String) {
    setSearchText(searchText, value)
}

/**
 * Held at top level so every recomposition passes the same icon lambda to CustomInput.
 */
private val jenisSearchIconSlot: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Pencarian", modifier = Modifier.size(20.dp))
}

private fun jenisListItems(
    filteredJenis: MutableState<List<JenisModel>>,
    isWideScreen: State<Boolean>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    lazyListScope: LazyListScope
) {
    // Read the list once so the rows and the empty check below use the same value.
    val filteredJenisValue = filteredJenisValue(filteredJenis)
    // No key is given, so rows are identified by their position in the list.
    lazyListScope.items(filteredJenisValue) { jenis ->
        Text(
            text = "${jenis.kodeJenis} - ${jenis.namaJenis}",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The entry is applied to the form before the dialog closes, so narrow screens
                    // get it as well.
                    terapkanJenisKeForm(jenis)
                    // On narrow screens the list sits in a dialog, which closes after picking an entry
                    if (!isWideScreen.value) showListDialog.value = false
                },
        )
    }

    // Placeholder row shown when no jenis matches
    if (filteredJenisValue.isEmpty()) {
        // This row is emitted only when no item rows were added above, so it is then the list's
        // only row.
        lazyListScope.item {
            Text(
                text = "Belum ada jenis tersimpan.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
