package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.JenisModel

/**
 * Same behaviour as the row handler: applies the item to the form, then on narrow screens closes
 * the list dialog.
 */
private class PilihJenisDialogAction(
    private val terapkanJenisKeForm: (JenisModel) -> Unit,
    private val item: JenisModel,
    private val isWideScreenDelegate: State<Boolean>,
    private val showListDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Form update happens before the dialog closes, so the chosen item is already applied when the
     * list disappears.
     */
    override fun invoke() {
        terapkanJenisKeForm(item)
        // On narrow screens the list lives in a dialog, so close it after picking
        if (!isWideScreenDelegate.value) showListDialogDelegate.value = false
    }
}
