/*
 * Works as a no-argument callback: it passes the stored user to the form function and, unless the
 * screen is wide, closes the list dialog afterwards.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.UsersModel

class ApplyUserAndCloseDialog2(
    private val terapkanUserKeForm: (UsersModel) -> Unit,
    private val item: UsersModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        terapkanUserKeForm(item)

        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
