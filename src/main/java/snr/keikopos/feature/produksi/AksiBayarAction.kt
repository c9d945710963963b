package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Catat item yang akan dibayar ke [bayarItemDelegate] lalu buka dialog bayar via
 * [showBayarDialogDelegate]. Kelas biasa dengan delegasi state.
 */
internal class AksiBayarAction(
    private val item: ProductionOrderEntity,
    private val bayarItemDelegate: MutableState<ProductionOrderEntity?>,
    private val showBayarDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The item is set before the dialog flag, so when the dialog appears it already sees which
        // order it acts on.
        setBayarItem(bayarItemDelegate, item)
        setShowBayarDialog(showBayarDialogDelegate, true)
    }
}
