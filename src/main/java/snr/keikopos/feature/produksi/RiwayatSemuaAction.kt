/*
 * A click handler that opens the shared riwayat dialog for one production order in "SEMUA" mode.
 * It stores the order, the mode and the visibility flag in that order.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

// ── AKSI TOMBOL RIWAYAT ──────────────────────────────────────────────────────

class RiwayatSemuaAction(
    private val item: ProductionOrderEntity,
    private val riwayatItem: MutableState<ProductionOrderEntity?>,
    private val riwayatMode: MutableState<String>,
    private val showRiwayatDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setRiwayatItem(riwayatItem, item)
        // Without this write, the dialog would keep whatever mode the last riwayat action set,
        // because all of them share riwayatMode.
        setRiwayatMode(riwayatMode, "SEMUA")
        setShowRiwayatDialog(showRiwayatDialog, true)
    }
}
