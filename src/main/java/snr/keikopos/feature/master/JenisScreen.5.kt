package snr.keikopos.feature.master

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.JenisModel

@Composable
private fun SearchIconButton(showListDialog: MutableState<Boolean>) {
    CustomIconButton(
        imageVector = Icons.Default.Search,
        contentDescription = "Cari",
        onClick = { setShowListDialog(showListDialog, true) },
        tintColor = MaterialTheme.colorScheme.primary,
        tooltip = "Cari jenis"
    )
}

private fun onNamaDone(
    keyboardScope: CoroutineScope,
    focusNamaRequester: FocusRequester,
    enterKodeJenis: suspend () -> Unit,
    keyboardBasket: KeyboardActionScope
) {
    // The launch returns before enterKodeJenis finishes, so the focus request below runs without
    // waiting for it.
    keyboardScope.launch { enterKodeJenis() }
    focusNamaRequester.requestFocus()
}

private fun onNamaChange(
    jenisItem: MutableState<JenisModel>,
    it: String
) {
    // Each keystroke stores a new copy of the model with only nama replaced, after toProperCase,
    // so the field shows the converted text.
    setJenisItem(jenisItem, getJenisItem(jenisItem).copy(nama = toProperCase(it)))
}

private fun onKodeDone(
    keyboardScope: CoroutineScope,
    saveJenis: suspend () -> Unit,
    keyboardBasket: KeyboardActionScope
) {
    // Keyboard action callbacks cannot suspend, so saving runs in keyboardScope and this returns
    // at once.
    keyboardScope.launch { saveJenis() }
}

private fun onKodeChange(
    jenisItem: MutableState<JenisModel>,
    it: String
) {
    // Same as the name field: only kode changes, and the stored text is the toProperCase result.
    setJenisItem(jenisItem, getJenisItem(jenisItem).copy(kode = toProperCase(it)))
}

private fun resetForm(
    focusKodeRequester: FocusRequester,
    isEdit: MutableState<Boolean>,
    idJenisForm: MutableState<String?>,
    jenisItem: MutableState<JenisModel>
) {
    setIsEdit(isEdit, false)
    setIdJenisForm(idJenisForm, null)
    setJenisItem(jenisItem, JenisModel("", ""))
    // Only move focus back to the first field when a physical keyboard is attached
    if (AppViewportState.isHardwareKeyboardAvailable) {
        focusKodeRequester.requestFocus()
    }
}

@Composable
private fun ToastSnackbarContent(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    CustomToastSnackbar(data, toastLevel = getToastLevel(toastLevel))
}
