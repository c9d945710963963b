/*
 * Defines small callable objects that each bind one journal head to a history-row action. Each
 * row's click handlers are then plain no-argument functions that pass that head to the detail
 * callback, the view model, or the delete state.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.JurnalHeadEntity

/** Buka rincian jurnal [head]. */
internal class DetailRequestAction(private val onDetailRequest: (JurnalHeadEntity) -> Unit, private val head: JurnalHeadEntity) : () -> Unit {
    override fun invoke() = onDetailRequest(head)
}

/** Muat jurnal [head] ke isian untuk diubah. */
internal class EditRequestAction(private val viewModel: JurnalUmumViewModel, private val head: JurnalHeadEntity) : () -> Unit {
    override fun invoke() { viewModel.edit(head) }
}

/** Minta konfirmasi hapus jurnal [head]. */
internal class DeleteRequestAction(
    private val head: JurnalHeadEntity,
    private val jurnalToDeleteHead: MutableState<JurnalHeadEntity?>,
    private val showDeleteJurnalConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The head is stored before the flag is raised; the confirmation dialog needs both to be
        // set before it appears.
        jurnalToDeleteHead.value = head
        showDeleteJurnalConfirm.value = true
    }
}

/** Posting (kunci) jurnal [head]. */
internal class PostRequestAction(private val viewModel: JurnalUmumViewModel, private val head: JurnalHeadEntity) : () -> Unit {
    override fun invoke() { viewModel.post(head) }
}
