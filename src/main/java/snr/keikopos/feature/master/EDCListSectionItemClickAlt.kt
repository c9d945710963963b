/*
 * Behaves exactly like EDCListSectionItemClick: it hands the item to terapkanEdcKeForm and then
 * hides the list dialog.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.EDCModel

internal class EDCListSectionItemClickAlt(
    private val terapkanEdcKeForm: (EDCModel) -> Unit,
    private val item: EDCModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        terapkanEdcKeForm(item)
        // The dialog is hidden only when isWideScreen is false at the moment of the click.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
