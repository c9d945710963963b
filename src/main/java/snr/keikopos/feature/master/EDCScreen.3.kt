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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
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
import snr.keikopos.models.EDCModel

/**
 * Loads a picked EDC into the form state and switches it to edit mode. For example, noAccount
 * "111102345" gives a suffix of "345", while an account without that prefix is kept whole.
 */
private fun onEdcItemSelected(
    edcItem: MutableState<EDCModel>,
    idEdcForm: MutableState<String>,
    isEdit: MutableState<Boolean>,
    edcSuffix: MutableState<String>,
    item: EDCModel
) {
    edcItem.value = item
    idEdcForm.value = item.id
    // Setting isEdit marks the form as changing an existing entry, keyed by the id copied above.
    isEdit.value = true
    // The form only edits the part of the account number after the fixed "111102" prefix
    edcSuffix.value = if (item.noAccount.startsWith("111102")) item.noAccount.drop(6) else item.noAccount
}

@Composable
private fun ColumnScope.EDCScreenSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredEDC: MutableState<List<EDCModel>>,
    terapkanEdcKeForm: (EDCModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title row and close button appear only on wide screens. On narrow screens the list
        // section takes the sheet without them.
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Daftar EDC",
                    style = MaterialTheme.typography.titleLarge
                )
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = { showListDialog.value = false },
                    text = "Tutup",
                    contentDesc = "Tutup dialog daftar EDC"
                )
            }
            Spacer(Modifier.height(16.dp))
        }
        EDCListSection(isWideScreen, urutKey, urutNaik, searchText, filteredEDC,
            terapkanEdcKeForm, showListDialog, Modifier.fillMaxSize())
    }
}
