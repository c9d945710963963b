package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumScreen
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.laporan.stock.ui.PurchaseOrderScreen
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierFullScreenBinding
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.SPKFullScreenBinding
import snr.keikopos.feature.produksi.SPKScreen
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
import snr.keikopos.global.CommonUiDimens

@Composable
fun TransaksiSection(sessionManager: SessionManager, onTitleChange: (String) -> Unit = {}) {
    // This throws if the section is composed outside a Voyager navigator.
    val navigator = LocalNavigator.currentOrThrow
    val defaultTitle = "Menu Transaksi"
    // This holds either the default title or the last label chosen on a wide layout. It is
    // remembered across recompositions, not across leaving the section.
    var currentSubScreen by remember { mutableStateOf(defaultTitle) }
    // A missing branch is passed as an empty description, so the labels are still built with no
    // branch selected.
    val labels = ProductionLabels.forCabang(sessionManager.currentCabang?.uraianCabang.orEmpty())

    // Opens the picked transaction menu entry as a tab, a full screen, or a sub-screen on wide layouts.
    fun handleSubScreenSelected(selected: String) {
        // A small tablet in landscape counts as narrow even when the screen reports as wide. Such
        // devices push full screens instead of showing a sub-screen inline.
        val isWide = CommonUiDimens.isWideScreen() && !AppState.responsiveProfile.isSmallTabletLandscape()
        // The tab setting is read once for each selection. Every branch below uses this same value
        // even if it changes during the call.
        val useTabs = DocTabs.pakaiTab
        when {
            // Penjualan ignores both the tab setting and the width check. It always opens a
            // separate window or pushes a full screen.
            selected == "Penjualan" -> {
                val tipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha
                // This needs an exact match on "F&B". A null company or business type takes the
                // general sales path.
                if (tipeUsaha == "F&B") {
                    // F&B: buka window terpisah untuk order resto
                    if (RestoOrderWindowLauncher.isSupported()) RestoOrderWindowLauncher.openWindow()
                    else navigator.push(RestoOrderFullScreenBinding())
                } else {
                    // A separate sales window is preferred whenever the platform supports one.
                    // Pushed screens are only a fallback.
                    if (PenjualanWindowLauncher.isSupported()) {
                        PenjualanWindowLauncher.openWindow()
                    } else if (AppState.isHardwareKeyboardAvailable() && !CommonUiDimens.isAndroid()) {
                        navigator.push(PenjualanFullScreenBinding())
                    } else {
                        navigator.push(PenjualanAndroidFullScreenBinding())
                    }
                }
            }
            selected == "Sales Order" -> {
                // openSalesOrderTab runs only when tabs are enabled, because the ||
                // short-circuits. If it returns false, the code falls back to pushing a full
                // screen, just as it does with tabs off.
                if (!useTabs || !openSalesOrderTab()) {
                    if (!CommonUiDimens.isAndroid()) navigator.push(SalesOrderFullScreenBinding())
                    else navigator.push(SalesOrderAndroidFullScreenBinding())
                }
            }
            selected == "Daftar Sales Order" -> {
                // This works like Sales Order: a full screen is pushed only when tabs are off or
                // the list tab fails to open. There is no Android variant here.
                if (!useTabs || !openSalesOrderListTab()) {
                    navigator.push(SalesOrderListFullScreenBinding())
                }
            }
            selected == "Pembelian" -> {
                if (useTabs) {
                    // The first argument is the tab id and the second is the title shown on the
                    // tab. The ids here leave out the spaces that the menu labels contain.
                    DocTabs.openScreen("Pembelian", "Pembelian") { _ -> PembelianScreen() }
                } else {
                    // Wide layouts keep the menu label as the sub-screen key, so this string must
                    // stay the same as the menu entry text.
                    if (!isWide) navigator.push(PembelianFullScreenBinding())
                    else currentSubScreen = "Pembelian"
                }
            }
            selected == "Purchase Order" -> {
                if (useTabs) {
                    // With tabs on this opens PurchaseOrderScreen. On narrow layouts without tabs
                    // it pushes StokPerSupplierFullScreenBinding instead.
                    DocTabs.openScreen("PurchaseOrder", "Purchase Order") { _ -> PurchaseOrderScreen() }
                } else {
                    if (!isWide) navigator.push(StokPerSupplierFullScreenBinding())
                    else currentSubScreen = "Purchase Order"
                }
            }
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
            selected == "By Operasional" -> {
                if (useTabs) {
                    // The tab id is "BiayaOperasional", while the title keeps the short menu label
                    // "By Operasional".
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
            // With tabs off, Penggunaan Stok always pushes a full screen, because it has no
            // wide-layout sub-screen branch.
            selected == "Penggunaan Stok" -> {
                if (useTabs) {
                    DocTabs.openScreen("PenggunaanStok", "Penggunaan Stok") { _ -> StockUsageScreen() }
                } else {
                    navigator.push(StockUsageFullScreenBinding())
                }
            }
            // Reservasi is like Penggunaan Stok: with tabs off it is always pushed full screen,
            // whatever the width.
            selected == "Reservasi" -> {
                if (useTabs) {
                    DocTabs.openScreen("Reservasi", "Reservasi") { _ -> ReservasiScreen() }
                } else {
                    navigator.push(ReservasiFullScreenBinding())
                }
            }
            // This compares against a label that depends on the branch, not a fixed string.
            // Because it comes after the fixed-name branches, any fixed name that equals the label
            // wins over it.
            selected == labels.menuProduksi -> {
                if (useTabs) {
                    // The tab id stays "SPK" while the title follows the branch label, so the same
                    // production tab is opened under whichever name the branch uses.
                    DocTabs.openScreen("SPK", labels.menuProduksi) { _ -> SPKScreen() }
                } else {
                    if (!isWide) navigator.push(SPKFullScreenBinding())
                    else currentSubScreen = labels.menuProduksi
                }
            }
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
            // Any label that matches none of the branches above ends up here. With tabs on, it
            // opens a generic tab whose id and title are both the raw label. With tabs off, the
            // label becomes the current sub-screen whatever the screen width. The branches are
            // checked top to bottom, so a new entry must be added above this line to get its own
            // handling.
            useTabs -> {
                DocTabs.openScreen(selected, selected) { tabId ->
                    tabContent(selected, tabId)
                }
            }
            else -> currentSubScreen = selected
        }
    }

}
