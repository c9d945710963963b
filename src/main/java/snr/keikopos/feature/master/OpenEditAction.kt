package snr.keikopos.feature.master

import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.WarrantyEntity

/**
 * Bound to one entity, so the edit target is fixed when created: opens the edit form of the
 * mechanic or warranty screen for that entity.
 */
class OpenEditAction private constructor(private val openEdit: () -> Unit) : Function0<Unit> {
    constructor(viewModel: MekanikViewModel, item: MekanikEntity) : this({ viewModel.openEdit(item) })

    /** Membuka form edit untuk [w]; passes the same entity captured when this action was built. */
    internal constructor(viewModel: WarrantyViewModel, w: WarrantyEntity) : this({ viewModel.openEdit(w) })

    override fun invoke() { openEdit() }
}
