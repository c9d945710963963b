/*
 * Callable object that asks the view model to open the edit form for its warranty when invoked.
 */
package snr.keikopos.feature.master

import snr.keikopos.db.entities.WarrantyEntity

/** Membuka form edit untuk [w]. */
internal class OpenEditAction(
    internal val viewModel: WarrantyViewModel,
    internal val w: WarrantyEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.openEdit(w)
    }
}
