/*
 * Builds the report (laporan) menu. LaporanSection reads whether the layout is mobile and hands
 * off to LaporanMenuContent. That function derives the user's role flags and a period-window
 * caption from the session and data scope, then picks either a single-column list or a
 * three-column card grid. Both menus build the same item list, drop items the store design has
 * disabled, and attach a badge count and an optional custom appearance looked up by module key.
 * Choosing an item writes its label into the shared currentSubScreen state, but the desktop grid
 * can instead open some reports as document tabs when DocTabs.pakaiTab is set.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.StackedBarChart
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Timelapse
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.tabs.DocTabs

/**
 * Entry point for the reports section. The caller owns currentSubScreen, and writing a report
 * label into it is how a report is opened.
 */
@Composable
fun LaporanSection(
    currentSubScreen: MutableState<String>,
    sessionManager: SessionManager,
) {
    // LocalIsMobile is read from the composition, so the menu switches layout when the provided
    // value changes.
    val isMobile = LocalIsMobile.current
    LaporanMenuContent(currentSubScreen, sessionManager, isMobile)
}

/**
 * All role and caption decisions are made here once, and both menus receive the results as plain
 * parameters.
 */
@Composable
private fun LaporanMenuContent(
    currentSubScreen: MutableState<String>,
    sessionManager: SessionManager,
    isMobile: Boolean,
) {
    // State filter laporan
    var selectedStatus by remember { mutableStateOf("") }
    // These filter states are remembered here but nothing in this function reads them.
    var selectedMinAge by remember { mutableStateOf("") }
    var sembunyikanStokSistem by remember { mutableStateOf(false) }
    var selectedCompareMode by remember { mutableStateOf(false) }
    var selectedAkun by remember { mutableStateOf("") }
    var selectedTipeProduksi by remember { mutableStateOf("") }
    var selectedMutasiFilter by remember { mutableStateOf("") }
    var selectedTipeCustomer by remember { mutableStateOf("") }
    var pendingFilePath by remember { mutableStateOf<String?>(null) }
    var adaUnit by remember { mutableStateOf(false) }
    var adaProduksi by remember { mutableStateOf(false) }

    // HQ status comes either from the session flag or from the session being a central outlet.
    val isHQ = sessionManager.isHQ || sessionManager.isCentralOutlet()
    // Being a kasir on its own hides Log Void. isKasirRealMenu below brings it back for admin-role
    // kasirs and for kasirs whose data scope lists accessible outlets.
    val isKasir = sessionManager.isKasir()
    // Jendela laporan periode untuk kasir real. Dipakai di bawah per-laporan.
    val dataScope = getDataScope()
    // A kasir counts as "real" for the menu when the role is admin or the data scope lists
    // accessible outlets; only these users see the period window text and the Log Void entry.
    val isKasirRealMenu = isKasir && (sessionManager.userRole.value == "admin" || dataScope.accessibleOutlets != null)
    // Keyed on dataScope so the date text is rebuilt only when the scope changes. It is null
    // unless the period is ReportPeriod.Days, and a null value shows no window line on any card.
    val kasirWindowDescMenu = remember(dataScope) {
        // The caption joins the two formatted dates with an en dash and appends the period's label
        // in parentheses.
        when (val p = dataScope.reportPeriod) {
            is ReportPeriod.Days -> "${formatIndonesianDate(p.fromDate())} – ${formatIndonesianDate(p.toDate())} (${p.label})"
            else -> null
        }
    }

    // HQ and central-outlet sessions always get the single-column list even on a wide screen;
    // every other session uses the list only when the layout is mobile.
    if (isHQ || isMobile) {
        // Both menus get the same five arguments; only the layout and the click handling differ.
        LaporanMobileMenu(currentSubScreen, isKasir, isKasirRealMenu, kasirWindowDescMenu, sessionManager)
    } else {
        // This is the only path that can open reports as document tabs.
        LaporanDesktopMenu(currentSubScreen, isKasir, isKasirRealMenu, kasirWindowDescMenu, sessionManager)
    }
}

// === Mobile Grid Menu ===
@Composable
private fun LaporanMobileMenu(
    currentSubScreen: MutableState<String>,
    isKasir: Boolean,
    isKasirRealMenu: Boolean,
    kasirWindowDescMenu: String?,
    sessionManager: SessionManager,
) {
    // Store design settings decide, module by module, whether a badge may show at all.
    val desain = getTokoDesain()
    // Notif counts untuk modul ini
    val notifCounts = getModuleNotifCounts("laporan")
    // Appearance overrides are looked up per item using the same module key that badge counts use.
    val reportAppearances = getReportCardAppearances()
    // This class is local to this function. The desktop menu declares its own identical class, so
    // the two are distinct types.
    data class LaporanMenuItem(val label: String, val subtitle: String, val icon: ImageVector)

    // listOfNotNull drops the Log Void entry for a kasir who is not a real kasir, so this list has
    // 14 or 15 items. Labels double as navigation keys, so renaming one changes which screen
    // opens.
    val menuItems = listOfNotNull(
        LaporanMenuItem("Laporan Keuangan", "Laba Rugi & Neraca", Icons.Default.AccountBalance),
        LaporanMenuItem("Stok", "Analisis Stok Barang", Icons.Default.BarChart),
        LaporanMenuItem("Barang Masuk Keluar", "Gudang → Toko", Icons.Default.SwapHoriz),
        LaporanMenuItem("Analisis Stok", "Forecast & Rekomendasi", Icons.Default.QueryStats),
        LaporanMenuItem("Jurnal List", "Riwayat Produksi", Icons.AutoMirrored.Filled.ListAlt),
        LaporanMenuItem("Penjualan", "Per Hari & Per Item", Icons.Default.ShowChart),
        LaporanMenuItem("Lama Jual", "Lama hingga Terjual Habis", Icons.Default.Timelapse),
        LaporanMenuItem("Laporan Kategori", "Produk Laris & Stagnan", Icons.Default.StackedBarChart),
        LaporanMenuItem("Gross Profit", "Laba Kotor", Icons.AutoMirrored.Filled.TrendingDown),
        LaporanMenuItem("Arus Uang", "Kas Masuk & Keluar", Icons.Default.Money),
        LaporanMenuItem("PPN Masukan", "Faktur Supplier (PPN Dibayar)", Icons.Default.ReceiptLong),
        LaporanMenuItem("PPN Keluaran", "Faktur Penjualan (PPN Dipungut)", Icons.Default.Receipt),
        LaporanMenuItem("Diskon Override", "Audit Override Harga Kasir", Icons.Default.SwapVert),
        LaporanMenuItem("Rekap Kasir", "Kas Masuk, Keluar & Readonly Kas", Icons.Default.PointOfSale),
        if (!isKasir || isKasirRealMenu) LaporanMenuItem("Log Void", "Void & Refund Transaksi POS", Icons.Default.Cancel) else null,
    )

    // Filter out desain-disabled laporan items
    val visibleMenuItems = menuItems.filter { laporanNameToDesainKey(it.label)?.let { k -> isLaporanEnabled(k) } ?: true }

    // Items are stacked one per row inside a single card with 24 dp padding.
    FlatCard {
        Column(modifier = Modifier.padding(24.dp)) {
            // Rows appear in menuItems order, minus any items the design has hidden.
            visibleMenuItems.forEach { item ->
                val modulKey = laporanNameToModulKey(item.label)
                // The badge shows only when badges are on globally and for this module; otherwise
                // the count is forced to 0.
                val badgeCount = if (desain.notifBadgesEnabled && desain.notifModuleEnabled(modulKey)) notifCounts.forKey(modulKey) else 0
                // When there is no appearance entry, the row keeps its built-in icon, gets empty
                // colour strings and uses a 200 by 120 size.
                val app = reportAppearances[modulKey]
                // The trailing lambda is the row's click action.
                LaporanMenuRow(
                    item.label,
                    item.subtitle,
                    item.icon,
                    badgeCount = badgeCount,
                    customIconBytes = app?.iconBytes,
                    customIconBgColor = app?.iconBgColor ?: "",
                    customIconColor = app?.iconColor ?: "",
                    width = app?.bgWidth ?: 200,
                    height = app?.bgHeight ?: 120,
                    // Jendela laporan periode berlaku untuk kasir real.
                    windowDescription = if (isKasirRealMenu) kasirWindowDescMenu else null,
                ) {
                    // The mobile menu always navigates by sub-screen label and never opens tabs,
                    // even when tabs are in use.
                    currentSubScreen.value = item.label
                }
            }
        }
    }
}

// === Desktop Grid Menu ===
@Composable
private fun LaporanDesktopMenu(
    currentSubScreen: MutableState<String>,
    isKasir: Boolean,
    isKasirRealMenu: Boolean,
    kasirWindowDescMenu: String?,
    sessionManager: SessionManager,
) {
    // Uses the same design, badge and appearance sources as the mobile menu, so badges behave the
    // same in both layouts.
    val desain = getTokoDesain()
    // Counts are fetched once for the "laporan" group and then indexed per card by module key.
    val notifCounts = getModuleNotifCounts("laporan")
    val reportAppearances = getReportCardAppearances()

    // This is a separate local type from the mobile menu's class, even though the fields are the
    // same.
    data class LaporanMenuItem(val label: String, val subtitle: String, val icon: ImageVector)

    // Kept in the same order and under the same visibility rule as the mobile list, so both
    // layouts offer the same reports.
    val menuItems = listOfNotNull(
        LaporanMenuItem("Laporan Keuangan", "Laba Rugi & Neraca", Icons.Default.AccountBalance),
        LaporanMenuItem("Stok", "Analisis Stok Barang", Icons.Default.BarChart),
        LaporanMenuItem("Barang Masuk Keluar", "Gudang → Toko", Icons.Default.SwapHoriz),
        LaporanMenuItem("Analisis Stok", "Forecast & Rekomendasi", Icons.Default.QueryStats),
        LaporanMenuItem("Jurnal List", "Riwayat Produksi", Icons.AutoMirrored.Filled.ListAlt),
        LaporanMenuItem("Penjualan", "Per Hari & Per Item", Icons.Default.ShowChart),
        LaporanMenuItem("Lama Jual", "Lama hingga Terjual Habis", Icons.Default.Timelapse),
        LaporanMenuItem("Laporan Kategori", "Produk Laris & Stagnan", Icons.Default.StackedBarChart),
        LaporanMenuItem("Gross Profit", "Laba Kotor", Icons.AutoMirrored.Filled.TrendingDown),
        LaporanMenuItem("Arus Uang", "Kas Masuk & Keluar", Icons.Default.Money),
        LaporanMenuItem("PPN Masukan", "Faktur Supplier (PPN Dibayar)", Icons.Default.ReceiptLong),
        LaporanMenuItem("PPN Keluaran", "Faktur Penjualan (PPN Dipungut)", Icons.Default.Receipt),
        LaporanMenuItem("Diskon Override", "Audit Override Harga Kasir", Icons.Default.SwapVert),
        LaporanMenuItem("Rekap Kasir", "Kas Masuk, Keluar & Readonly Kas", Icons.Default.PointOfSale),
        if (!isKasir || isKasirRealMenu) LaporanMenuItem("Log Void", "Void & Refund Transaksi POS", Icons.Default.Cancel) else null,
    )

    // Filter out desain-disabled laporan items
    val visibleMenuItems = menuItems.filter { laporanNameToDesainKey(it.label)?.let { k -> isLaporanEnabled(k) } ?: true }

    // Helper: buka laporan di tab, atau sebagai sub-screen bila tab tidak dipakai
    fun openLaporan(label: String) {
        // With tabs on, only the six labels matched here open as tabs; any other label falls back
        // to the sub-screen path, which accepts every label.
        if (DocTabs.pakaiTab) {
            // Each matched label maps to a fixed tab key and title. The content lambda receives
            // the tab's id, and only the Rekap Kasir tab uses it, to close itself.
            when (label) {
                "Rekap Kasir" -> DocTabs.openScreen("RekapKasir", "Rekap Kasir") { tabId ->
                    val switcher = LocalRepositorySwitcher.current
                    // The view model is remembered inside the tab's content, so it lives as long
                    // as that tab stays composed and is not recreated on each recomposition of the
                    // tab.
                    val vm = remember {
                        // The view model is built from the session and from the repository
                        // switcher provided to the tab's composition.
                        RekapKasirViewModel(sessionManager, switcher)
                    }
                    // Going back closes this tab through DocTabs and leaves currentSubScreen
                    // unchanged.
                    RekapKasirScreen(vm, onBack = { DocTabs.closeScreen(tabId) })
                }
                "Diskon Override" -> DocTabs.openScreen("DiskonOverride", "Diskon Override") { _ ->
                    DiskonOverrideScreen()
                }
                "PPN Keluaran" -> DocTabs.openScreen("PPNKeluaran", "PPN Keluaran") { _ ->
                    PpnKeluaranScreen()
                }
                "PPN Masukan" -> DocTabs.openScreen("PPNMasukan", "PPN Masukan") { _ ->
                    PpnMasukanScreen()
                }
                "Jurnal List" -> DocTabs.openScreen("JurnalList", "Jurnal List") { _ ->
                    JurnalListScreen()
                }
                "Log Void" -> DocTabs.openScreen("VoidLog", "Log Void") { _ ->
                    VoidLogScreen()
                }
                else -> currentSubScreen.value = label
            }
        } else {
            // Without tabs, the label itself becomes the sub-screen key, the same way the mobile
            // menu does it.
            currentSubScreen.value = label
        }
    }

    // The outer card fills the width, with 20 dp of horizontal and 16 dp of vertical margin.
    FlatCard(modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp).fillMaxWidth()) {
        // Cards are laid out in rows of three. For example, 15 visible items give five full rows,
        // and 14 give four full rows plus a last row of two cards and one spacer.
        Column(modifier = Modifier.padding(40.dp)) {
            // Grid 3 kolom per baris
            visibleMenuItems.chunked(3).forEachIndexed { rowIndex, rowItems ->
                if (rowIndex > 0) Spacer(modifier = Modifier.height(34.dp))
                // Cards and spacers all take weight 1f, so each card gets a third of the row width
                // after the 34 dp gaps, even in a short last row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(34.dp)
                ) {
                    // Each card works out its own badge and appearance, the same way each mobile
                    // row does.
                    rowItems.forEach { item ->
                        val modulKey = laporanNameToModulKey(item.label)
                        // Same badge rule as the mobile list: the count is 0 unless badges are on
                        // both globally and for this module.
                        val badgeCount = if (desain.notifBadgesEnabled && desain.notifModuleEnabled(modulKey)) notifCounts.forKey(modulKey) else 0
                        // Without an override, cards use GridCardStandardWidth and
                        // GridCardStandardHeight instead of the mobile 200 by 120.
                        val app = reportAppearances[modulKey]
                        // Clicks go through openLaporan. With tabs on, six of these cards open a
                        // tab and the rest set currentSubScreen.
                        LaporanMenuCard(
                            item.label,
                            item.subtitle,
                            item.icon,
                            badgeCount = badgeCount,
                            modifier = Modifier.weight(1f),
                            customIconBytes = app?.iconBytes,
                            customIconBgColor = app?.iconBgColor ?: "",
                            customIconColor = app?.iconColor ?: "",
                            width = app?.bgWidth ?: GridCardStandardWidth,
                            height = app?.bgHeight ?: GridCardStandardHeight,
                            // Jendela laporan periode berlaku untuk kasir real.
                            windowDescription = if (isKasirRealMenu) kasirWindowDescMenu else null,
                            onClick = { openLaporan(item.label) }
                        )
                    }
                    // Fill remaining slots with empty spacers for alignment
                    repeat(3 - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }
}
