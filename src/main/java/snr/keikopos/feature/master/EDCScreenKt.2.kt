package snr.keikopos.feature.master

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.toProperCase
import snr.keikopos.models.EDCModel

private fun ignoreFirstText(text: String) {}
private fun ignoreSecondText(text: String) {}

private fun onEnterKodeDone(
    scope: CoroutineScope,
    focusBank: FocusRequester,
    enterKodeEdc: suspend () -> Unit,
    keyboardActionScope: KeyboardActionScope,
) {
    // The launch does not wait, so focus moves to the bank field before enterKodeEdc finishes.
    scope.launch { enterKodeEdc() }
    focusBank.requestFocus()
}

// Accepts at most four digits as the account suffix.
private fun onEdcCodeChanged(
    edcSuffixState: MutableState<String>,
    edcItemState: MutableState<EDCModel>,
    newValue: String,
) {
    // An empty string passes this check, which leaves the code as the bare prefix.
    if (newValue.length <= 4 && newValue.all { it.isDigit() }) {
        setEdcSuffix(edcSuffixState, newValue)
        // The stored code is the fixed prefix plus the suffix, so "0007" becomes "1111020007".
        // Input that is too long or has a non-digit is dropped, and both states keep their old
        // values.
        setEdcItem(edcItemState, edcItem(edcItemState).copy(kode = "111102" + newValue))
    }
}

@Composable
private fun searchIconButton(
    isWideScreenState: State<Boolean>,
    showListDialogState: MutableState<Boolean>,
) {
    // The search button shows only on narrow screens.
    if (!isWideScreen(isWideScreenState)) {
        CustomIconButton(
            imageVector = Icons.Default.Search,
            onClick = { setShowListDialog(showListDialogState, true) },
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            testTag = "Cari EDC",
        )
    }
}

private fun onSaveEdc(
    scope: CoroutineScope,
    saveEDC: suspend () -> Unit,
    keyboardActionScope: KeyboardActionScope,
) {
    scope.launch { saveEDC() }
}

private fun onNameChanged(
    edcItemState: MutableState<EDCModel>,
    text: String,
) {
    setEdcItem(
        edcItemState,
        edcItem(edcItemState).copy(nama = text.toProperCase())
    )
}

private fun resetForm(
    focusNoAccount: FocusRequester,
    isEditState: MutableState<Boolean>,
    idEdcFormState: MutableState<String>,
    edcItemState: MutableState<EDCModel>,
    allAkunState: MutableState<List<AkunEntity>>,
    edcSuffixState: MutableState<String>,
) {
    setIsEdit(isEditState, false)
    setIdEdcForm(idEdcFormState, null)
    setEdcItem(edcItemState, EDCModel("", ""))
    setEdcSuffix(edcSuffixState, computeNextSuffix(allAkunState))
    // This must follow the blank EDCModel above; otherwise that reset would erase the code built
    // from the new suffix.
    setEdcItem(
        edcItemState,
        edcItem(edcItemState).copy(kode = "111102" + edcSuffix(edcSuffixState))
    )
    // Focus is requested only when a hardware keyboard is present.
    if (AppViewportState.isHardwareKeyboardAvailable()) {
        focusNoAccount.requestFocus()
    }
}

@Composable
private fun toastSnackbarContent(
    toastLevelState: MutableState<ToastLevel>,
    data: SnackbarData,
) {
    CustomToastSnackbar(
        data = data,
        toastLevel = toastLevel(toastLevelState),
    )
}
