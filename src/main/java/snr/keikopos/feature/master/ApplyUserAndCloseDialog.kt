/*
 * Invoked as a no-argument callback, it hands the stored user to the form callback, then hides the
 * list dialog.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.UsersModel

class ApplyUserAndCloseDialog(
    private val terapkanUserKeForm: (UsersModel) -> Unit,
    private val item: UsersModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        terapkanUserKeForm(item)

        // On a wide screen the dialog's visibility is left unchanged.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
