package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.hardware.ReceiptService

/**
 * Factory untuk [PenjualanViewModel].
 *
 *  - `remember` di-key oleh `(rs, sm)` serta mode/nomor order. Saat repository atau session
 *    berganti, key baru → VM dibuat ulang sehingga tidak memakai repository lama.
 *
 * Pakai ini sebagai satu-satunya jalur pembuatan [PenjualanViewModel] dari layar mana pun.
 */
@Composable
fun rememberPenjualanViewModel(
    mode: PenjualanState.TrxMode = PenjualanState.TrxMode.TRX,
    sourceNoOrder: String? = null,
    orderNo: String? = null
): PenjualanViewModel {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    return remember(rs, sm, mode, sourceNoOrder, orderNo) {
        // A new ReceiptService is created whenever any remember key changes, together with the new
        // VM.
        PenjualanViewModel(rs, sm, ReceiptService(), mode, sourceNoOrder, orderNo)
    }
}

/**
 * Sales Order: [PenjualanScreen] dalam mode ORDER.
 */
@Composable
fun SalesOrderScreen(onBack: () -> Unit, orderNo: String? = null, onCreateFaktur: (() -> Unit)? = null, tabId: String? = null) {
    val viewModel = rememberPenjualanViewModel(PenjualanState.TrxMode.ORDER, null, orderNo)
    
    // Penanda "belum disimpan" (keranjang tidak kosong) di-mirror ke tab
    // supaya tab tahu punya pekerjaan aktif yang akan hilang.
    val hasUnsavedItems = viewModel.state.cartItems.isNotEmpty()
    // Without a tabId, no dirty flag or close interceptor is registered.
    if (tabId != null) {
        LaunchedEffect(tabId, hasUnsavedItems) { DocTabs.setDirty(tabId, hasUnsavedItems) }
        // Saat user close tab yang masih punya item: aktifkan tab itu lalu
        // jembatani ke requestLeaveSalesOrder.
        LaunchedEffect(tabId, hasUnsavedItems) {
            // The lambda captures the current hasUnsavedItems value. Because this effect is keyed
            // on that flag, a fresh interceptor replaces the old one whenever the cart changes
            // between empty and non-empty.
            DocTabs.setCloseInterceptor(tabId) { proceed ->
                if (!hasUnsavedItems) proceed()
                else {
                    // Activate the tab only when it isn't already active, so the user sees the
                    // order they are about to leave.
                    if (DocTabs.activeTabId != tabId) {
                        DocTabs.activate(tabId)
                    }
                    // proceed is not called on this path, so the tab closes only through whatever
                    // requestLeaveSalesOrder does next.
                    requestLeaveSalesOrder(viewModel)
                }
            }
        }
    }

    // mode ORDER → khusus Sales Order.
    // onCreateFaktur diteruskan ke layar penjualan; tabIsOrderBookmark=true ketika layar ini
    // dibuka di dalam tab (tabId ada).
    PenjualanScreen(
        onBack = onBack,
        viewModel = viewModel,
        onCreateFaktur = onCreateFaktur,
        tabIsOrderBookmark = tabId != null,
    )
}
