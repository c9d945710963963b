package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Catat item yang akan dicetak ke [cetakItemDelegate] lalu buka dialog cetak via
 * [showCetakDialogDelegate]. Kelas biasa dengan delegasi state.
 */
internal class AksiCetakAction(
    private val item: ProductionOrderEntity,
    private val cetakItemDelegate: MutableState<ProductionOrderEntity?>,
    private val showCetakDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The item is recorded first, so the print dialog never opens with a stale or null order.
        setCetakItem(cetakItemDelegate, item)
        setShowCetakDialog(showCetakDialogDelegate, true)
    }
}
