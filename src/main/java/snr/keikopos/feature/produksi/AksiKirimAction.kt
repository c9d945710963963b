package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Catat item yang akan dikirim ke [kirimItemDelegate] lalu buka dialog kirim via
 * [showKirimDialogDelegate]. Kelas biasa dengan delegasi state.
 */
internal class AksiKirimAction(
    private val item: ProductionOrderEntity,
    private val kirimItemDelegate: MutableState<ProductionOrderEntity?>,
    private val showKirimDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The order must be set before the send dialog opens, otherwise the dialog could read the
        // previous item.
        setKirimItem(kirimItemDelegate, item)
        setShowKirimDialog(showKirimDialogDelegate, true)
    }
}
