/*
 * Opens the edit form for the entity captured when this action is built.
 */
package snr.keikopos.feature.master

import snr.keikopos.db.entities.MekanikEntity

class OpenEditAction(private val viewModel: MekanikViewModel, private val item: MekanikEntity) : Function0<Unit> {
    override fun invoke() { viewModel.openEdit(item) }
}
