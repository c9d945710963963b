package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Catat item yang akan diterima ke [terimaItemDelegate] lalu buka dialog terima via
 * [showTerimaDialogDelegate]. Kelas biasa dengan delegasi state.
 */
internal class AksiTerimaAction(
    private val item: ProductionOrderEntity,
    private val terimaItemDelegate: MutableState<ProductionOrderEntity?>,
    private val showTerimaDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The item is set before the flag, so the receive dialog always opens with the order that
        // triggered it.
        setTerimaItem(terimaItemDelegate, item)
        setShowTerimaDialog(showTerimaDialogDelegate, true)
    }
}
