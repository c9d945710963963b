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
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.UsersModel

// Loads the selected user into the form and switches it to edit mode.
private fun onUserEdit(
    userItem: MutableState<UsersModel>,
    idUserForm: MutableState<String>,
    isEdit: MutableState<Boolean>,
    item: UsersModel
) {
    userItem.value = item
    // The form's id is copied from the picked item, so both states refer to the same user.
    idUserForm.value = item.id
    isEdit.value = true
}

// Content of the user list dialog sheet: a title row with a close button and the user list.
@Composable
private fun ColumnScope.UserDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<UserSortKey>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    terapkanUserKeForm: (UsersModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Daftar User", style = MaterialTheme.typography.titleLarge)
            // Closing only sets showListDialog to false; search text, sort key and direction are
            // owned by the caller and are not reset, so reopening the dialog shows the same filter
            // and order.
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { showListDialog.value = false },
                contentDescription = "Tutup dialog daftar pengguna",
                tooltip = "Tutup"
            )
        }
        Spacer(Modifier.height(16.dp))
        // The list gets showListDialog as well, so it can close the dialog itself; fillMaxSize
        // lets it take the remaining height below the title row.
        UserListSection(
            isWideScreen = isWideScreen,
            urutKey = urutKey,
            urutNaik = urutNaik,
            searchText = searchText,
            filteredUsers = filteredUsers,
            terapkanUserKeForm = terapkanUserKeForm,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}
