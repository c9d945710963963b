package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer

private fun onSupplierPicked(
    selectedSupplier: MutableState<String>,
    selectedSupplierNama: MutableState<String>,
    s: SupplierModel
) {
    setSelectedSupplier(selectedSupplier, s.kode)
    // When the supplier has no name, the code is shown in its place so the label is never empty.
    setSelectedSupplierNama(selectedSupplierNama, s.nama ?: s.kode)
}

private fun onCustomerPicked(
    selectedCustomer: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    c: CustomerModel
) {
    setSelectedCustomer(selectedCustomer, c.kode)
    setSelectedCustomerNama(selectedCustomerNama, c.nama)
}

private fun onBarangPicked(
    selectedBarang: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    selectedUnitId: MutableState<String>,
    b: v_BarangModel
) {
    setSelectedBarang(selectedBarang, b.kode)
    // A null name falls back to the item code so the label stays filled.
    setSelectedBarangNama(selectedBarangNama, b.nama ?: b.kode)
    // Clearing the unit on every item pick keeps a unit chosen for the previous item from carrying
    // over to the new one.
    setSelectedUnitId(selectedUnitId, "")
}

// Home closes this tab instead of navigating away
private fun onNavigateItem(tabId: String, onNavigate: (NavigationItem) -> Unit, nav: NavigationItem) {
    if (nav == NavigationItem.Home) DocTabs.closeScreen(tabId) else onNavigate(nav)
}

@Composable
private fun DashboardNavSection(onNavigate: (NavigationItem) -> Unit, tabId: String) {
    DashboardSection(
        onNavigate = remember(tabId, onNavigate) {
            { nav: NavigationItem -> onNavigateItem(tabId, onNavigate, nav) }
        }
    )
}

private fun onPlainReportClick(openFilter: (String) -> Unit, name: String) {
    openFilter(name)
}

private fun onSpecialReportClick(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
    // "Log Void" and "Diskon Override" go to native screens; every other special report name opens
    // the filter instead.
    if (name == "Log Void") return onNativeNavigate("Log Void")
    if (name == "Diskon Override") return onNativeNavigate("Diskon Override")
    openFilter(name)
}

private fun onStandardReportClick(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
    // Names not listed here fall through and do nothing, so a new standard report needs its own
    // branch. "Jurnal List" is the only one routed natively.
    when (name) {
        "Neraca - Skontro" -> openFilter("Neraca - Skontro")
        "Buku Besar" -> openFilter("Buku Besar")
        "Arus Kas" -> openFilter("Arus Kas")
        "Perubahan Modal" -> openFilter("Perubahan Modal")
        "Neraca - Staffel" -> openFilter("Neraca - Staffel")
        "Laba Rugi" -> openFilter("Laba Rugi")
        "Neraca - Mutasi" -> openFilter("Neraca - Mutasi")
        "Laba Rugi Multi-Bulan" -> openFilter("Laba Rugi Multi-Bulan")
        "Jurnal List" -> onNativeNavigate("Jurnal List")
    }
}

private fun onNativeReportClick(onNativeNavigate: (String) -> Unit, name: String) {
    onNativeNavigate(name)
}

private fun onFilterReportClick(openFilter: (String) -> Unit, name: String) {
    openFilter(name)
}

@Composable
private fun ColumnScope.ViewerSheet(viewerInput: String, showViewer: MutableState<Boolean>) {
    // The remembered callback has no keys, so it keeps the first showViewer state it captured for
    // as long as this stays in composition.
    ReportViewer(viewerInput, onBack = remember { { setShowViewer(showViewer, false) } })
}

@Composable
private fun ViewerContent(viewerInput: String, showViewer: MutableState<Boolean>) {
    ReportViewer(viewerInput, onBack = remember { { setShowViewer(showViewer, false) } })
}

@Composable
private fun ViewerSurface(viewerInput: String, showViewer: MutableState<Boolean>) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        ViewerContent(viewerInput, showViewer)
    }
}

/**
 * A null name sorts as an empty string, placing nameless items first in ascending order.
 */
private fun namaSortKey(it: v_BarangModel): Comparable<*> = (it.nama ?: "")

private fun kodeSortKey(it: v_BarangModel): Comparable<*> = it.kode
