package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector auto-save sementara untuk setiap [TempJualKey] yang masuk.
 * Mode order dilewati.
 */
internal class TempAutoSaveCollector(private val viewModel: PenjualanViewModel) :
    FlowCollector<TempJualKey> {
    /**
     * Checks run in order: order mode first, then an empty cart, then suppression, so an empty
     * cart always clears suppression before any save is considered.
     */
    override suspend fun emit(key: TempJualKey) {
        // Mode order: tanpa temp.
        if (viewModel.state.isOrderMode()) return
        if (viewModel.state.cartItems.isEmpty()) {
            viewModel.tempAutoSaveSuppressed = false // cart kosong -> penahanan auto-save dilepas
            return
        }
        // Suppression holds until the cart empties; only the empty-cart branch above clears it.
        if (viewModel.tempAutoSaveSuppressed) return // auto-save sedang ditahan, jangan tulis
        saveTempSnapshot(viewModel)
    }
}
