package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.NoteAdd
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.sections.home_android.KonteksMenu
import snr.keikopos.feature.sections.home_android.MenuAndroidGrid
import snr.keikopos.feature.sections.home_android.MenuEntriAndroid
import snr.keikopos.feature.sections.home_android.sorotanSering
import snr.keikopos.feature.sections.home_android.tampilMenu
import snr.keikopos.feature.sections.home_android.warnaKartuMenu
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.menuColumns
import snr.keikopos.global.menuVerticalSpacing

/**
 * Builds the Transaksi menu from a fixed list, keeping only the entries the current user may open
 * and that fit the business type and location count.
 */
@Composable
private fun TransaksiMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit,
) {
    // A null result hides every entry whose access check requires a non-null permission set.
    val hak = sessionManager.getCurrentHakAkses()
    val warnaIkon = MaterialTheme.colorScheme.onSurface
    val bizTab = sessionManager.getCurrentPerusahaan()?.tipeUsaha
    // The production entry's title and subtitle come from these labels, so its title changes with
    // the business type. Its card colour is looked up under the fixed name "SPK" so it stays the
    // same whatever the label says.
    val labels = ProductionLabels.get(bizTab)
    val repo = LocalRepositorySwitcher.current
    var lokasiCount by remember { mutableStateOf(0) }
    // Number of locations drives which menus are shown
    LaunchedEffect(Unit) {
        // Reads only the first emission of the location list. The menu first composes with a count
        // of zero and is filtered again once this value arrives. Later changes to the locations
        // are not picked up by this effect.
        lokasiCount = repo.getLokasiRepository().getAll().first().size
    }
    val kontekMenu = KonteksMenu(tipeUsaha = bizTab, lokasiCount = lokasiCount)
    // These keys must cover everything the list depends on. The permissions, location count,
    // business type and icon colour are keys. The labels and the menu context are rebuilt from the
    // business type and location count, so they stay in step without being keys themselves.
    val menuItems = remember(hak, lokasiCount, bizTab, warnaIkon) {
        // Most entries need a non-null permission set that includes the named permission. A null
        // permission set hides them. Transfer and Penggunaan Stok both check "Penggunaan", and the
        // service entries share "ServiceTicket".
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
    // Narrow Android screens use the compact grid and return here. The grid below serves only wide
    // screens and non-Android targets.
    if (CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen) {
        MenuAndroidGrid(
            items = menuItems.map { MenuEntriAndroid(it.title, it.description, it.icon, it.color) },
            onClick = { onNavigate(it) },
            set = remember(menuItems) { sorotanSering(menuItems.map { it.title }) },
        )
        return
    }
    // Wide screens use 240dp minimum cells and other screens use 160dp. For example, a 1000dp
    // width fits four cells of at least 240dp.
    val columns = when {
        CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen -> GridCells.Fixed(3)
        CommonUiDimens.isWideScreen -> GridCells.Adaptive(minSize = 240.dp)
        else -> GridCells.Adaptive(minSize = 160.dp)
    }
    val gridColumns = columns.menuColumns()
    val jarakAntarKolomGrid = CommonUiDimens.spacingMd
    // Row spacing is derived from the column spacing, so changing spacingMd moves both gaps
    // together.
    val jarakAntarBarisGrid = menuVerticalSpacing(jarakAntarKolomGrid)
    LazyVerticalGrid(
        columns = gridColumns,
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(jarakAntarBarisGrid),
        horizontalArrangement = Arrangement.spacedBy(jarakAntarKolomGrid),
    ) {
        // Titles serve as lazy-grid keys and as the value passed to onNavigate. They must be
        // unique across the list, including the production label, or the grid throws on a
        // duplicate key.
        items(menuItems, key = { it.title }) { item ->
            val dannyKey = remember(item.title) { dannyOpenKeyFor(item.title) }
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
 * One menu card. The title is both its display text and its navigation target.
 */
private data class TransaksiMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val keywords: List<String>,
    val color: Color,
    val hasAccess: Boolean,
)
