/*
 * Click handler that passes its stored production order to the supplied bahan panel opener.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.entities.ProductionOrderEntity

internal class OpenBahanClick(
    private val openBahanPanel: (ProductionOrderEntity) -> Unit,
    private val item: ProductionOrderEntity
) : Function0<Unit> {
    override operator fun invoke() {
        openBahanPanel(item)
    }
}
