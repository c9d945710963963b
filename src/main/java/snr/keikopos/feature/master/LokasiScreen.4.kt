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
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.LokasiModel

private fun KeyboardActionScope.onKodeImeAction(
    scope: CoroutineScope,
    focusNama: FocusRequester,
    enterKodeLokasi: suspend () -> Unit
) {
    // The launch returns at once, so focus moves to the name field without waiting for
    // enterKodeLokasi to finish.
    scope.launch { enterKodeLokasi() }
    focusNama.requestFocus()
}

private fun onNamaChanged(lokasiItem: MutableState<LokasiModel>, it: String) {
    // The stored name is the proper-cased text, not the raw input, and it is re-cased on every
    // keystroke.
    writeLokasiItem(lokasiItem, readLokasiItem(lokasiItem).copy(nama = toProperCase(it)))
}

private fun KeyboardActionScope.onNamaDone(
    scope: CoroutineScope,
    saveLokasi: suspend () -> Unit
) {
    // Saving runs in the background; this handler returns before it completes.
    scope.launch { saveLokasi() }
}

private fun onKeteranganChanged(lokasiItem: MutableState<LokasiModel>, it: String) {
    // Like the name, the description is stored proper-cased on every change.
    writeLokasiItem(lokasiItem, readLokasiItem(lokasiItem).copy(keterangan = toProperCase(it)))
}

// Clears the form back to a new, empty entry.
private fun onResetForm(
    focusKode: FocusRequester,
    isEdit: MutableState<Boolean>,
    idLokasiForm: MutableState<String?>,
    lokasiItem: MutableState<LokasiModel>,
) {
    setIsEdit(isEdit, false)
    setIdLokasiForm(idLokasiForm, null)
    writeLokasiItem(lokasiItem, LokasiModel("", ""))
    // The code field gets focus only when a hardware keyboard is present; otherwise focus stays
    // where it is.
    if (AppViewportState.isHardwareKeyboardAvailable()) {
        focusKode.requestFocus()
    }
}

private fun onItemSelected(
    lokasiItem: MutableState<LokasiModel>,
    idLokasiForm: MutableState<String?>,
    isEdit: MutableState<Boolean>,
    item: LokasiModel
) {
    // The id comes from the selected item itself, so form, id and edit flag always describe the
    // same record.
    writeLokasiItem(lokasiItem, item)
    setIdLokasiForm(idLokasiForm, item.id)
    setIsEdit(isEdit, true)
}

@Composable
private fun ColumnScope.rememberListDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Daftar Lokasi", style = MaterialTheme.typography.titleLarge)
            val cancel = Icons.Default.Cancel
            // remember has no keys, so this lambda is built once and keeps the first
            // showListDialog it saw; a different state passed on a later recomposition will not be
            // the one it closes.
            val onCancel = remember { { setShowListDialog(showListDialog, false) } }
            CustomIconButton(
                icon = cancel,
                tooltip = "Tutup",
                contentDescription = "Tutup dialog daftar lokasi",
                onClick = onCancel
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        LokasiListSection(
            isWideScreen = isWideScreen,
            urutKey = urutKey,
            urutNaik = urutNaik,
            searchText = searchText,
            filteredLokasi = filteredLokasi,
            terapkanLokasiKeForm = terapkanLokasiKeForm,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun ToastSnackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    val level = readToastLevel(toastLevel)
    CustomToastSnackbar(data = data, level = level)
}
