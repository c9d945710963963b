/*
 * When invoked with no arguments, passes the stored BiayaModel to the form-applying callback, then
 * closes the list dialog on narrow screens.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.BiayaModel

internal class ApplyBiayaAndCloseDialogAlt(
    private val terapkanBiayaKeForm: (BiayaModel) -> Unit,
    private val item: BiayaModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        terapkanBiayaKeForm(item)
        // When the screen is wide, the dialog is left open.
        if (!isWideScreen.value) showListDialog.value = false
    }
}
