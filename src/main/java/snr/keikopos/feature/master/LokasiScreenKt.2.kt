package snr.keikopos.feature.master

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import snr.keikopos.global.CustomInput

// Callbacks and helpers for the lokasi list section: the urut key, urut direction and
// search text updates, the search field, and the list items.
private fun lokasiUrutKeyChanged(
    urutKey: MutableState<String>,
    it: String
) { urutKey.value = it }

private fun lokasiUrutNaikChanged(
    urutNaik: MutableState<Boolean>,
    it: Boolean
) { urutNaik.value = it }

private fun lokasiSearchTextChanged(
    searchText: MutableState<String>,
    it: String
) {
    searchText.value = it
}

@Composable
private fun LokasiSearchField(
    searchText: MutableState<String>,
    mod: Modifier,
) {
    // Reading the value here makes the field recompose on each text change, keeping it in step
    // with the state.
    val s = searchText.value
    CustomInput(
        value = s,
        onValueChange = { lokasiSearchTextChanged(searchText, it) },
        label = "Cari Daftar Lokasi",
        mod = mod,
        placeholder = "Kode atau nama...",
        leadingIcon = {
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline
            )
        },
        contentDescription = "Cari lokasi berdasarkan kode atau nama",
    )
}

/**
 * This is an extension on LazyListScope, so it is called from inside a lazy list's content block.
 */
private fun LazyListScope.lokasiListItems(
    filteredLokasi: MutableState<List<LokasiModel>>,
    isWideScreen: State<Boolean>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
    showListDialog: MutableState<Boolean>,
) {
    // One row per model, in list order.
    items(filteredLokasi.value) { lokasi ->
        LokasiItemsContent(
            lokasi,
            isWideScreen,
            terapkanLokasiKeForm,
            showListDialog
        )
    }
    // Only an empty list gets the placeholder row, so the empty state and the item rows never show
    // together.
    if (filteredLokasi.value.isEmpty()) {
        item { LokasiEmptyState() }
    }
}
