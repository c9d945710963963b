/*
 * Shows the transaction menu and routes each chosen entry to the place it opens. TransaksiMenuGrid
 * builds the entry list, keeps only entries allowed by the session's access rights and by
 * tampilMenu, and reports a tapped title. handleSubScreenSelected receives that title, and also
 * receives titles from pending MenuRequest entries. It then opens a DocTabs tab, pushes a
 * full-screen binding on the navigator, opens a separate window, or stores the title in
 * currentSubScreen. AnimatedContent turns a stored title into an inline screen whose back action
 * restores the menu title, and PlaceholderTransaksiScreen covers titles that have no screen of
 * their own.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.flow.first
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.akuntansi.jurnal.JurnalTransaksiScreen
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumScreen
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.laporan.stock.ui.PurchaseOrderScreen
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierFullScreenBinding
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.SPKFullScreenBinding
import snr.keikopos.feature.produksi.SPKScreen
import snr.keikopos.feature.sections.home_android.KonteksMenu
import snr.keikopos.feature.sections.home_android.MenuAndroidGrid
import snr.keikopos.feature.sections.home_android.MenuEntriAndroid
import snr.keikopos.feature.sections.home_android.sorotanSering
import snr.keikopos.feature.sections.home_android.tampilMenu
import snr.keikopos.feature.sections.home_android.warnaKartuMenu
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroFullScreenBinding
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroScreen
import snr.keikopos.feature.transaksi.expedisi.ExpedisiFullScreenBinding
import snr.keikopos.feature.transaksi.expedisi.ExpedisiScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pecah_stock.PecahStockFullScreenBinding
import snr.keikopos.feature.transaksi.pecah_stock.PecahStockScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.pembelian.PembelianScreen
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanWindowLauncher
import snr.keikopos.feature.transaksi.penjualan.SalesOrderFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.SalesOrderListFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.openSalesOrderListTab
import snr.keikopos.feature.transaksi.penjualan.openSalesOrderTab
import snr.keikopos.feature.transaksi.penjualan_android.PenjualanAndroidFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan_android.SalesOrderAndroidFullScreenBinding
import snr.keikopos.feature.transaksi.resep.ResepFullScreenBinding
import snr.keikopos.feature.transaksi.resep.ResepScreen
import snr.keikopos.feature.transaksi.resto.ReservasiFullScreenBinding
import snr.keikopos.feature.transaksi.resto.ReservasiScreen
import snr.keikopos.feature.transaksi.resto.RestoOrderFullScreenBinding
import snr.keikopos.feature.transaksi.resto.RestoOrderWindowLauncher
import snr.keikopos.feature.transaksi.resto.StockUsageFullScreenBinding
import snr.keikopos.feature.transaksi.resto.StockUsageScreen
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returbeli.ReturBeliScreen
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualScreen
import snr.keikopos.feature.transaksi.service_ticket.DiagnostikFullScreenBinding
import snr.keikopos.feature.transaksi.service_ticket.DiagnostikScreen
import snr.keikopos.feature.transaksi.service_ticket.ReminderServisFullScreenBinding
import snr.keikopos.feature.transaksi.service_ticket.ReminderServisScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceDashboardFullScreenBinding
import snr.keikopos.feature.transaksi.service_ticket.ServiceDashboardScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceHistoryFullScreenBinding
import snr.keikopos.feature.transaksi.service_ticket.ServiceHistoryScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketFullScreenBinding
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketScreen
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierFullScreenBinding
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.menuColumns
import snr.keikopos.global.menuVerticalSpacing

/**
 * Hosts the section. currentSubScreen holds either defaultTitle, which shows the grid, or the
 * title of the inline screen. Because it is remembered, it survives recomposition but starts again
 * at the menu when this composable leaves composition and comes back. onTitleChange receives every
 * value, including the menu title on first composition.
 */
@Composable
fun TransaksiSection(sessionManager: SessionManager, onTitleChange: (String) -> Unit = {}) {
    // currentOrThrow throws when no Voyager Navigator is provided above this composable, so the
    // section must always be composed inside one.
    val navigator = LocalNavigator.currentOrThrow
    // The menu title doubles as the state value that means "no sub-screen". The transition
    // direction and every back action compare against it, so an entry carrying this exact title
    // could not be told apart from the menu.
    val defaultTitle = "Menu Transaksi"
    var currentSubScreen by remember { mutableStateOf(defaultTitle) }
    // The production entry's label comes from the current cabang's uraianCabang, with orEmpty used
    // when there is no cabang. Both handleSubScreenSelected and the AnimatedContent branch compare
    // titles against labels.menuProduksi from this lookup.
    val labels = ProductionLabels.forCabang(sessionManager.currentCabang?.uraianCabang.orEmpty())

    // Opens the picked transaction menu entry as a tab, a full screen, or a sub-screen on wide layouts.
    fun handleSubScreenSelected(selected: String) {
        // Inline sub-screens are used only on a wide screen that is not a small tablet in
        // landscape. Without tabs, every other layout pushes the full-screen binding instead. For
        // example, a small tablet in landscape pushes PembelianFullScreenBinding even though it
        // reports a wide screen.
        val isWide = CommonUiDimens.isWideScreen() && !AppState.responsiveProfile.isSmallTabletLandscape()
        // The flag is read again on each selection, so a change to DocTabs.pakaiTab applies from
        // the next tap onward.
        val useTabs = DocTabs.pakaiTab
        // Conditions are tried from top to bottom: the fixed titles first, then
        // labels.menuProduksi, then the two catch-alls. If labels.menuProduksi ever equals one of
        // the fixed titles, the fixed branch takes that selection.
        when {
            // Penjualan never uses tabs or an inline sub-screen. It always opens a window or
            // pushes a screen, and it leaves currentSubScreen unchanged.
            selected == "Penjualan" -> {
                // A missing company gives a null tipeUsaha, which is not "F&B", so it takes the
                // general sales path.
                val tipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha
                if (tipeUsaha == "F&B") {
                    // F&B: buka window terpisah untuk order resto
                    if (RestoOrderWindowLauncher.isSupported()) RestoOrderWindowLauncher.openWindow()
                    else navigator.push(RestoOrderFullScreenBinding())
                } else {
                    // Preference order is: a separate window where the launcher supports one, then
                    // the desktop screen when a hardware keyboard is present and the platform is
                    // not Android, and otherwise the Android screen. For example, an Android
                    // tablet with a keyboard and no window support gets
                    // PenjualanAndroidFullScreenBinding.
                    if (PenjualanWindowLauncher.isSupported()) {
                        PenjualanWindowLauncher.openWindow()
                    } else if (AppState.isHardwareKeyboardAvailable() && !CommonUiDimens.isAndroid()) {
                        navigator.push(PenjualanFullScreenBinding())
                    } else {
                        navigator.push(PenjualanAndroidFullScreenBinding())
                    }
                }
            }
            // Because of the short-circuit in ||, openSalesOrderTab is called only when tabs are
            // on. When tabs are off, or when it returns false, the full screen is pushed. Sales
            // Order has no inline form at any width.
            selected == "Sales Order" -> {
                if (!useTabs || !openSalesOrderTab()) {
                    // The desktop or Android binding is chosen by platform alone; screen width
                    // plays no part here.
                    if (!CommonUiDimens.isAndroid()) navigator.push(SalesOrderFullScreenBinding())
                    else navigator.push(SalesOrderAndroidFullScreenBinding())
                }
            }
            // Follows the same tab-first fallback as Sales Order, but pushes one binding on every
            // platform.
            selected == "Daftar Sales Order" -> {
                if (!useTabs || !openSalesOrderListTab()) {
                    navigator.push(SalesOrderListFullScreenBinding())
                }
            }
            // This is the pattern for most entries below. With tabs, DocTabs.openScreen gets a tab
            // id, a label and a factory that ignores its tab id argument. Without tabs, narrow
            // layouts push the full-screen binding and wide layouts store the title. A stored
            // title must match a branch of AnimatedContent, or the placeholder is shown instead.
            selected == "Pembelian" -> {
                if (useTabs) {
                    DocTabs.openScreen("Pembelian", "Pembelian") { _ -> PembelianScreen() }
                } else {
                    if (!isWide) navigator.push(PembelianFullScreenBinding())
                    else currentSubScreen = "Pembelian"
                }
            }
            // In a tab this opens PurchaseOrderScreen. Without tabs, both the pushed binding and
            // the inline branch use the StokPerSupplier screen.
            selected == "Purchase Order" -> {
                if (useTabs) {
                    DocTabs.openScreen("PurchaseOrder", "Purchase Order") { _ -> PurchaseOrderScreen() }
                } else {
                    if (!isWide) navigator.push(StokPerSupplierFullScreenBinding())
                    else currentSubScreen = "Purchase Order"
                }
            }
            // Tab ids drop the spaces of the label ("ReturJual" for "Retur Jual"). The label is
            // what the tab shows and what the inline state stores.
            selected == "Retur Jual" -> {
                if (useTabs) {
                    DocTabs.openScreen("ReturJual", "Retur Jual") { _ -> ReturJualScreen() }
                } else {
                    if (!isWide) navigator.push(ReturJualFullScreenBinding())
                    else currentSubScreen = "Retur Jual"
                }
            }
            selected == "Retur Beli" -> {
                if (useTabs) {
                    DocTabs.openScreen("ReturBeli", "Retur Beli") { _ -> ReturBeliScreen() }
                } else {
                    if (!isWide) navigator.push(ReturBeliFullScreenBinding())
                    else currentSubScreen = "Retur Beli"
                }
            }
            selected == "Uang Muka Supplier" -> {
                if (useTabs) {
                    DocTabs.openScreen("UangMukaSupplier", "Uang Muka Supplier") { _ -> UangMukaSupplierScreen() }
                } else {
                    if (!isWide) navigator.push(UangMukaSupplierFullScreenBinding())
                    else currentSubScreen = "Uang Muka Supplier"
                }
            }
            selected == "Expedisi" -> {
                if (useTabs) {
                    DocTabs.openScreen("Expedisi", "Expedisi") { _ -> ExpedisiScreen() }
                } else {
                    if (!isWide) navigator.push(ExpedisiFullScreenBinding())
                    else currentSubScreen = "Expedisi"
                }
            }
            selected == "Bilyet Giro" -> {
                if (useTabs) {
                    DocTabs.openScreen("BilyetGiro", "Bilyet Giro") { _ -> BilyetGiroScreen() }
                } else {
                    if (!isWide) navigator.push(BilyetGiroFullScreenBinding())
                    else currentSubScreen = "Bilyet Giro"
                }
            }
            // The menu label "By Operasional" is paired with the BiayaOperasional tab id and
            // screens, so the label alone routes to them.
            selected == "By Operasional" -> {
                if (useTabs) {
                    DocTabs.openScreen("BiayaOperasional", "By Operasional") { _ -> BiayaOperasionalScreen() }
                } else {
                    if (!isWide) navigator.push(BiayaOperasionalFullScreenBinding())
                    else currentSubScreen = "By Operasional"
                }
            }
            selected == "Kas Keluar" -> {
                if (useTabs) {
                    DocTabs.openScreen("KasKeluar", "Kas Keluar") { _ -> KasKeluarScreen() }
                } else {
                    if (!isWide) navigator.push(KasKeluarFullScreenBinding())
                    else currentSubScreen = "Kas Keluar"
                }
            }
            selected == "Kas Masuk" -> {
                if (useTabs) {
                    DocTabs.openScreen("KasMasuk", "Kas Masuk") { _ -> KasMasukScreen() }
                } else {
                    if (!isWide) navigator.push(KasMasukFullScreenBinding())
                    else currentSubScreen = "Kas Masuk"
                }
            }
            // Piutang opens the receivables-receipt screens and Hutang opens the payables-payment
            // screens; the title is the only link between them.
            selected == "Piutang" -> {
                if (useTabs) {
                    DocTabs.openScreen("Piutang", "Piutang") { _ -> PenerimaanPiutangScreen() }
                } else {
                    if (!isWide) navigator.push(PenerimaanPiutangFullScreenBinding())
                    else currentSubScreen = "Piutang"
                }
            }
            selected == "Hutang" -> {
                if (useTabs) {
                    DocTabs.openScreen("Hutang", "Hutang") { _ -> PembayaranHutangScreen() }
                } else {
                    if (!isWide) navigator.push(PembayaranHutangFullScreenBinding())
                    else currentSubScreen = "Hutang"
                }
            }
            // The label "Transfer" routes to the TransferStock screens under the tab id
            // "Transfer".
            selected == "Transfer" -> {
                if (useTabs) {
                    DocTabs.openScreen("Transfer", "Transfer") { _ -> TransferStockScreen() }
                } else {
                    if (!isWide) navigator.push(TransferStockFullScreenBinding())
                    else currentSubScreen = "Transfer"
                }
            }
            selected == "Pecah Stok" -> {
                if (useTabs) {
                    DocTabs.openScreen("PecahStok", "Pecah Stok") { _ -> PecahStockScreen() }
                } else {
                    if (!isWide) navigator.push(PecahStockFullScreenBinding())
                    else currentSubScreen = "Pecah Stok"
                }
            }
            selected == "Stock Opname" -> {
                if (useTabs) {
                    DocTabs.openScreen("StockOpname", "Stock Opname") { _ -> StockOpnameScreen() }
                } else {
                    if (!isWide) navigator.push(StockOpnameFullScreenBinding())
                    else currentSubScreen = "Stock Opname"
                }
            }
            // The tab shows JurnalUmumScreen, while the wide inline branch shows
            // JurnalTransaksiScreen for the same title.
            selected == "Jurnal Umum" -> {
                if (useTabs) {
                    DocTabs.openScreen("JurnalUmum", "Jurnal Umum") { _ -> JurnalUmumScreen() }
                } else {
                    if (!isWide) navigator.push(JurnalUmumFullScreenBinding())
                    else currentSubScreen = "Jurnal Umum"
                }
            }
            selected == "Proses Jurnal" -> {
                if (useTabs) {
                    DocTabs.openScreen("ProsesJurnal", "Proses Jurnal") { _ -> ProsesJurnalScreen() }
                } else {
                    if (!isWide) navigator.push(ProsesJurnalFullScreenBinding())
                    else currentSubScreen = "Proses Jurnal"
                }
            }
            // Penggunaan Stok and Reservasi have no inline form. Without tabs they push their full
            // screen at every width, so their titles never reach currentSubScreen.
            selected == "Penggunaan Stok" -> {
                if (useTabs) {
                    DocTabs.openScreen("PenggunaanStok", "Penggunaan Stok") { _ -> StockUsageScreen() }
                } else {
                    navigator.push(StockUsageFullScreenBinding())
                }
            }
            selected == "Reservasi" -> {
                if (useTabs) {
                    DocTabs.openScreen("Reservasi", "Reservasi") { _ -> ReservasiScreen() }
                } else {
                    navigator.push(ReservasiFullScreenBinding())
                }
            }
            // The condition compares against a runtime value instead of a constant. The tab id
            // stays "SPK" while the visible label follows labels.menuProduksi, and the inline
            // state stores that label, which the matching AnimatedContent branch then checks.
            selected == labels.menuProduksi -> {
                if (useTabs) {
                    DocTabs.openScreen("SPK", labels.menuProduksi) { _ -> SPKScreen() }
                } else {
                    if (!isWide) navigator.push(SPKFullScreenBinding())
                    else currentSubScreen = labels.menuProduksi
                }
            }
            // The service entries all follow the standard pattern, each with its own tab id and
            // screen.
            selected == "Tiket Servis" -> {
                if (useTabs) {
                    DocTabs.openScreen("TiketServis", "Tiket Servis") { _ -> ServiceTicketScreen() }
                } else {
                    if (!isWide) navigator.push(ServiceTicketFullScreenBinding())
                    else currentSubScreen = "Tiket Servis"
                }
            }
            selected == "Diagnostik" -> {
                if (useTabs) {
                    DocTabs.openScreen("Diagnostik", "Diagnostik") { _ -> DiagnostikScreen() }
                } else {
                    if (!isWide) navigator.push(DiagnostikFullScreenBinding())
                    else currentSubScreen = "Diagnostik"
                }
            }
            selected == "Riwayat Servis" -> {
                if (useTabs) {
                    DocTabs.openScreen("RiwayatServis", "Riwayat Servis") { _ -> ServiceHistoryScreen() }
                } else {
                    if (!isWide) navigator.push(ServiceHistoryFullScreenBinding())
                    else currentSubScreen = "Riwayat Servis"
                }
            }
            selected == "Dashboard Servis" -> {
                if (useTabs) {
                    DocTabs.openScreen("DashboardServis", "Dashboard Servis") { _ -> ServiceDashboardScreen() }
                } else {
                    if (!isWide) navigator.push(ServiceDashboardFullScreenBinding())
                    else currentSubScreen = "Dashboard Servis"
                }
            }
            selected == "Reminder Servis" -> {
                if (useTabs) {
                    DocTabs.openScreen("ReminderServis", "Reminder Servis") { _ -> ReminderServisScreen() }
                } else {
                    if (!isWide) navigator.push(ReminderServisFullScreenBinding())
                    else currentSubScreen = "Reminder Servis"
                }
            }
            selected == "Resep" -> {
                if (useTabs) {
                    DocTabs.openScreen("Resep", "Resep") { _ -> ResepScreen() }
                } else {
                    if (!isWide) navigator.push(ResepFullScreenBinding())
                    else currentSubScreen = "Resep"
                }
            }
            // With tabs on, any title not matched above opens a placeholder tab whose id and label
            // are both that title, and tabContent closes it by that id. Without tabs, the else
            // stores the title as-is even on narrow screens, so it renders through the inline
            // placeholder branch.
            useTabs -> {
                DocTabs.openScreen(selected, selected) { tabId ->
                    tabContent(selected, tabId)
                }
            }
            else -> currentSubScreen = selected
        }
    }

    // Buka menu yang diminta dari tempat lain (pencarian/pintasan Home) seperti klik kartunya.
    val menuPending = MenuRequest.pending
    // The effect also runs on first composition, so a request that was already pending when the
    // section appeared is handled on entry. A non-null result from ambil is routed exactly like a
    // tap on its card.
    LaunchedEffect(menuPending) {
        MenuRequest.ambil(NavigationItem.Transaksi)?.let { handleSubScreenSelected(it) }
    }

    // The title follows the open sub-screen.
    LaunchedEffect(currentSubScreen) { onTitleChange(currentSubScreen) }

    // Direction depends only on whether the target is the menu. Every change here goes between the
    // menu and one screen, since the grid only sets a name and each screen only resets it.
    AnimatedContent(
        targetState = currentSubScreen,
        label = "TransaksiNav",
        transitionSpec = {
            if (targetState != defaultTitle) {
                // MENUJU HALAMAN BARU: Slide-In dari BAWAH ke ATAS
                (slideInVertically(initialOffsetY = { it }) + fadeIn()) togetherWith
                (slideOutVertically(targetOffsetY = { -it }) + fadeOut())
            } else {
                // KEMBALI KE MENU UTAMA: Slide-In dari ATAS ke BAWAH
                (slideInVertically(initialOffsetY = { -it }) + fadeIn()) togetherWith
                (slideOutVertically(targetOffsetY = { it }) + fadeOut())
            }
        }
    ) { screenName ->
        when (screenName) {
            // The grid's callback passes card titles unchanged, so the strings matched in
            // handleSubScreenSelected must stay equal to the titles built in TransaksiMenuGrid.
            defaultTitle -> TransaksiMenuGrid(sessionManager) { destination ->
                handleSubScreenSelected(destination)
            }

            "By Operasional" -> Box(Modifier.fillMaxSize()) {
                // Every screen returns by resetting the name, which shows the menu with the reverse
                // slide. Each is wrapped in a full-size Box so it fills the animated area.
                BiayaOperasionalScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Kas Keluar" -> Box(Modifier.fillMaxSize()) {
                KasKeluarScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Kas Masuk" -> Box(Modifier.fillMaxSize()) {
                KasMasukScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Piutang" -> Box(Modifier.fillMaxSize()) {
                PenerimaanPiutangScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Hutang" -> Box(Modifier.fillMaxSize()) {
                PembayaranHutangScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Transfer" -> Box(Modifier.fillMaxSize()) {
                TransferStockScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Pecah Stok" -> Box(Modifier.fillMaxSize()) {
                PecahStockScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Stock Opname" -> Box(Modifier.fillMaxSize()) {
                StockOpnameScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Jurnal Umum" -> Box(Modifier.fillMaxSize()) {
                // This inline branch draws JurnalTransaksiScreen, not the JurnalUmumScreen used
                // for the tab.
                JurnalTransaksiScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Proses Jurnal" -> Box(Modifier.fillMaxSize()) {
                ProsesJurnalScreen(onBack = { currentSubScreen = defaultTitle })
            }

            // Matching is done on the current value of labels.menuProduksi, which equals the title
            // stored by the production branch above.
            labels.menuProduksi -> Box(Modifier.fillMaxSize()) {
                SPKScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Tiket Servis" -> Box(Modifier.fillMaxSize()) {
                ServiceTicketScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Diagnostik" -> Box(Modifier.fillMaxSize()) {
                DiagnostikScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Riwayat Servis" -> Box(Modifier.fillMaxSize()) {
                ServiceHistoryScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Dashboard Servis" -> Box(Modifier.fillMaxSize()) {
                ServiceDashboardScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Reminder Servis" -> Box(Modifier.fillMaxSize()) {
                ReminderServisScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Resep" -> Box(Modifier.fillMaxSize()) {
                ResepScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Uang Muka Supplier" -> Box(Modifier.fillMaxSize()) {
                UangMukaSupplierScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Bilyet Giro" -> Box(Modifier.fillMaxSize()) {
                BilyetGiroScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Expedisi" -> Box(Modifier.fillMaxSize()) {
                ExpedisiScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Pembelian" -> Box(Modifier.fillMaxSize()) {
                PembelianScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Purchase Order" -> Box(Modifier.fillMaxSize()) {
                // The "Purchase Order" title shows StokPerSupplierScreen inline.
                StokPerSupplierScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Retur Jual" -> Box(Modifier.fillMaxSize()) {
                ReturJualScreen(onBack = { currentSubScreen = defaultTitle })
            }

            "Retur Beli" -> Box(Modifier.fillMaxSize()) {
                ReturBeliScreen(onBack = { currentSubScreen = defaultTitle })
            }

            else -> Box(Modifier.fillMaxSize()) {
                // Catches any name without a branch. The name becomes the title; the menu title
                // never reaches here because it matches first.
                PlaceholderTransaksiScreen(title = screenName, onBack = { currentSubScreen = defaultTitle })
            }
        }
    }
}

/** Generic tab for a menu label without its own screen. */
@Composable
private fun tabContent(title: String, tabId: String) = PlaceholderTransaksiScreen(title = title, onBack = { DocTabs.closeScreen(tabId) })

/**
 * Builds the entry list again whenever the access rights, location count, business type or icon
 * color change, then shows it in MenuAndroidGrid on narrow Android or in a LazyVerticalGrid
 * elsewhere. Each tap reports the entry title through onNavigate.
 */
@Composable
private fun TransaksiMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit,
) {
    // A null hak hides every entry whose check reads `hak != null && ...`. Purchase Order's check
    // reads `hak == null || ...`, so it is the only entry that survives a null hak.
    val hak = sessionManager.getCurrentHakAkses()
    val warnaIkon = MaterialTheme.colorScheme.onSurface
    // Business type of the current company, or null when there is no company. It selects labels,
    // feeds the menu context and keys the entry list.
    val bizTab = sessionManager.getCurrentPerusahaan()?.tipeUsaha
    // These labels are looked up by business type, while TransaksiSection looks up its labels by
    // cabang; the production entry's title comes from this lookup.
    val labels = ProductionLabels.get(bizTab)
    val repo = LocalRepositorySwitcher.current
    // The count starts at 0, so the first composition filters as if there were no locations. When
    // the first list of locations arrives, the count changes and menuItems is rebuilt.
    var lokasiCount by remember { mutableStateOf(0) }
    // Number of locations drives which menus are shown
    LaunchedEffect(Unit) {
        // first() takes only the first emission of the locations flow, and the effect is keyed on
        // Unit. Later changes to locations therefore do not update the count while this grid stays
        // composed.
        lokasiCount = repo.getLokasiRepository().getAll().first().size
    }
    // This is created on every recomposition. Its two inputs, bizTab and lokasiCount, are both
    // keys of the remember below, so the filter never sees a stale context.
    val kontekMenu = KonteksMenu(tipeUsaha = bizTab, lokasiCount = lokasiCount)
    // labels is not a key, but it depends only on bizTab, which is a key.
    val menuItems = remember(hak, lokasiCount, bizTab, warnaIkon) {
        // Each entry's access flag is computed here, and list order is display order. Permission
        // names do not always match titles: Transfer and Penggunaan Stok both check "Penggunaan",
        // Stock Opname checks "Penyesuaian", and all service entries except Diagnostik check
        // "ServiceTicket". The production entry's color is looked up under "SPK", whatever its
        // label says.
        listOf(
            TransaksiMenuItem("Penjualan", "Jual barang ke pelanggan.", Icons.Default.PointOfSale, listOf("POS", "Kasir"), warnaKartuMenu(NavigationItem.Transaksi, "Penjualan", warnaIkon), hak != null && hasPermission(hak, "Penjualan")),
            TransaksiMenuItem("Sales Order", "Pesanan pelanggan (SO).", Icons.AutoMirrored.Filled.Assignment, listOf("SO", "Pesanan"), warnaKartuMenu(NavigationItem.Transaksi, "Sales Order", warnaIkon), hak != null && hasPermission(hak, "SalesOrder")),
            TransaksiMenuItem("Pembelian", "Terima barang supplier.", Icons.Default.ShoppingCart, listOf("PO", "Stok"), warnaKartuMenu(NavigationItem.Transaksi, "Pembelian", warnaIkon), hak != null && hasPermission(hak, "Pembelian")),
            TransaksiMenuItem("Purchase Order", "Susun PO dari stok supplier.", Icons.AutoMirrored.Filled.Assignment, listOf("PO", "Pesan"), warnaKartuMenu(NavigationItem.Transaksi, "Purchase Order", warnaIkon), hak == null || hasPermission(hak, "LSStokStatus")),
            TransaksiMenuItem("Retur Jual", "Retur barang customer.", Icons.AutoMirrored.Outlined.Undo, listOf("RJL"), warnaKartuMenu(NavigationItem.Transaksi, "Retur Jual", warnaIkon), hak != null && hasPermission(hak, "ReturJual")),
            TransaksiMenuItem("Retur Beli", "Retur barang ke supplier.", Icons.AutoMirrored.Outlined.Redo, listOf("RBL"), warnaKartuMenu(NavigationItem.Transaksi, "Retur Beli", warnaIkon), hak != null && hasPermission(hak, "ReturBeli")),
            TransaksiMenuItem("Uang Muka Supplier", "DP / termin ke supplier.", Icons.Default.Payments, listOf("DP", "Termin"), warnaKartuMenu(NavigationItem.Transaksi, "Uang Muka Supplier", warnaIkon), hak != null && hasPermission(hak, "UangMukaSupplier")),
            TransaksiMenuItem("Expedisi", "Expedisi & ongkir.", Icons.Default.LocalShipping, listOf("EXP"), warnaKartuMenu(NavigationItem.Transaksi, "Expedisi", warnaIkon), hak != null && hasPermission(hak, "Expedisi")),
            TransaksiMenuItem("Bilyet Giro", "Kelola data Bilyet Giro.", Icons.AutoMirrored.Outlined.ReceiptLong, listOf("BG"), warnaKartuMenu(NavigationItem.Transaksi, "Bilyet Giro", warnaIkon), hak != null && hasPermission(hak, "BilyetGiro")),
            TransaksiMenuItem("Piutang", "Tagihan piutang customer.", Icons.AutoMirrored.Outlined.ReceiptLong, listOf("A/R"), warnaKartuMenu(NavigationItem.Transaksi, "Piutang", warnaIkon), hak != null && hasPermission(hak, "Piutang")),
            TransaksiMenuItem("Hutang", "Hutang ke supplier.", Icons.Outlined.RequestQuote, listOf("A/P"), warnaKartuMenu(NavigationItem.Transaksi, "Hutang", warnaIkon), hak != null && hasPermission(hak, "Hutang")),
            TransaksiMenuItem("Transfer", "Pindah stok antar lokasi.", Icons.Default.SwapHoriz, listOf("WHS"), warnaKartuMenu(NavigationItem.Transaksi, "Transfer", warnaIkon), hak != null && hasPermission(hak, "Penggunaan")),
            TransaksiMenuItem("Pecah Stok", "Konversi 1 barang jadi banyak.", Icons.AutoMirrored.Filled.CallSplit, listOf("Konversi"), warnaKartuMenu(NavigationItem.Transaksi, "Pecah Stok", warnaIkon), hak != null && hasPermission(hak, "PecahStock")),
            TransaksiMenuItem("Stock Opname", "Sesuaikan stok fisik.", Icons.Default.Inventory, listOf("Adj"), warnaKartuMenu(NavigationItem.Transaksi, "Stock Opname", warnaIkon), hak != null && hasPermission(hak, "Penyesuaian")),
            TransaksiMenuItem("By Operasional", "Biaya rutin operasional.", Icons.Outlined.Receipt, listOf("Ops"), warnaKartuMenu(NavigationItem.Transaksi, "By Operasional", warnaIkon), hak != null && hasPermission(hak, "ByOperasional")),
            TransaksiMenuItem("Kas Keluar", "Pencatatan pengeluaran kas.", Icons.Outlined.AttachMoney, listOf("KK"), warnaKartuMenu(NavigationItem.Transaksi, "Kas Keluar", warnaIkon), hak != null && hasPermission(hak, "KasKeluar")),
            TransaksiMenuItem("Kas Masuk", "Pencatatan penerimaan kas.", Icons.Outlined.Wallet, listOf("KM"), warnaKartuMenu(NavigationItem.Transaksi, "Kas Masuk", warnaIkon), hak != null && hasPermission(hak, "KasMasuk")),
            TransaksiMenuItem("Jurnal Umum", "Jurnal manual (double-entry).", Icons.AutoMirrored.Filled.NoteAdd, listOf("Acc", "Jurnal"), warnaKartuMenu(NavigationItem.Transaksi, "Jurnal Umum", warnaIkon), hak != null && hasPermission(hak, "JurnalUmum")),
            TransaksiMenuItem("Proses Jurnal", "Proses jurnal otomatis.", Icons.AutoMirrored.Filled.NoteAdd, listOf("Acc", "Auto"), warnaKartuMenu(NavigationItem.Transaksi, "Proses Jurnal", warnaIkon), hak != null && hasPermission(hak, "ProsesJurnal")),
            TransaksiMenuItem("Penggunaan Stok", "Stok terpakai harian.", Icons.Default.Inventory, listOf("Stok", "Used"), warnaKartuMenu(NavigationItem.Transaksi, "Penggunaan Stok", warnaIkon), hak != null && hasPermission(hak, "Penggunaan")),
            TransaksiMenuItem("Reservasi", "Kelola reservasi meja restoran.", Icons.Default.Inventory, listOf("Reservasi"), warnaKartuMenu(NavigationItem.Transaksi, "Reservasi", warnaIkon), hak != null && hasPermission(hak, "Reservasi")),
            TransaksiMenuItem(labels.menuProduksi, labels.subtitle, Icons.Default.PrecisionManufacturing, listOf("Prod"), warnaKartuMenu(NavigationItem.Transaksi, "SPK", warnaIkon), hak != null && hasPermission(hak, "SPK")),
            // ── Service center ─────────────────────────────────────────────
            TransaksiMenuItem("Tiket Servis", "Tiket servis perangkat.", Icons.Default.Build, listOf("Servis"), warnaKartuMenu(NavigationItem.Transaksi, "Tiket Servis", warnaIkon), hak != null && hasPermission(hak, "ServiceTicket")),
            TransaksiMenuItem("Diagnostik", "Checklist pemeriksaan servis.", Icons.AutoMirrored.Filled.FactCheck, listOf("Servis"), warnaKartuMenu(NavigationItem.Transaksi, "Diagnostik", warnaIkon), hak != null && hasPermission(hak, "Diagnostik")),
            TransaksiMenuItem("Riwayat Servis", "Riwayat & biaya per device.", Icons.Default.History, listOf("Servis"), warnaKartuMenu(NavigationItem.Transaksi, "Riwayat Servis", warnaIkon), hak != null && hasPermission(hak, "ServiceTicket")),
            TransaksiMenuItem("Dashboard Servis", "Antrian tiket per status.", Icons.Default.Assessment, listOf("Servis"), warnaKartuMenu(NavigationItem.Transaksi, "Dashboard Servis", warnaIkon), hak != null && hasPermission(hak, "ServiceTicket")),
            TransaksiMenuItem("Reminder Servis", "Jadwal servis berkala.", Icons.Default.Notifications, listOf("Servis"), warnaKartuMenu(NavigationItem.Transaksi, "Reminder Servis", warnaIkon), hak != null && hasPermission(hak, "ServiceTicket")),
            // ── Apotek ─────────────────────────────────────────────────────
            TransaksiMenuItem("Resep", "Resep dokter & etiket.", Icons.AutoMirrored.Outlined.ReceiptLong, listOf("Rsp", "Apotek"), warnaKartuMenu(NavigationItem.Transaksi, "Resep", warnaIkon), hak != null && hasPermission(hak, "Resep")),
        )
            .filter { it.hasAccess }
            .filter { item -> tampilMenu(NavigationItem.Transaksi, item.title, labels, kontekMenu) }
    }
    // On narrow Android the function hands off to MenuAndroidGrid and returns, so the
    // LazyVerticalGrid below is only built on other layouts. sorotanSering runs again only when
    // the entry list changes.
    if (CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen) {
        MenuAndroidGrid(
            items = menuItems.map { MenuEntriAndroid(it.title, it.description, it.icon, it.color) },
            onClick = { onNavigate(it) },
            set = remember(menuItems) { sorotanSering(menuItems.map { it.title }) },
        )
        return
    }
    // Wide screens get adaptive columns of at least 240dp and other screens at least 160dp. For
    // example, with Compose's Adaptive on an 800dp area with 16dp spacing, 160dp cells give
    // (800+16)/(160+16) = 4 columns before menuColumns is applied.
    val columns = when {
        CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen -> GridCells.Fixed(3)
        CommonUiDimens.isWideScreen -> GridCells.Adaptive(minSize = 240.dp)
        else -> GridCells.Adaptive(minSize = 160.dp)
    }
    val gridColumns = columns.menuColumns()
    val jarakAntarKolomGrid = CommonUiDimens.spacingMd
    // Row spacing is derived from the column spacing by menuVerticalSpacing, so it follows any
    // change to spacingMd.
    val jarakAntarBarisGrid = menuVerticalSpacing(jarakAntarKolomGrid)
    LazyVerticalGrid(
        columns = gridColumns,
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(jarakAntarBarisGrid),
        horizontalArrangement = Arrangement.spacedBy(jarakAntarKolomGrid),
    ) {
        // The title is the lazy item key, and LazyVerticalGrid rejects duplicate keys at runtime.
        // Titles must therefore stay unique, including labels.menuProduksi against the fixed
        // titles.
        items(menuItems, key = { it.title }) { item ->
            val dannyKey = remember(item.title) { dannyOpenKeyFor(item.title) }
            // The same remembered dannyKey goes to the card and to its modifier; both are
            // recalculated only when the title changes.
            MenuCardDanny(
                title = item.title,
                description = item.description,
                icon = item.icon,
                cardColor = item.color,
                dannyOpenKey = dannyKey,
                modifier = Modifier
                    .padding(bottom = CommonUiDimens.spacingMd)
                    .masterDannyTarget(dannyKey),
                keywords = item.keywords,
                enabled = item.hasAccess,
                onClick = { onNavigate(item.title) },
            )
        }
    }
}

/**
 * One grid entry. hasAccess is fixed when the list is built, and title serves as the routing
 * value, the lazy key and the displayed text.
 */
private data class TransaksiMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val keywords: List<String>,
    val color: Color,
    val hasAccess: Boolean,
)

/**
 * Fallback screen for titles without their own screen: a header row with a back button and the
 * title, then a full-width card that shows the title again.
 */
@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back runs the caller's onBack: DocTabs.closeScreen for a tab, or a return to the menu
            // for an inline sub-screen.
            CustomIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
                onClick = onBack,
                contentDescription = "Kembali",
                tint = MaterialTheme.colorScheme.primary,
                tooltip = "Kembali ke menu sebelumnya"
            )
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
        // Puts a small gap between the header row and the card.
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
    }
}
