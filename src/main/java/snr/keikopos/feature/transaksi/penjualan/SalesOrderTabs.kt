/*
 * Opens Sales Order screens either as document tabs or as full screens. Each tab opener returns
 * false without doing anything when DocTabs.pakaiTab is off, so the caller can fall back to a full
 * screen. The shared list composable DaftarSalesOrder takes the action for the chosen order: in a
 * tab it opens that order's tab, and full screen it pushes the order screen onto the navigator.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.penjualan.ui.SalesOrderListMode
import snr.keikopos.feature.transaksi.penjualan.ui.SalesOrderListView
import snr.keikopos.global.CommonGradientBackground

// Sales Order sebagai tab dokumen atau layar penuh.

/** Buka Sales Order baru di tab dokumen; false bila tab tidak dipakai. */
fun openSalesOrderTab(orderNo: String? = null): Boolean {
    if (!DocTabs.pakaiTab) return false
    // The tab key includes the order number, so each order gets its own tab id and a new order
    // uses plain "SalesOrder". The title falls back to "Sales Order". The screen's onBack closes
    // its own tab.
    DocTabs.openScreen("SalesOrder${orderNo?.let { "-$it" }.orEmpty()}", orderNo ?: "Sales Order") { tabId ->
        SalesOrderScreen(onBack = { DocTabs.closeScreen(tabId) }, orderNo = orderNo, tabId = tabId)
    }
    return true
}

/** Buka daftar Sales Order di tab dokumen; false bila tab tidak dipakai. */
fun openSalesOrderListTab(): Boolean {
    if (!DocTabs.pakaiTab) return false
    // Choosing an order in the list opens it through openSalesOrderTab.
    DocTabs.openScreen("DaftarSalesOrder", "Daftar Sales Order") { _ -> DaftarSalesOrder { openSalesOrderTab(it) } }
    return true
}

/** Daftar semua SO; memilih satu membukanya di layar Sales Order. */
@Composable
private fun DaftarSalesOrder(onBuka: (String) -> Unit) {
    SalesOrderListView(
        mode = SalesOrderListMode.LIST, onPickOrder = { onBuka(it.noOrder) }, modifier = Modifier.fillMaxSize(),
    )
}

/** Daftar Sales Order layar penuh (tanpa tab). */
class SalesOrderListFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // Outside tabs, choosing an order pushes its full-screen binding, and Back returns to
            // this list.
            DaftarSalesOrder { navigator.push(SalesOrderFullScreenBinding(it)) }
        }
    }
}
