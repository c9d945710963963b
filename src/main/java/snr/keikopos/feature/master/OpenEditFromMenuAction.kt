/*
 * Opens the view model's edit form for the one entity captured at construction.
 */
package snr.keikopos.feature.master

import snr.keikopos.db.entities.MekanikEntity

class OpenEditFromMenuAction(private val viewModel: MekanikViewModel, private val item: MekanikEntity) : Function0<Unit> {
    override fun invoke() { viewModel.openEdit(item) }
}
