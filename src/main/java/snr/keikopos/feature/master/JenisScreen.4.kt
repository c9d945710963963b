package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.JenisModel

/**
 * Lists jenis with sort controls and a search field. All state is passed in as MutableState and
 * owned by the caller. An empty list counts as loading while search text is present, and as empty
 * only when the search is blank.
 */
@Composable
fun JenisListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier
) = Column(modifier = modifier.padding(CommonUiDimens.SpacingMd)) {
    // Header controls
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.SpacingSm),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = "Daftar Jenis",
            style = if (CommonUiDimens.isWideScreen()) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        // Options and labels are paired by index, so "nama_jenis" is shown as "Nama Jenis". The
        // chosen key is written to urutKey.
        SortSelector(
            sortKey = urutKey,
            urutNaik = urutNaik,
            options = listOf("nama_jenis", "created_at"),
            labels = listOf("Nama Jenis", "Tanggal Dibuat")
        )
        ToggleSortButton(urutNaik)
        // The close button appears only when CommonUiDimens reports a wide screen. It closes the
        // list by setting showListDialog to false.
        if (CommonUiDimens.isWideScreen()) {
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { showListDialog.value = false },
                contentDescription = "Tutup",
                modifier = Modifier.size(CommonUiDimens.touchTargetMinimal),
                tooltip = "Tutup dialog daftar jenis"
            )
        }
    }

    Spacer(Modifier.height(CommonUiDimens.SpacingMd))

    // Search
    searchBar(
        searchText = searchText.value,
        onValueChange = { searchText.value = it }
    )

    Spacer(modifier = Modifier.height(CommonUiDimens.SpacingSm))

    // Data list
    MasterContentState(
        isLoading = filteredJenis.value.isEmpty() && searchText.value.isNotEmpty(),
        isEmpty = filteredJenis.value.isEmpty() && searchText.value.isEmpty(),
        emptyMessage = "Belum ada data jenis.",
        errorMessage = null
    ) {
        LazyColumn {
            // Tapping an item passes that item to terapkanJenisKeForm. A divider follows every
            // item, including the last.
            items(filteredJenis.value) { jenis ->
                JenisListItem(
                    jenis = jenis,
                    onClick = { terapkanJenisKeForm(jenis) }
                )
                HorizontalDivider()
            }
        }
    }
}

/**
 * Marks an item for editing. It stores the model and its id, then turns edit mode on.
 */
private fun onJenisItemSelected(
    item: JenisModel,
    setSelectedJenis: (JenisModel) -> Unit,
    setSelectedId: (String) -> Unit,
    setIsEdit: (Boolean) -> Unit
) {
    setSelectedJenis(item)
    setSelectedId(item.id)
    setIsEdit(true)
}

@Composable
private fun ColumnScope.JenisDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title row with its close button is drawn only on wide screens. On narrow screens the
        // dialog goes straight to the spacer and the list.
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Daftar Jenis",
                    style = MaterialTheme.typography.titleLarge
                )
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = { showListDialog.value = false },
                    contentDescription = "Tutup",
                    tooltip = "Tutup dialog daftar jenis"
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Passes showListDialog on so the list header's own close button can dismiss the same
        // dialog.
        JenisListSection(
            isWideScreen,
            urutKey,
            urutNaik,
            searchText,
            filteredJenis,
            terapkanJenisKeForm,
            showListDialog,
            Modifier.fillMaxSize()
        )
    }
}
