/*
 * Handles a tap on one location item by applying it to the form and hiding the list dialog unless
 * the screen is wide.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.LokasiModel

internal class LokasiItemClickAction2 (
    private val terapkanLokasiKeForm: (LokasiModel) -> Unit,
    private val item: LokasiModel,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        terapkanLokasiKeForm(item)
        // The wide-screen value is read at click time, not when the action is built.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
