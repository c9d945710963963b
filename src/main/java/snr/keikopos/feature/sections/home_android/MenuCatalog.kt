/*
 * Holds a fixed, in-memory catalogue of menu entries, each tied to a navigation section with a
 * title, a badge text, an icon and a colour, and offers read-only lookups over it. The colour
 * helpers find an entry by section and title. `WARNA_NETRAL` (`Color.Unspecified`) marks "no
 * colour of its own", and callers swap it for a fallback colour from the theme. `katalogBagian`
 * lists one section's entries and `cariMenu` does a plain text search. Nothing here changes state,
 * so every call reads the same list, which is built once when the file's properties are first
 * used.
 */
package snr.keikopos.feature.sections.home_android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.ui.graphics.Color
import snr.keikopos.feature.NavigationItem
import snr.keikopos.theme.appPrimary
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/** Warna netral = kartu memakai warna cadangan (ikut tema). */
val WARNA_NETRAL = Color.Unspecified

/** Warna katalog untuk menu di [bagian] berjudul [idKanonik]; null bila tidak ada. */
fun warnaMenu(bagian: NavigationItem, idKanonik: String): Color? =
    KATALOG_MENU.firstOrNull { it.bagian == bagian && it.title == idKanonik }?.warna

/** Warna grid Menu: nilai katalog, atau [cadangan] bila katalog = [WARNA_NETRAL]. */
fun warnaKartuMenu(bagian: NavigationItem, idKanonik: String, cadangan: Color): Color {
    // Linear scan of `KATALOG_MENU` that stops at the first entry whose section and title both
    // match, so if two entries share a section and title, only the earlier one's colour is ever
    // seen. It returns null when nothing matches, for example an unknown title or a title looked
    // up under the wrong section. The match is exact and case-sensitive. Each call walks the list
    // again, with no cache.
    val katalog = warnaMenu(bagian, idKanonik)
    // Both "no entry" (null) and "entry uses the neutral marker" collapse into `cadangan`, so the
    // grid always gets a concrete colour. Example: `(Transaksi, "Penjualan")` returns
    // `appPrimary`. `(Tools, "Settings")` has colour `WARNA_NETRAL`, so it gets `cadangan`. A
    // title not in the catalogue also gets `cadangan`. The `!= null` test comes first so the
    // neutral comparison never runs on null.
    return if (katalog != null && katalog != WARNA_NETRAL) katalog else cadangan
}

/** Netral diganti [cadangan]; null tetap null. */
fun warnaEntriSidebar(warna: Color?, cadangan: Color): Color? = when (warna) {
    // Unlike `warnaKartuMenu`, a null input is kept as null rather than replaced. The caller can
    // still tell "no catalogue colour" apart from "neutral colour resolved to the fallback" and
    // choose its own behaviour for the null case. Typically the input would be a `warnaMenu`
    // result.
    null -> null
    // `when` compares the value to `WARNA_NETRAL` by equality, so only a colour equal to
    // `Color.Unspecified` is replaced. Any other colour, including the copies with a lowered alpha
    // used in the catalogue, falls through to the `else` branch unchanged.
    WARNA_NETRAL -> cadangan
    else -> warna
}

/**
 * Filtering keeps the catalogue's declaration order, so a section's grid follows the order of the
 * list below. A section with no entries gives an empty list, not an error. Entries that share a
 * target stay as separate items; for example, several Servis entries all point at "ServiceTicket".
 * A new list is built on each call.
 */
fun katalogBagian(bagian: NavigationItem): List<MenuEntry> =
    KATALOG_MENU.filter { it.bagian == bagian }

/**
 * Case-insensitive substring search over the whole catalogue, with no ranking. Results come back
 * in catalogue order, and each entry appears at most once, however many of its fields match.
 */
fun cariMenu(kata: String): List<MenuEntry> {
    // Leading and trailing whitespace is dropped and the query is lowercased. Kotlin's
    // `lowercase()` uses the invariant locale, so the result does not depend on the device
    // language. Inner spaces are kept, so a query like "kas masuk" must appear with that exact
    // spacing.
    val q = kata.trim().lowercase()
    // An empty string is contained in every string, so without this guard an empty or all-space
    // query such as "   " would match every entry. Returning an empty list makes a cleared search
    // box show no results rather than the full catalogue.
    if (q.isBlank()) return emptyList()
    // Each entry's title, badge and section name are joined with single spaces and lowercased
    // before testing whether they contain the query. A query can therefore match in any one field,
    // or across the joining space between two fields. Entries whose badge is the empty string are
    // still found by title or section name. Example: " AUDIT " trims and lowercases to "audit",
    // which matches every entry whose title, badge or section name contains that word. The
    // haystack is rebuilt for every entry on every call.
    return KATALOG_MENU.filter { m ->
        "${m.title} ${m.badge} ${m.bagian.name}".lowercase().contains(q)
    }
}

/** Katalog menu lokal: sumber grid Menu, warna ikon, dan pencarian. */
val KATALOG_MENU = listOf(
    // ── Transaksi ──
    MenuEntry("Penjualan", NavigationItem.Transaksi, "Penjualan", "POS · Kasir", Icons.Default.PointOfSale, appPrimary, "Penjualan"),
    MenuEntry("Sales Order", NavigationItem.Transaksi, "Sales Order", "SO · Pesanan", Icons.AutoMirrored.Filled.Assignment, violet, "SalesOrder"),
    MenuEntry("Pembelian", NavigationItem.Transaksi, "Pembelian", "PO · Stok", Icons.Default.ShoppingCart, successSoft, "Pembelian"),
    MenuEntry("Purchase Order", NavigationItem.Transaksi, "Purchase Order", "PO · Pesan", Icons.AutoMirrored.Filled.Assignment, neonAqua, "LSStokStatus", aktif = false),
    MenuEntry("Retur Jual", NavigationItem.Transaksi, "Retur Jual", "RJL", Icons.AutoMirrored.Outlined.Undo, errorSoft, "ReturJual"),
    MenuEntry("Retur Beli", NavigationItem.Transaksi, "Retur Beli", "RBL", Icons.AutoMirrored.Outlined.Redo, orangeMaterial, "ReturBeli"),
    MenuEntry("Uang Muka Supplier", NavigationItem.Transaksi, "Uang Muka Supplier", "DP · Termin", Icons.Default.Payments, violet, "UangMukaSupplier"),
    MenuEntry("Expedisi", NavigationItem.Transaksi, "Expedisi", "EXP", Icons.Default.LocalShipping, neonAqua, "Expedisi"),
    MenuEntry("Bilyet Giro", NavigationItem.Transaksi, "Bilyet Giro", "BG", Icons.AutoMirrored.Outlined.ReceiptLong, orangeMaterial, "BilyetGiro"),
    MenuEntry("Piutang", NavigationItem.Transaksi, "Piutang", "A/R", Icons.AutoMirrored.Outlined.ReceiptLong, successSoft, "Piutang"),
    MenuEntry("Hutang", NavigationItem.Transaksi, "Hutang", "A/P", Icons.Outlined.RequestQuote, appPrimary, "Hutang"),
    MenuEntry("Transfer", NavigationItem.Transaksi, "Transfer", "WHS", Icons.Default.SwapHoriz, orangeSoft, "Penggunaan"),
    MenuEntry("Pecah Stok", NavigationItem.Transaksi, "Pecah Stok", "Konversi", Icons.AutoMirrored.Filled.CallSplit, orangeSoft, "PecahStock"),
    MenuEntry("Stock Opname", NavigationItem.Transaksi, "Stock Opname", "Adj", Icons.Default.Inventory, neonAqua, "Penyesuaian"),
    MenuEntry("By Operasional", NavigationItem.Transaksi, "By Operasional", "Ops", Icons.Outlined.Receipt, neonAqua, "ByOperasional"),
    MenuEntry("Kas Keluar", NavigationItem.Transaksi, "Kas Keluar", "KK", Icons.Outlined.AttachMoney, errorSoft, "KasKeluar"),
    MenuEntry("Kas Masuk", NavigationItem.Transaksi, "Kas Masuk", "KM", Icons.Outlined.Wallet, successSoft, "KasMasuk"),
    MenuEntry("Jurnal Umum", NavigationItem.Transaksi, "Jurnal Umum", "Acc · Jurnal", Icons.AutoMirrored.Filled.NoteAdd, neonAqua, "JurnalUmum"),
    MenuEntry("Proses Jurnal", NavigationItem.Transaksi, "Proses Jurnal", "Acc · Auto", Icons.AutoMirrored.Filled.NoteAdd, violet, "ProsesJurnal"),
    MenuEntry("Penggunaan Stok", NavigationItem.Transaksi, "Penggunaan Stok", "Stok · Used", Icons.Default.Inventory, orangeMaterial, "Penggunaan"),
    MenuEntry("Reservasi", NavigationItem.Transaksi, "Reservasi", "Reservasi", Icons.Default.Inventory, neonAqua, "Reservasi"),
    // ── Produksi ──
    MenuEntry(
        "SPK", NavigationItem.Transaksi, "SPK", "Prod", Icons.Default.PrecisionManufacturing,
        neonAqua.copy(alpha = 0.8f), "SPK",
        labelProduksi = LabelProduksi.MENU_PRODUKSI,
    ),
    // ── Servis ──
    MenuEntry("Tiket Servis", NavigationItem.Transaksi, "Tiket Servis", "Servis", Icons.Default.Build, neonAqua, "ServiceTicket"),
    MenuEntry("Diagnostik", NavigationItem.Transaksi, "Diagnostik", "Servis", Icons.AutoMirrored.Filled.FactCheck, violet, "Diagnostik"),
    MenuEntry("Riwayat Servis", NavigationItem.Transaksi, "Riwayat Servis", "Servis", Icons.Default.History, orangeMaterial, "ServiceTicket"),
    MenuEntry("Dashboard Servis", NavigationItem.Transaksi, "Dashboard Servis", "Servis", Icons.Default.Assessment, successSoft, "ServiceTicket"),
    MenuEntry("Reminder Servis", NavigationItem.Transaksi, "Reminder Servis", "Servis", Icons.Default.Notifications, orangeMaterial, "ServiceTicket"),
    MenuEntry("Resep", NavigationItem.Transaksi, "Resep", "Rsp · Apotek", Icons.AutoMirrored.Outlined.ReceiptLong, neonAqua, "Resep"),
    // ── Master Data ──
    MenuEntry("Barang", NavigationItem.MasterData, "Barang", "Inv · Stok", Icons.Default.Inventory2, appPrimary, "Barang"),
    MenuEntry("Device", NavigationItem.MasterData, "Device", "Dev", Icons.Default.Computer, orangeMaterial, "Device"),
    MenuEntry("Mekanik", NavigationItem.MasterData, "Mekanik", "Mek · Teknisi", Icons.Default.Build, successSoft, "Mekanik"),
    MenuEntry("Garansi", NavigationItem.MasterData, "Garansi", "Gar · Warranty", Icons.Default.Verified, neonAqua, "Warranty"),
    MenuEntry("Jenis", NavigationItem.MasterData, "Jenis", "Kat", Icons.Default.Category, successSoft, "Jenis"),
    MenuEntry("BOM", NavigationItem.MasterData, "BOM", "Prod", Icons.AutoMirrored.Filled.ListAlt, WARNA_NETRAL, "BOM", labelProduksi = LabelProduksi.BOM),
    MenuEntry("Customer", NavigationItem.MasterData, "Customer", "Mbr", Icons.Outlined.People, neonAqua, "Customer"),
    MenuEntry("Supplier", NavigationItem.MasterData, "Supplier", "Log", Icons.Outlined.LocalShipping, violet, "Supplier"),
    MenuEntry("Rekanan", NavigationItem.MasterData, "Rekanan", "Rek · Partner", Icons.Outlined.Handshake, neonAqua, "Rekanan"),
    MenuEntry("Meja", NavigationItem.MasterData, "Meja", "Mja", Icons.Default.TableChart, orangeMaterial, "Meja"),
    MenuEntry("Perusahaan", NavigationItem.MasterData, "Perusahaan", "Id", Icons.Default.Business, WARNA_NETRAL, "Perusahaan"),
    MenuEntry("Lokasi", NavigationItem.MasterData, "Lokasi", "Out", Icons.Default.Storefront, errorSoft, "Lokasi"),
    MenuEntry("User", NavigationItem.MasterData, "User", "Acc", Icons.Outlined.Person, errorSoft, "Users"),
    MenuEntry("Hak Akses", NavigationItem.MasterData, "Hak Akses", "Sec", Icons.Default.Security, WARNA_NETRAL, "Akses"),
    MenuEntry("EDC", NavigationItem.MasterData, "EDC", "Pay · Non-Tunai", Icons.Default.CreditCard, appPrimary, "EDC"),
    MenuEntry("Biaya", NavigationItem.MasterData, "Biaya", "Ops", Icons.Outlined.Receipt, successSoft, "Biaya"),
    MenuEntry("CoA", NavigationItem.MasterData, "CoA", "Acc · Akun", Icons.Default.AccountBalance, neonAqua, "CoA"),
    MenuEntry("Connected CoA", NavigationItem.MasterData, "Connected CoA", "Acc · Link", Icons.Default.Link, violet, "ConnectedAccount"),
    MenuEntry("PPOB", NavigationItem.MasterData, "PPOB", "Pulsa · Margin", Icons.Default.Payments, neonAqua, "PpobHarga"),
    // ── Tools ──
    MenuEntry("Settings", NavigationItem.Tools, "Settings", "Cfg", Icons.Default.Settings, WARNA_NETRAL, "Setting"),
    MenuEntry("Kelola Database", NavigationItem.Tools, "KelolaDB", "DB", Icons.Default.Storage, neonAqua, "KelolaDB"),
    MenuEntry("Export / Import", NavigationItem.Tools, "ExportImport", "Data", Icons.Default.FileDownload, successSoft, "ExportImport"),
    MenuEntry("Sync Data", NavigationItem.Tools, "Sync Data", "Cloud", Icons.Default.Sync, appPrimary, "SyncData"),
    MenuEntry("Force Sync", NavigationItem.Tools, "ForceSyncChoices", "Force", Icons.Default.CloudDownload, successSoft, "SyncData"),
    MenuEntry("Cetak Barcode", NavigationItem.Tools, "CetakBarcode", "Print", Icons.Default.Print, successSoft, "PrinterTest"),
    MenuEntry("Cetak Label Harga", NavigationItem.Tools, "CetakLabelHarga", "Harga", Icons.Default.Print, successSoft, "PrinterTest"),
    MenuEntry("Test Printer", NavigationItem.Tools, "PrinterTest", "Print", Icons.Default.Print, successSoft, "PrinterTest"),
    MenuEntry("Tutup Buku", NavigationItem.Tools, "TutupBuku", "Akunting", Icons.Default.Lock, orangeSoft, "ProsesJurnal"),
    MenuEntry("Jurnal Penutup", NavigationItem.Tools, "JurnalPenutup", "Tahunan", Icons.Default.AccountBalance, orangeMaterial.copy(alpha = 0.8f), "ProsesJurnal"),
    MenuEntry("Cek Jurnal", NavigationItem.Tools, "CekJurnal", "Audit", Icons.Default.Search, orangeSoft.copy(alpha = 0.8f), "JurnalList"),
    MenuEntry("Cross-Check", NavigationItem.Tools, "CrossCheck", "Audit", Icons.AutoMirrored.Filled.FactCheck, orangeMaterial, "JurnalList"),
    MenuEntry("Selisih Stok", NavigationItem.Tools, "SelisihStok", "Audit", Icons.Default.Search, orangeMaterial, "Barang"),
    MenuEntry("About", NavigationItem.Tools, "About", "Info", Icons.Default.Info, neonAqua, null),
    // ── Laporan ──
    MenuEntry("Rekap Kasir", NavigationItem.Laporan, "Rekap Kasir", "", Icons.Default.Assessment, appPrimary, null),
    MenuEntry("Log Void", NavigationItem.Laporan, "Log Void", "", Icons.Default.Block, WARNA_NETRAL, null),
    MenuEntry("Diskon Override", NavigationItem.Laporan, "Diskon Override", "", Icons.Default.Percent, WARNA_NETRAL, null),
    MenuEntry("Jurnal List", NavigationItem.Laporan, "Jurnal List", "", Icons.AutoMirrored.Filled.ListAlt, violet, null),
    MenuEntry("PPN Keluaran", NavigationItem.Laporan, "PPN Keluaran", "", Icons.Default.RequestQuote, appPrimary, null),
    MenuEntry("PPN Masukan", NavigationItem.Laporan, "PPN Masukan", "", Icons.Default.RequestQuote, appPrimary, null),
    MenuEntry("Stok", NavigationItem.Laporan, "Stok", "", Icons.Default.Search, neonAqua, null),
    MenuEntry("Nilai Stok", NavigationItem.Laporan, "Nilai Stok", "", Icons.Default.Payments, neonAqua, null),
    MenuEntry("Mutasi Stok", NavigationItem.Laporan, "Mutasi Stok", "", Icons.Default.SwapHoriz, neonAqua, null),
    MenuEntry("Kartu Piutang", NavigationItem.Laporan, "Kartu Piutang", "", Icons.AutoMirrored.Filled.ReceiptLong, neonAqua, null),
    MenuEntry("Kartu Hutang", NavigationItem.Laporan, "Kartu Hutang", "", Icons.Default.RequestQuote, violet, null),
    MenuEntry("Rekap per Nota", NavigationItem.Laporan, "Rekap per Nota", "", Icons.AutoMirrored.Filled.ListAlt, appPrimary, null),
    MenuEntry("Penjualan Per Item", NavigationItem.Laporan, "Penjualan Per Item", "", Icons.Default.PointOfSale, appPrimary, null),
    MenuEntry("Penjualan Bulanan per Tahun", NavigationItem.Laporan, "Penjualan Bulanan per Tahun", "", Icons.Default.CalendarMonth, appPrimary, null),
    MenuEntry("Penjualan Harian per Bulan", NavigationItem.Laporan, "Penjualan Harian per Bulan", "", Icons.Default.Today, appPrimary, null),
    MenuEntry("Neraca - Skontro", NavigationItem.Laporan, "Neraca - Skontro", "", Icons.Default.AccountBalance, violet, null),
    MenuEntry("Laba Rugi", NavigationItem.Laporan, "Laba Rugi", "", Icons.Default.Search, violet, null),
)
