/*
 * A click handler for one list item: it first passes the item to terapkanEdcKeForm, and then
 * closes the list dialog by setting showListDialog to false.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.EDCModel

internal class EDCListSectionItemClick(
    private val terapkanEdcKeForm: (EDCModel) -> Unit,
    private val item: EDCModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        terapkanEdcKeForm(item)
        // isWideScreen is read at click time, so the dialog stays open on wide screens even if the
        // width changed after construction.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
