/*
 * A click handler that opens the shared riwayat dialog for one production order in "KIRIM" mode.
 * The sibling actions differ only in the mode string they set.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

class RiwayatKirimAction(
    private val item: ProductionOrderEntity,
    private val riwayatItem: MutableState<ProductionOrderEntity?>,
    private val riwayatMode: MutableState<String>,
    private val showRiwayatDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setRiwayatItem(riwayatItem, item)
        // Each click writes the item, the mode and the flag, so a later click replaces whatever an
        // earlier one left.
        setRiwayatMode(riwayatMode, "KIRIM")
        setShowRiwayatDialog(showRiwayatDialog, true)
    }
}
