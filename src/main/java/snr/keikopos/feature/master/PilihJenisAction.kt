package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.JenisModel

/**
 * Click handler for one Jenis row: copies the item into the form first, then hides the list dialog
 * only when the screen is narrow.
 */
private class PilihJenisAction(
    private val terapkanJenisKeForm: (JenisModel) -> Unit,
    private val item: JenisModel,
    private val isWideScreenDelegate: State<Boolean>,
    private val showListDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The dialog flag is read at click time, so a width change after composition still decides
     * correctly.
     */
    override fun invoke() {
        terapkanJenisKeForm(item)
        // On narrow screens the list lives in a dialog, so close it after picking
        if (!isWideScreenDelegate.value) showListDialogDelegate.value = false
    }
}
