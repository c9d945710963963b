package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

@Composable
private fun userListSectionSearchField(searchText: MutableState<String>, mod: Modifier) {
    // The onValueChange lambda is remembered without keys, so it keeps writing to the searchText
    // captured on first composition. Callers must pass the same state instance on every
    // recomposition.
    CustomInput(
        value = searchText.value,
        onValueChange = remember<(String) -> Unit> { { userListSectionSearchChanged(searchText, it) } },
        lbl = "Cari Daftar User",
        mod = mod,
        phaTxt = "User id atau nama...",
        descCustomIcon = "Cari user berdasarkan ID atau nama",
        customIcon = { Icon(Icons.Default.Search, null) },
    )
}

private fun userListSectionItems(
    filteredUsers: MutableState<List<UsersModel>>,
    isWideScreen: State<Boolean>,
    terapkanUserKeForm: (UsersModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    lazyListScope: LazyListScope
) {
    // No key is given, so rows are tracked by position, and row state can shift to another user
    // when the filtered list reorders.
    lazyListScope.items(filteredUsers.value) { user ->
        UserListItemContent(user, isWideScreen, terapkanUserKeForm, showListDialog)
    }
    // Placeholder row when the filter leaves no users
    if (filteredUsers.value.isEmpty()) {
        lazyListScope.item {
            Text(
                text = "Tidak ada User ditemukan",
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                textAlign = TextAlign.Center,
                color = Color.Gray
            )
        }
    }
}

/**
 * Stores the input exactly as typed, with no trimming or case change.
 */
private fun userListSectionSearchChanged(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

private fun userListSectionSortOrderChanged(urutNaik: MutableState<Boolean>, value: Boolean) {
    urutNaik.value = value
}

private fun userListSectionUrutKeyChanged(urutKey: MutableState<String>, value: String) {
    urutKey.value = value
}
