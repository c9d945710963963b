package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Catat item yang akan ditutup ke [tutupItemDelegate] lalu buka dialog tutup via
 * [showTutupDialogDelegate]. Kelas biasa dengan delegasi state.
 */
internal class AksiTutupAction(
    private val item: ProductionOrderEntity,
    private val tutupItemDelegate: MutableState<ProductionOrderEntity?>,
    private val showTutupDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The order is recorded first, so the close dialog never shows a previous or null item.
        setTutupItem(tutupItemDelegate, item)
        setShowTutupDialog(showTutupDialogDelegate, true)
    }
}
