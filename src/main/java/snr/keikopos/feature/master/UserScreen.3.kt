package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.UsersModel

// Composables and callbacks of the user screen: the hak akses sheet, the search button,
// the keyboard actions and field changes of the user form and the toast snackbar.
@Composable
private fun ColumnScope.HakAksesSheetContent(showHakAksesSheet: MutableState<Boolean>) {
    Surface(
        modifier = Modifier
            .padding(16.dp)
            .clickable(enabled = false) {},
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp
    ) {
        HakAksesScreen(
            onBack = {
                showHakAksesSheet.value = false
            }
        )
    }
}

@Composable
private fun SearchButton(showListDialog: MutableState<Boolean>) {
    CustomIconButton(
        icon = Icons.Default.Search,
        text = "Cari",
        tint = MaterialTheme.colorScheme.primary,
        contentDescription = "Cari pengguna",
        onClick = { showListDialog.value = true }
    )
}

private fun KeyboardActionScope.enterKodeUserAction(
    scope: CoroutineScope,
    enterKodeUser: suspend () -> Unit,
    focusUserName: FocusRequester
) {
    // launch returns at once, so focus moves to the user name field before enterKodeUser has
    // finished, not after it.
    scope.launch {
        enterKodeUser()
    }
    focusUserName.requestFocus()
}

private fun changeName(userItem: MutableState<UsersModel>, text: String) {
    // A new copy is assigned instead of mutating the model, so the MutableState sees a changed
    // value and recomposes the form.
    userItem.value = userItem.value.copy(name = text)
}

private fun KeyboardActionScope.focusPasswordField(focusPassword: FocusRequester) {
    focusPassword.requestFocus()
}

private fun changePassword(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(password = text)
}

private fun KeyboardActionScope.saveUserAction(scope: CoroutineScope, saveUser: suspend () -> Unit) {
    // The keyboard action returns without waiting for saveUser; any failure surfaces inside the
    // launched coroutine.
    scope.launch {
        saveUser()
    }
}

private fun changeRole(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(role = text)
}

private fun changeCode(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(code = text)
}

private fun resetUserForm(
    isEdit: MutableState<Boolean>,
    idUserForm: MutableState<String?>,
    userItem: MutableState<UsersModel>,
    focusUserID: FocusRequester
) {
    // Clearing isEdit and idUserForm together returns the form to creating a new user rather than
    // editing the previous one.
    isEdit.value = false
    idUserForm.value = null
    userItem.value = UsersModel("", "", "", "")
    // The user ID field takes focus only when a hardware keyboard is present; otherwise no field
    // is focused after a reset.
    if (AppViewportState.isHardwareKeyboardAvailable()) {
        focusUserID.requestFocus()
    }
}

@Composable
private fun ToastSnack(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    // Reading toastLevel.value here lets the snackbar recompose when the level changes.
    CustomToastSnackbar(data, toastLevel.value)
}
