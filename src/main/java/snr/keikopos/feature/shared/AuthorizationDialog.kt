/*
 * Draws the authorization dialog from an AuthState and reports every user action through
 * callbacks. It keeps no state, so the caller must feed the chosen user, the typed password and
 * any error back in.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput

/**
 * Dialog otorisasi atasan: pilih user yang berhak lalu ketik passwordnya. Tampil selama
 * [authState] meminta (showAuthDialog).
 */
@Composable
fun AuthorizationDialog(
    authState: AuthState,
    onUserSelected: (UserEntity) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Nothing is composed while the dialog is hidden.
    if (!authState.showAuthDialog) return
    CustomDialog(
        title = "Otorisasi Diperlukan",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        confirmText = "Otorisasi",
        dismissText = "Batal",
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Aksi ini memerlukan persetujuan user dengan hak Editing.", style = MaterialTheme.typography.bodySmall)
            // Null user names become empty strings, so each user still gets an option.
            val nama = authState.authUsers.map { it.userName.orEmpty() }
            // The chosen text is mapped back to the first user with that name, so two users with
            // the same name always resolve to the first one.
            CustomExposedDropdown(
                value = authState.selectedAuthUser?.userName.orEmpty(),
                label = "User",
                options = nama,
                onValueChange = { pilih -> authState.authUsers.firstOrNull { it.userName.orEmpty() == pilih }?.let(onUserSelected) },
            )
            // The password goes to the caller exactly as typed; the dialog itself never checks it.
            CustomInput(
                value = authState.authPasswordInput,
                onValueChange = onPasswordChange,
                label = "Password",
                isPassword = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line appears only while authError is non-null.
            authState.authError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
