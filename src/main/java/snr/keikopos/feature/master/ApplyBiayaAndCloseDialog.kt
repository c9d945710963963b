/*
 * Callback object that hands its stored BiayaModel to the form-filling function and then may close
 * the list dialog.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.BiayaModel

internal class ApplyBiayaAndCloseDialog(
    private val terapkanBiayaKeForm: (BiayaModel) -> Unit,
    private val item: BiayaModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        terapkanBiayaKeForm(item)
        // On wide screens the list stays visible beside the form, so only narrow layouts hide it
        // after applying.
        if (!isWideScreen.value) showListDialog.value = false
    }
}
