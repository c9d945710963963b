/*
 * Builds the reports area of the app: a section that switches between a menu of report groups and
 * dedicated report screens, a filter dialog, and the code that turns a report name plus filter
 * values into HTML or an XLSX file. LaporanSection owns the name of the open sub-screen.
 * LaporanMenuContent owns every filter value, resets them in openFilter before showing
 * ReportFilterDialog, and on confirmation packs them into a FilterLaporan for generateLaporan.
 * generateLaporan runs on the IO dispatcher and tries, in order, the Daftar Produk and Laporan
 * Pajak jobs, the accounting export or HTML, and then the list reports from dataLaporan. A
 * non-null result opens ReportViewer, while Excel output is written to the temp folder and opened,
 * returning null so no viewer appears. Report names are plain strings matched exactly in several
 * places, so a menu name must equal the branch that handles it.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.ReportFilterDialog
import snr.keikopos.feature.laporan.ReportItem
import snr.keikopos.feature.laporan.ReportLinkItem
import snr.keikopos.feature.laporan.ReportSectionComponent
import snr.keikopos.feature.laporan.akuntasi.buildArusKasHtml
import snr.keikopos.feature.laporan.akuntasi.buildLabaRugiMultiBulanHtml
import snr.keikopos.feature.laporan.akuntasi.buildPerubahanModalHtml
import snr.keikopos.feature.laporan.custom.ui.CustomReportScreen
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.farmasi.dataLaporanFarmasiServis
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.html_builder.buildBukuBesarHtml
import snr.keikopos.feature.laporan.html_builder.buildLabaRugiHtml
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.feature.laporan.html_builder.buildNeracaHtml
import snr.keikopos.feature.laporan.html_builder.buildNeracaMutasiHtml
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.feature.laporan.kartu.MutasiKartu
import snr.keikopos.feature.laporan.kartu.MutasiLawan
import snr.keikopos.feature.laporan.kartu.generateKartuHutang
import snr.keikopos.feature.laporan.kartu.saldoTerkunci
import snr.keikopos.feature.laporan.kartu.susunKartuMutasi
import snr.keikopos.feature.laporan.kartu.tanggalSaldoAwal
import snr.keikopos.feature.laporan.master.generateBiayaOperasional
import snr.keikopos.feature.laporan.master.generateDaftarCustomer
import snr.keikopos.feature.laporan.master.generateDaftarHutang
import snr.keikopos.feature.laporan.master.generateDaftarPiutang
import snr.keikopos.feature.laporan.master.generateDaftarSupplier
import snr.keikopos.feature.laporan.master.generateHutangJatuhTempo
import snr.keikopos.feature.laporan.master.generatePembayaranHutang
import snr.keikopos.feature.laporan.master.generatePenerimaanPiutang
import snr.keikopos.feature.laporan.master.generatePiutangJatuhTempo
import snr.keikopos.feature.laporan.pembelian.generateGroupByNota
import snr.keikopos.feature.laporan.pembelian.generateGroupByUser
import snr.keikopos.feature.laporan.pembelian.generatePembelianByBarang
import snr.keikopos.feature.laporan.pembelian.generatePembelianByNotaFull
import snr.keikopos.feature.laporan.pembelian.generatePembelianBySupplier
import snr.keikopos.feature.laporan.pembelian.generatePembelianBySupplierGrouped
import snr.keikopos.feature.laporan.penjualan.SalesGroupRow
import snr.keikopos.feature.laporan.penjualan.generatePenjualanPerCustomer
import snr.keikopos.feature.laporan.penjualan.itemPenjualan
import snr.keikopos.feature.laporan.penjualan.kelompokPenjualan
import snr.keikopos.feature.laporan.penjualan.susunCaraBayar
import snr.keikopos.feature.laporan.penjualan.susunPenjualanPerItem
import snr.keikopos.feature.laporan.penjualan.susunRingkasanPenjualan
import snr.keikopos.feature.laporan.penjualan.susunTransaksiTukarPoint
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.stock.buildKartuStockData
import snr.keikopos.feature.laporan.stock.hitungStokPerSupplier
import snr.keikopos.feature.laporan.produksi.dataLaporanUnitProduksi
import snr.keikopos.feature.laporan.stock.kartuStockToListReportData
import snr.keikopos.feature.laporan.transaksi.dataLaporanTransaksi
import snr.keikopos.feature.laporan.stock.susunStokPerSupplier
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierScreen
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.ReportViewer
import snr.keikopos.services.rememberFileDownloader
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.saldo.SaldoAwalPihak
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

// Nama-nama sub-laporan khusus.
private const val NAMA_STOK_SUPPLIER_INTERAKTIF = "Stok per Supplier (Interaktif)"
/**
 * openFilter compares against the literal "Custom Report" instead of this constant, and the menu
 * item also uses the literal, so all three must stay equal for the item to reach
 * CustomReportScreen.
 */
private const val NAMA_CUSTOM_REPORT = "Custom Report"

// Sub-laporan khusus yang dibuka sebagai sub-screen di dalam section ini.
private val SUB_LAPORAN_KHUSUS = setOf(
    "Rekap Kasir",
    "Log Void",
    "Diskon Override",
    "Jurnal List",
    "PPN Keluaran",
    "PPN Masukan",
    NAMA_STOK_SUPPLIER_INTERAKTIF,
    NAMA_CUSTOM_REPORT
)

/**
 * Keeps one piece of state, the name of the open sub-screen, and renders either the report menu or
 * the matching dedicated screen. The menu changes that state through the callbacks passed to
 * laporanNavContent, and a pending menu request can also set it directly.
 */
@Composable
fun LaporanSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    // Null shows the menu. Any other value is a report name that laporanNavContent matches
    // exactly, and a name with no branch there also falls back to the menu.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Jadikan layar detail/sub-laporan sebagai "layar dalam" agar tombol Android Back
    // menutupnya kembali ke daftar laporan alih-alih keluar aplikasi.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    // Copies whether a sub-screen is open into the global AppState after the composition in which
    // currentSubScreen changed, not during it. The key makes it run again on every change.
    LaunchedEffect(currentSubScreen) { AppState.subScreenOpen = currentSubScreen != null }

    // Permintaan menu tertunda yang menunjuk sub-laporan khusus: ambil permintaannya
    // lalu buka layar sub-laporan tersebut.
    val permintaanLaporan = MenuRequest.pending
    // Keyed on the pending request read during composition, so the effect runs again each time
    // MenuRequest.pending changes to a different value.
    LaunchedEffect(permintaanLaporan) {
        // Peeks at the request for the Laporan item without taking it. When there is no request
        // for this item, the effect ends with nothing changed.
        val nama = MenuRequest.intip(NavigationItem.Laporan) ?: return@LaunchedEffect
        // Only dedicated screens are claimed here: the request is taken with ambil and the
        // sub-screen is opened. Other report names are left in place for the effect in
        // LaporanMenuContent, which passes the pending name to openFilter.
        if (nama in SUB_LAPORAN_KHUSUS) {
            MenuRequest.ambil(NavigationItem.Laporan)
            currentSubScreen = nama
        }
    }

    // currentOrThrow throws when this composable is placed outside a Voyager Navigator, so the
    // section must be shown inside one.
    val navigator = LocalNavigator.currentOrThrow

    // Each change of currentSubScreen animates from the old content to the new. During the
    // transition the outgoing content is still composed with its own screen value, which is why
    // laporanNavContent receives both the live currentSubScreen and the animated screen.
    AnimatedContent(
        targetState = currentSubScreen,
        label = "LaporanNav"
    ) { screen ->
        laporanNavContent(navigator, sessionManager, onNavigate, currentSubScreen, screen) { currentSubScreen = it }
    }
}

/**
 * Isi bagian Laporan untuk sub-layar [screen]: laporan khusus tampil di tempat (desktop), null
 * atau nama lain menampilkan menu laporan. [onSubScreen] mengganti sub-layar (null = kembali ke menu).
 */
@Composable
private fun laporanNavContent(
    navigator: Navigator,
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    currentSubScreen: String?,
    screen: String?,
    onSubScreen: (String?) -> Unit,
) {
    // One shared close action for every dedicated screen. It sets the sub-screen back to null,
    // which returns AnimatedContent to the menu.
    val tutup = { onSubScreen(null) }
    // Branch names must equal the entries of SUB_LAPORAN_KHUSUS for pending menu requests to land
    // on the right screen. A name missing here reaches the else branch and shows the menu.
    when (screen) {
        "Rekap Kasir" -> {
            val repositorySwitcher = LocalRepositorySwitcher.current
            // remember has no key, so the view model lives only while this branch stays composed.
            // Leaving Rekap Kasir and coming back creates a fresh one with new state.
            val viewModel = remember { RekapKasirViewModel(sessionManager, repositorySwitcher) }
            RekapKasirScreen(viewModel = viewModel, onBackClick = tutup)
        }
        "PPN Keluaran" -> PpnReportScreen(type = PpnReportType.KELUARAN, onBack = tutup)
        "PPN Masukan" -> PpnReportScreen(type = PpnReportType.MASUKAN, onBack = tutup)
        // The interactive supplier stock screen and the Custom Report screen are matched through
        // the constants; the others use literals that repeat the set entries.
        NAMA_STOK_SUPPLIER_INTERAKTIF -> StokPerSupplierScreen(onBack = tutup)
        "Diskon Override" -> DiskonOverrideScreen(onBack = tutup)
        "Jurnal List" -> JurnalListScreen(onBack = tutup)
        NAMA_CUSTOM_REPORT -> CustomReportScreen(onBack = tutup)
        "Log Void" -> VoidLogScreen(onBack = tutup)
        else -> LaporanMenuContent(sessionManager, onNavigate, onNativeNavigate = { onSubScreen(it) }, onOpenScreen = { onSubScreen(it) })
    }
}

/**
 * Draws the whole report menu and holds all filter and viewer state for it. A click on a report
 * item goes either to onNativeNavigate for the dedicated screens or to openFilter, which sets the
 * dialog layout from the report name, resets the filters and shows ReportFilterDialog. The
 * dialog's confirm callback builds a FilterLaporan from the current state and calls
 * generateLaporan, and a non-null result opens the viewer at the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaporanMenuContent(
    sessionManager: SessionManager, 
    onNavigate: (NavigationItem) -> Unit,
    onNativeNavigate: (String) -> Unit,
    onOpenScreen: (String) -> Unit
) {
    // hak can be null, and the menu reads it in two ways. hasPermission(...) != false counts a
    // null hak as allowed, while ?: false and == true count it as denied. With no hak, for
    // example, the "Ringkasan Penjualan" item flag is true, but the Penjualan section is disabled
    // because its enabled uses ?: false.
    val hak = sessionManager.getCurrentHakAkses()
    val currentPerusahaan = sessionManager.getCurrentPerusahaan()
    // Supplies the production wording (menu title, BOM, SPK and cost labels) for the company's
    // business type. A missing company passes null.
    val labels = ProductionLabels.get(currentPerusahaan?.tipeUsaha)
    val scrollState = rememberScrollState()
    // Read on each composition to choose between the side sheet and the full-width dialog for the
    // viewer.
    val isWide by AppState.isWideScreenState()
    val fileDownloader = rememberFileDownloader()
    val repositorySwitcher = LocalRepositorySwitcher.current
    
    val coroutineScope = rememberCoroutineScope()
    // Filter dialog visibility. openFilter sets it to true, and the callback passed right after
    // the confirm action sets it back to false.
    var showDialog by remember { mutableStateOf(false) }
    // Viewer visibility, set to true only after generateLaporan returns a non-null result.
    var showViewer by remember { mutableStateOf(false) }
    var reportUrl by remember { mutableStateOf("") }
    // Holds the generated page or path text. The viewer uses it when it is non-empty and otherwise
    // falls back to reportUrl.
    var reportHtml by remember { mutableStateOf("") }
    // Name of the report whose dialog is open; generateLaporan receives it when the dialog
    // confirms.
    var selectedReport by remember { mutableStateOf("") }
    // Which inputs the dialog shows, rebuilt in openFilter from substrings of the report name.
    var filterConfig by remember { mutableStateOf(FilterConfig()) }
    
    // Filter States
    var dari by remember {
        // LocalDate.toString gives ISO "YYYY-MM-DD" text in the device time zone, which is the
        // form the take(10) slicing further down expects.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        mutableStateOf(today)
    }
    var sampai by remember {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        // The end date carries " 23:59:59" so a period ending today covers that whole day.
        mutableStateOf("$today 23:59:59")
    }
    var selectedJenis by remember { mutableStateOf("") }
    var selectedLokasi by remember { mutableStateOf("") }
    // selectedSupplier holds the code used for filtering, and selectedSupplierNama holds the name
    // shown in the dialog. The picker callback sets both together, and the customer and barang
    // pairs below follow the same pattern.
    var selectedSupplier by remember { mutableStateOf("") }
    var selectedSupplierNama by remember { mutableStateOf("") }
    var selectedCustomer by remember { mutableStateOf("") }
    var selectedCustomerNama by remember { mutableStateOf("") }
    var selectedBarang by remember { mutableStateOf("") }
    var selectedBarangNama by remember { mutableStateOf("") }
    // Unit filter passed as FilterLaporan.unitId. Picking a barang clears it.
    var selectedUnitId by remember { mutableStateOf("") }
    var selectedBarcode by remember { mutableStateOf("") }
    var selectedNoDo by remember { mutableStateOf("") }
    var selectedUserId by remember { mutableStateOf("") }
    var selectedSort by remember { mutableStateOf("") }
    var selectedStatus by remember { mutableStateOf("") }
    // Kept as the typed text and passed on in FilterLaporan.minAge without parsing here.
    var selectedMinAge by remember { mutableStateOf("") }
    // When true, the stock count sheet leaves its "Stok Sistem" column empty.
    var sembunyikanStokSistem by remember { mutableStateOf(false) }
    var selectedCompareMode by remember { mutableStateOf(false) }
    var selectedAkun by remember { mutableStateOf("") }
    var selectedTipeProduksi by remember { mutableStateOf("") }
    // "ADA_MUTASI" is the default, and openFilter restores it for every report.
    var selectedMutasiFilter by remember { mutableStateOf("ADA_MUTASI") }
    var selectedTipeCustomer by remember { mutableStateOf("") }
    var pendingFilePath by remember { mutableStateOf("") }
    
    // skipPartiallyExpanded makes the sheet open straight to full height. A confirmValueChange
    // that returns true accepts every state change, including dismissal.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { true }
    )

    val unitReportNames = setOf(
        "Laporan Stok Unit",
        "Mutasi Unit",
        "Kartu Unit",
        "Penjualan Unit",
        "Unit WIP",
        "HPP Produk Jadi"
    )
    
    // Flags that show the unit and production report groups
    var adaUnit by remember { mutableStateOf(true) }
    // Both flags start true, and the effect below sets them to true again on first composition. As
    // a result, the Stok Unit group (outside F&B) and the production group are shown.
    var adaProduksi by remember { mutableStateOf(true) }
    
    LaunchedEffect(Unit) {
        adaUnit = true
        adaProduksi = true
    }

    // Called with the clicked report name. "Custom Report" skips the dialog and opens its own
    // screen; every other name gets a freshly reset dialog.
    val openFilter: (String) -> Unit = { reportName ->
        if (reportName == "Custom Report") {
            onOpenScreen(reportName)
        } else {
            selectedReport = reportName
            
            // Define config for specific reports here
            val isNeraca = reportName.contains("Neraca", ignoreCase = true)
            
            // Inputs are chosen by substring, case-sensitive unless ignoreCase is given, so one
            // name can switch on several. "Pembelian per Supplier" shows only the supplier picker
            // and the date range. "Biaya Produksi" matches "Produk" inside "Produksi", so it gets
            // the location and barang pickers as well as status and unit. Only names containing
            // "BPOM" hide the date range.
            filterConfig = FilterConfig(
                showStatus = reportName.contains("Hutang") || reportName.contains("Piutang") || reportName.contains("Utang") || reportName.contains("Jurnal", ignoreCase = true) || reportName.contains("Produksi", ignoreCase = true),
                showJenis = reportName.contains("Sales Stock Adjust"),
                showLokasi = reportName.contains("Produk") || isNeraca,
                showSupplier = reportName.contains("Supplier") || reportName.contains("Hutang") || reportName.contains("Pemasok"),
                showCustomer = reportName.contains("Customer") || reportName.contains("Piutang"),
                showBarang = reportName.contains("Produk") || reportName.contains("Barang"),
                showUnitId = reportName == "Biaya Produksi" || (reportName.contains("Produksi") && !reportName.contains("Blako", ignoreCase = true)),
                showProduksi = reportName.contains("Blako", ignoreCase = true) || reportName.contains("Penggunaan", ignoreCase = true),
                showBarcode = false,
                showNoDo = reportName == "Perhitungan Stok",
                showUser = reportName.contains("Cabang") || reportName.contains("User", ignoreCase = true) || reportName == "Penjualan",
                showDateRange = !reportName.contains("BPOM", ignoreCase = true),
                isDateTime = false,
                showStockAdjustReason = reportName.contains("Stock Adjust", ignoreCase = true),
                isPenjualan = reportName == "Penjualan",
                isLakiRugi = isNeraca || reportName == "Laba Rugi",
                isPerubahanModal = reportName.contains("Modal", ignoreCase = true),
                isStock = reportName.contains("Nilai Dokumen Pengadaan", ignoreCase = true) || reportName == "SJ Masuk" || reportName == "Retur Beli",
                isStockAll = reportName.contains("Mutasi Stock All", ignoreCase = true),
                isCombineStatus = reportName.contains("Pengiriman", ignoreCase = true)
            )
            
            // Each report reopens on today. Neraca names and "Laba Rugi" get an end of today
            // 23:59:59, while others get the same date-only value as dari. dataLaporan appends
            // 23:59:59 to the first ten characters anyway, so list reports still cover the whole
            // day.
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
            dari = today
            sampai = if (isNeraca || reportName == "Laba Rugi") "$today 23:59:59" else dari
            // selectedSort, selectedCompareMode and selectedAkun are not reset here, so their
            // values persist across reports. selectedLokasi persists only into reports that show
            // the location filter.
            if (!filterConfig.showLokasi) selectedLokasi = ""
            // All other picker values are cleared, so a supplier, customer or barang chosen for
            // the previous report does not filter the next one.
            selectedJenis = ""
            selectedSupplier = ""
            selectedSupplierNama = ""
            selectedCustomer = ""
            selectedCustomerNama = ""
            selectedBarang = ""
            selectedBarangNama = ""
            selectedUnitId = ""
            selectedBarcode = ""
            selectedNoDo = ""
            selectedUserId = ""
            selectedTipeProduksi = ""
            selectedMutasiFilter = "ADA_MUTASI"
            selectedTipeCustomer = ""
            selectedMinAge = ""
            sembunyikanStokSistem = false
            // Status defaults by name: names containing "USO" start on "uso", names containing
            // "Pengiriman" on "ALL_SJ", and all others are empty.
            selectedStatus = if (reportName.contains("USO")) "uso" else if (reportName.contains("Pengiriman")) "ALL_SJ" else ""
            // The previous result is cleared and the viewer is closed before the dialog opens, so
            // the old report is not left showing under the new dialog.
            reportUrl = ""
            reportHtml = ""
            showViewer = false
            showDialog = true
        }
    }

    val permintaanLaporanMenu = MenuRequest.pending
    // Runs again whenever the pending request changes. It reads MenuRequest.pending at run time,
    // not the captured value, and opens the filter for its name. The request is only read here,
    // not taken.
    LaunchedEffect(permintaanLaporanMenu) {
        MenuRequest.pending?.let { openFilter(it.name) }
    }

    if (showDialog) {
        // Arguments are positional, so their order must follow the dialog's parameter list
        // exactly. The three empty lambdas sit at the positions matching the supplier, customer
        // and barang names, which change only through the picker callbacks at the end. The
        // end-date setter turns a bare 10-character "YYYY-MM-DD" into "YYYY-MM-DD 23:59:59" and
        // keeps longer values as given.
        ReportFilterDialog(
            selectedReport,
            filterConfig,
            sessionManager,
            dari,
            sampai,
            selectedJenis,
            selectedLokasi,
            selectedSupplierNama,
            selectedCustomerNama,
            selectedBarangNama,
            selectedSort,
            selectedUserId,
            selectedStatus,
            selectedCompareMode,
            { selectedCompareMode = it },
            selectedAkun,
            { selectedAkun = it },
            { dari = it },
            { sampai = if (it.length == 10) "$it 23:59:59" else it },
            { selectedJenis = it },
            { selectedLokasi = it },
            { },
            { },
            { },
            { selectedSort = it },
            { selectedUserId = it },
            { selectedStatus = it },
            selectedTipeProduksi,
            { selectedTipeProduksi = it },
            selectedMutasiFilter,
            { selectedMutasiFilter = it },
            selectedTipeCustomer,
            { selectedTipeCustomer = it },
            selectedUnitId,
            { selectedUnitId = it },
            selectedBarang,
            selectedBarcode,
            { selectedBarcode = it },
            selectedNoDo,
            { selectedNoDo = it },
            selectedMinAge,
            { selectedMinAge = it },
            sembunyikanStokSistem,
            { sembunyikanStokSistem = it },
            { format ->
                coroutineScope.launch {
                    // Both outputs are cleared before generation. The filter values are read when
                    // the coroutine reaches the call, so they are the values confirmed in the
                    // dialog.
                    reportHtml = ""
                    reportUrl = ""
                    // A null result ends the coroutine without opening the viewer. That happens
                    // for an Excel export, for Laporan Pajak, and for a blank Daftar Produk
                    // result.
                    reportHtml = generateLaporan(selectedReport, format, FilterLaporan(dari, sampai, selectedJenis, selectedLokasi,
                        selectedSupplier, selectedSupplierNama, selectedCustomer, selectedCustomerNama, selectedBarang, selectedBarangNama,
                        selectedUserId, selectedSort, selectedStatus, selectedMinAge, sembunyikanStokSistem, selectedCompareMode,
                        selectedAkun, selectedTipeCustomer, selectedUnitId), sessionManager, repositorySwitcher, fileDownloader) ?: return@launch
                    showViewer = true
                }
            },
            { showDialog = false },
            { supplier: SupplierModel ->
                selectedSupplier = supplier.kode
                selectedSupplierNama = supplier.nama
            },
            { customer: CustomerModel ->
                selectedCustomer = customer.kode
                selectedCustomerNama = customer.nama
            },
            { barang: v_BarangModel ->
                selectedBarang = barang.kode
                selectedBarangNama = barang.nama
                // Picking a barang clears the unit selection, so a unit chosen earlier is not
                // carried over to a different barang.
                selectedUnitId = ""
            }
        )
    }

    // Shortcut links: title, description, color and click action
    val singleItems = listOf(
        Triple("Dashboard", "Ringkasan performa dan grafik bisnis.", neonAqua) to {
            // With document tabs on, Dashboard opens as a tab with id "Dashboard" whose content is
            // LaporanMenuContent_Dashboard. Without tabs it navigates to the Dashboard section.
            if (DocTabs.pakaiTab) {
                DocTabs.openScreen("Dashboard", "Dashboard") { LaporanMenuContent_Dashboard(onNavigate) }
            } else { onNavigate(NavigationItem.Dashboard) }
        },
        Triple("Rekap Kasir", "Laporan harian penjualan per kasir", MaterialTheme.colorScheme.primary) to {
            // Goes through onNativeNavigate, which sets the sub-screen in LaporanSection instead
            // of opening a filter dialog.
            onNativeNavigate("Rekap Kasir")
        }
    )

    // The whole menu scrolls as one column. The dialog and the viewer are composed outside it, so
    // they do not scroll with it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalAlignment = Alignment.Start
    ) {
        // Shortcut Links in a side-by-side layout
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.topPadding),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives each shortcut an equal share of the row width.
            singleItems.forEach { (info, onClick) ->
                Box(modifier = Modifier.weight(1f)) {
                    ReportLinkItem(
                        title = info.first,
                        description = info.second,
                        color = info.third,
                        onClick = onClick
                    )
                }
            }
        }

        // Custom Report: desain & template laporan tersimpan (Laporan Saya)
        ReportSectionComponent(
            title = "Laporan Kustom",
            description = "Susun laporan sendiri dari katalog data: pilih dataset, kolom, filter, dan grup.",
            icon = Icons.Default.Assessment,
            color = MaterialTheme.colorScheme.tertiary,
            items = listOf(
                ReportItem("Custom Report", "Desain laporan sendiri + daftar template tersimpan (Laporan Saya)", Icons.Default.Assessment, hak?.hasPermission("LSCustomReport") != false)
            ),
            onItemClick = { openFilter(it) },
            enabled = hak?.hasPermission("LSCustomReport") != false
        )

        // Daftar Produk has no permission check. generateLaporan sends it to its own job instead
        // of the list builders.
        ReportLinkItem(
            title = "Daftar Produk",
            description = "Lihat daftar produk aktif dan informasi stok dasar.",
            color = successSoft,
            onClick = { openFilter("Daftar Produk") }
        )

        // A. Sales Reports
        ReportSectionComponent(
            title = "Penjualan",
            description = "Laporan penjualan: ringkasan, detail, dan analitik produk.",
            icon = Icons.Default.ShoppingCart,
            color = MaterialTheme.colorScheme.primary,
            enabled = hak?.hasPermission("LPenjualan") ?: false,
            items = listOf(
                ReportItem("Ringkasan Penjualan", "Ringkasan penjualan berdasarkan kelompok produk", Icons.Default.Assessment, hak?.hasPermission("LSJualSummary") != false),
                ReportItem("Ringkasan Penjualan Tanpa Detail", "Versi ringkas tanpa detail transaksi", Icons.Default.Assessment, hak?.hasPermission("LSJualSummary") != false),
                ReportItem("Ringkasan Penjualan Dengan Detail", "Rincian lengkap tiap barang", Icons.Default.Assessment, hak?.hasPermission("LSJualDetail") != false),
                ReportItem("Rekap per Barang", "Ringkasan per kode barang", Icons.Default.Assessment, hak?.hasPermission("LSJualBarang") ?: false),
                ReportItem("Rekap per Nota", "Tampilkan per nomor nota", Icons.Default.Assessment, hak?.hasPermission("LSJualNota") != false),
                ReportItem("Rekap per Customer", "Rekap per customer", Icons.Default.Assessment, hak?.hasPermission("LSJualCustomer") != false),
                ReportItem("Cara Bayar", "Analisa metode pembayaran", Icons.Default.Assessment, hak?.hasPermission("LSJualPayment") != false),
                ReportItem("Transaksi Tukar Point", "Daftar transaksi yang dibayar dengan point pelanggan (pointPay > 0)", Icons.Default.Assessment, hak?.hasPermission("LSJualPayment") != false),
                ReportItem("Penjualan per Tipe Customer", "Rekap penjualan berdasarkan tipe customer", Icons.Default.Assessment, hak?.hasPermission("LSJualCustomer") ?: false),
                ReportItem("Produk Terlaris", "Produk terlaris", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") != false),
                ReportItem("Penjualan Per Item", "Satu baris per item faktur: kode, nama, satuan, lokasi, qty, harga, disc, subtotal, SubHPP, customer, user", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") != false),
                ReportItem("Penjualan per Customer", "Per pelanggan (ala Salesoft rptSales_Customer): daftar item faktur + total nota, disc akhir, charge, bayar, sisa", Icons.Default.Assessment, hak?.hasPermission("LSJualCustomer") != false),
                ReportItem("Penjualan per Supplier", "Per supplier pemilik barang (ala Salesoft Sales per Supplier): daftar item terjual pada periode + subtotal qty, disc, Sub HPP, penjualan, dan laba tiap supplier", Icons.Default.Assessment, hak?.hasPermission("LSJualBarang") != false),
                ReportItem("Sales Sumaries (Item & Kategori)", "Sales Sumaries ala Salesoft: dikelompokkan per kategori lalu per item \u2014 Qty, Sub Total, Disc, HPP, Margin (R/L) dan % per kategori", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") != false),
                ReportItem("Penjualan Bulanan per Tahun", "Bulan ke bulan (Januari s/d Desember): nota, penjualan, diskon, HPP, laba kotor, margin %", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") != false),
                ReportItem("Penjualan Harian per Bulan", "Tanggal 1 s/d akhir bulan: nota, penjualan, diskon, HPP, laba kotor, persentase margin harian", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") != false),
                ReportItem("Penjualan per User", "Daftar nota tiap kasir: tanggal, customer, total, tunai/non-tunai, sisa", Icons.Default.Assessment, hak?.hasPermission("LSJualUser") != false),
                ReportItem("Penjualan & Stok", "Perbandingan penjualan vs stok", Icons.Default.Assessment, hak?.hasPermission("LSJualBarang") != false)
            ),
            onItemClick = openFilter
        )

        // E1. Sales Order
        ReportSectionComponent(
            title = "Sales Order",
            description = "Pesanan pelanggan: daftar SO, pesanan belum terkirim, rekap per salesman.",
            icon = Icons.AutoMirrored.Filled.Assignment,
            color = violet,
            items = listOf(
                ReportItem("Daftar Sales Order", "Semua SO pada periode: status OPEN/TERKIRIM, no. faktur, nilai pesanan", Icons.Default.Assessment, hak?.hasPermission("SalesOrder") ?: false),
                ReportItem("Sales Order Belum Terkirim", "SO berstatus OPEN + jadwal kirim & pesanan yang terlambat", Icons.Default.Assessment, hak?.hasPermission("SalesOrder") ?: false),
                ReportItem("Rekap SO per Salesman", "Nilai pesanan, jumlah SO, dan persentase yang sudah difakturkan per salesman", Icons.Default.Assessment, hak?.hasPermission("SalesOrder") ?: false)
            ),
            onItemClick = openFilter,
            enabled = hak?.hasPermission("SalesOrder") ?: false
        )

        // B. F&B Reports (only if applicable)
        if (sessionManager.getCurrentPerusahaan()?.tipeUsaha == "F&B") {
            // Composed only for F&B companies. Its enabled repeats that check and requires
            // LPenjualan == true, so a null hak disables the section.
            ReportSectionComponent(
                title = "F&B / Restoran",
                description = "Laporan khusus restoran: meja, pelayan, tipe order.",
                icon = Icons.Default.ShoppingCart,
                color = orangeMaterial,
                items = listOf(
                    ReportItem("Penjualan per Meja", "Rekap penjualan berdasarkan nomor meja", Icons.Default.Assessment, hak?.hasPermission("LSJualNota") ?: false),
                    ReportItem("Penjualan per Tipe Order", "Dine-In vs Take-Away vs Delivery", Icons.Default.Assessment, hak?.hasPermission("LSJualNota") ?: false),
                    ReportItem("Penjualan per Pelayan", "Performa per waiter/pelayan", Icons.Default.Assessment, hak?.hasPermission("LSJualUser") ?: false),
                    ReportItem("Menu Terlaris", "Menu paling banyak dipesan", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") ?: false),
                    ReportItem("Penggunaan Stok", "Rekap pemakaian bahan baku harian", Icons.Default.Assessment, hak?.hasPermission("Penggunaan") ?: false),
                    ReportItem("Hutang Pajak & Servis", "Rekap pajak daerah & service charge per transaksi", Icons.Default.Assessment, hak?.hasPermission("LPenjualan") ?: false),
                ),
                onItemClick = openFilter,
                enabled = sessionManager.getCurrentPerusahaan()?.tipeUsaha == "F&B" && hak?.hasPermission("LPenjualan") == true
            )
        }

        // B. Purchase Reports
        ReportSectionComponent(
            title = "Pembelian",
            description = "Laporan pembelian, pemasok, dan hutang dagang.",
            icon = Icons.Default.ShoppingCart,
            color = successSoft,
            items = listOf(
                ReportItem("Pembelian per Barang", "Rinci tiap pembelian per barang (nota, supplier, qty, HPP)", Icons.Default.Assessment, hak?.hasPermission("LSBeliBarang") != false),
                ReportItem("Pembelian per Nota", "Detail pembelian per nota", Icons.Default.Assessment, hak?.hasPermission("LSBeliNota") != false),
                ReportItem("Pembelian per Supplier", "Rekap pembelian berdasarkan supplier", Icons.Default.Assessment, hak?.hasPermission("LSBeliSupplier") != false),
                ReportItem("Pembelian per Supplier/Batch", "Tracking asal batch per supplier (untuk recall)", Icons.Default.Assessment, hak?.hasPermission("LSBeliSupplier") ?: false)
            ),
            onItemClick = openFilter,
            enabled = hak?.hasPermission("LPembelian") ?: false
        )

        // C. Stock Reports
        ReportSectionComponent(
            title = "Stok",
            description = "Informasi stok, lokasi, and hasil stock opname.",
            icon = Icons.Default.Inventory,
            color = neonAqua,
            items = listOf(
                ReportItem("Stok", "Laporan stok barang", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") != false),
                ReportItem("Nilai Stok", "Nilai total stok berdasarkan HPP", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                ReportItem("Stok per Supplier", "Barang per supplier: jumlah terjual, sisa stok, dan nilai stok (dasar order ke supplier)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") != false),
                ReportItem("Perhitungan Stok", "Form isian stok fisik (cetak & isi manual)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") != false),
                ReportItem("Opname", "Hasil stock opname", Icons.Default.Assessment, hak?.hasPermission("LStock") ?: false),
                ReportItem("Mutasi Stok", "Riwayat mutasi masuk/keluar barang", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                ReportItem("Mutasi Stok Detail", "Riwayat mutasi detail per komponen", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                ReportItem("Kartu Stok", "Kartu stok per barang (riwayat transaksi detail)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                ReportItem("Stok per Varian", "Stok dan HPP per varian barang", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                ReportItem("Barang Tidak Bergerak", "Barang berstok yang tidak terjual dalam N hari (slow moving/dead stock)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false)
            ),
            onItemClick = openFilter,
            enabled = (hak?.hasPermission("LStock") == true) || (hak?.hasPermission("LPenyesuaian") == true)
        )

        // APOTEK-only: Laporan farmak
        if (sessionManager.getCurrentPerusahaan()?.tipeUsaha == "APOTEK") {
            // All Farmasi items are marked enabled; access depends only on the section's
            // LaporanFarmak check.
            ReportSectionComponent(
                title = "Farmasi",
                description = "Laporan khusus apotek: kategori obat, batch, kadaluarsa.",
                icon = Icons.Default.Inventory,
                color = neonAqua,
                items = listOf(
                    ReportItem("Stok per Kategori", "Stok & nilai grouped by kategori obat", Icons.Default.Assessment, true),
                    ReportItem("Stok per Batch", "Detail stok per batch + tanggal expired", Icons.Default.Assessment, true),
                    ReportItem("Kartu Stok Batch", "Mutasi masuk/keluar per batch + saldo", Icons.Default.Assessment, true),
                    ReportItem("Segera Kadaluarsa", "Obat kadaluarsa dalam 90 hari", Icons.Default.Assessment, true),
                    ReportItem("Kadaluarsa", "Obat kadaluarsa + total kerugian", Icons.Default.Assessment, true)
                ),
                onItemClick = openFilter,
                enabled = hak?.hasPermission("LaporanFarmak") ?: false
            )

            // Resep and both of its items are enabled whatever the permissions are.
            ReportSectionComponent(
                title = "Resep",
                description = "Laporan resep dokter per periode.",
                icon = Icons.Default.Assessment,
                color = MaterialTheme.colorScheme.primary,
                items = listOf(
                    ReportItem("Resep per Periode", "Daftar resep + status + iter + jumlah obat", Icons.Default.Assessment, true),
                    ReportItem("Penjualan per Kategori Obat", "Penjualan grouped by kategori obat", Icons.Default.Assessment, true)
                ),
                onItemClick = openFilter,
                enabled = true
            )

            ReportSectionComponent(
                title = "SIPNAP (Narkotika/Psikotropika)",
                description = "Pencatatan & laporan wajib NAFZA sesuai regulasi BPOM/Kemenkes.",
                icon = Icons.Default.Assessment,
                color = orangeMaterial,
                items = listOf(
                    ReportItem("Rekap Narkotika/Psikotropika", "Rekap penjualan NAFZA per obat + total qty/nilai", Icons.Default.Assessment, hak?.hasPermission("Sipnap") ?: false),
                    ReportItem("Laporan Pasien NAFZA", "Detail per transaksi + pasien + NIK + dokter", Icons.Default.Assessment, hak?.hasPermission("Sipnap") ?: false)
                ),
                onItemClick = openFilter,
                enabled = hak?.hasPermission("Sipnap") ?: false
            )
        }

        // Hidden for F&B companies; for all others it depends on adaUnit, which is set to true
        // above.
        if (sessionManager.getCurrentPerusahaan()?.tipeUsaha != "F&B" && adaUnit) {
            ReportSectionComponent(
                title = "Stok Unit",
                description = "Laporan stok unit textile: kode produksi, mutasi, kartu unit.",
                icon = Icons.Default.Memory,
                color = neonAqua,
                items = listOf(
                    ReportItem("Laporan Stok Unit", "Laporan lengkap stok unit: No.DO, lokasi, barcode, stok, nilai HPP, status, NoTrx, supplier/customer/rekanan", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Riwayat Unit", "Semua transaksi per unit: beli, titip SPK, jual, retur + saldo berjalan", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Umur Unit", "Umur unit dari tanggal dibuat (<30/30-60/60-90/>90 hari)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Stok Unit per Lokasi", "Stok unit dikelompokkan per lokasi", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Pembelian Unit", "Unit yang dibeli per periode", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Mutasi Unit", "Mutasi stock per unit (beli/jual/retur)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Kartu Unit", "Kartu stock per unit (riwayat transaksi)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") ?: false),
                    ReportItem("Penjualan Unit", "Rekap penjualan unit per kode produksi", Icons.Default.Assessment, hak?.hasPermission("LSJualBarang") ?: false),
                    ReportItem("Unit WIP", "Unit yang sedang di rekanan", Icons.Default.Assessment, hak?.hasPermission("Rekanan") ?: false),
                    ReportItem("HPP Produk Jadi", "HPP dari titip produksi (unit \u2192 produk jadi)", Icons.Default.Assessment, hak?.hasPermission("BOM") ?: false)
                ),
                onItemClick = openFilter,
                enabled = hak?.hasPermission("LStock") ?: false
            )
        }

        // Title and descriptions come from labels, so the wording follows the business type while
        // the item names passed to openFilter stay fixed.
        if (adaProduksi) {
            ReportSectionComponent(
                title = labels.menuProduksi,
                description = "Laporan ${labels.menuProduksi.lowercase()}: ${labels.bom}, ${labels.spk}, dan ${labels.biayaProduksi.lowercase()}.",
                icon = Icons.Default.Inventory,
                color = orangeMaterial,
                items = listOf(
                    ReportItem("BOM", "${labels.bom} / komposisi produk", Icons.Default.Assessment, hak?.hasPermission("BOM") ?: false),
                    ReportItem("SPK", labels.topBarTitle, Icons.Default.Assessment, hak?.hasPermission("SPK") ?: false),
                    ReportItem("Biaya Produksi", "Overhead & ${labels.biayaProduksi.lowercase()}", Icons.Default.Assessment, hak?.hasPermission("SPK") ?: false),
                    ReportItem("Utang Jasa Rekanan", "Sisa hutang jasa rekanan per nota titip (boleh dibayar bertahap)", Icons.Default.Assessment, hak?.hasPermission("SPK") ?: false),
                    ReportItem("Selisih Harga Serah & Terima", "Selisih harga serah vs harga terima titip = biaya jasa rekanan (dasar PPh 23)", Icons.Default.Assessment, hak?.hasPermission("SPK") ?: false),
                    ReportItem("Rekanan Lengkap", "Kirim, terima, bayar, retur, sisa kain di rekanan \u2014 per rekanan", Icons.Default.Assessment, hak?.hasPermission("SPK") ?: false)
                ),
                onItemClick = openFilter,
                enabled = (hak?.hasPermission("SPK") == true) || (hak?.hasPermission("BOM") == true)
            )
        }

        // Bengkel / Servis — BENGKEL & ELEKTRONIK
        if (sessionManager.getCurrentPerusahaan()?.tipeUsaha == "BENGKEL" || sessionManager.getCurrentPerusahaan()?.tipeUsaha == "ELEKTRONIK") {
            // Shown only for BENGKEL and ELEKTRONIK companies.
            ReportSectionComponent(
                title = "Bengkel / Servis",
                description = "Laporan servis: per device, spare part terpakai, produktivitas teknisi, per status.",
                icon = Icons.Default.Build,
                color = neonAqua,
                items = listOf(
                    ReportItem("Servis per Perangkat", "List tiket & biaya per device", Icons.Default.Assessment, hak?.hasPermission("ServiceTicket") ?: false),
                    ReportItem("Spare Part Terpakai", "Komponen yang terpakai per periode", Icons.Default.Assessment, hak?.hasPermission("ServiceTicket") ?: false),
                    ReportItem("Produktivitas Teknisi", "Tiket selesai per mekanik", Icons.Default.Assessment, hak?.hasPermission("ServiceTicket") ?: false),
                    ReportItem("Servis per Status", "Rekap tiket per status", Icons.Default.Assessment, hak?.hasPermission("ServiceTicket") ?: false)
                ),
                onItemClick = openFilter,
                enabled = hak?.hasPermission("ServiceTicket") ?: false
            )
        }

        // D. Customer Reports
        ReportSectionComponent(
            title = "Customer",
            description = "Laporan pelanggan, piutang, dan penerimaan pembayaran.",
            icon = Icons.Outlined.People,
            color = neonAqua,
            items = listOf(
                ReportItem("Daftar Customer", "Profil pelanggan: kontak, point, konversi & kedaluwarsa", Icons.Default.Assessment, hak?.hasPermission("LCustomer") ?: false),
                ReportItem("Daftar Piutang", "Seluruh piutang aktif", Icons.Default.Assessment, hak?.hasPermission("LSPiutangDaftar") != false),
                ReportItem("Penerimaan Piutang", "Riwayat pembayaran dari pelanggan", Icons.Default.Assessment, hak?.hasPermission("LPiutang") ?: false),
                ReportItem("Piutang Jatuh Tempo", "Daftar piutang mendekati/jatuh tempo", Icons.Default.Assessment, hak?.hasPermission("LSPiutangDaftar") != false),
                ReportItem("Kartu Piutang", "Mutasi piutang per pelanggan (saldo awal, nota, pembayaran, saldo akhir)", Icons.Default.Assessment, hak?.hasPermission("LSPiutangDaftar") != false),
                ReportItem("Kartu Point", "Mutasi point per pelanggan (saldo awal, belanja, point didapat/dipakai, saldo akhir)", Icons.Default.Assessment, hak?.hasPermission("LCustomer") ?: false)
            ),
            onItemClick = openFilter,
            enabled = (hak?.hasPermission("LCustomer") == true) || (hak?.hasPermission("LPiutang") == true)
        )

        // E. Supplier Reports
        ReportSectionComponent(
            title = "Supplier",
            description = "Laporan pemasok, hutang, dan pembayaran.",
            icon = Icons.Outlined.LocalShipping,
            color = violet,
            items = listOf(
                ReportItem("Daftar Supplier", "Informasi profil pemasok", Icons.Default.Assessment, hak?.hasPermission("LSupplier") ?: false),
                ReportItem("Daftar Hutang", "Seluruh hutang aktif", Icons.Default.Assessment, hak?.hasPermission("LSHutangDaftar") != false),
                ReportItem("Pembayaran Hutang", "Riwayat pembayaran hutang", Icons.Default.Assessment, hak?.hasPermission("LHutang") ?: false),
                ReportItem("Hutang Jatuh Tempo", "Hutang mendekati/jatuh tempo", Icons.Default.Assessment, hak?.hasPermission("LSHutangDaftar") != false),
                ReportItem("Kartu Hutang", "Mutasi hutang per pemasok (saldo awal, nota, pembayaran, saldo akhir)", Icons.Default.Assessment, hak?.hasPermission("LSHutangDaftar") != false)
            ),
            onItemClick = openFilter,
            enabled = (hak?.hasPermission("LSupplier") == true) || (hak?.hasPermission("LHutang") == true)
        )

        // F. Other Reports
        ReportSectionComponent(
            title = "Lainnya",
            description = "Laporan tambahan: biaya operasional dan retur.",
            icon = Icons.Default.Build,
            color = MaterialTheme.colorScheme.onSurface,
            items = listOf(
                ReportItem("Biaya Operasional", "Rekap pengeluaran operasional", Icons.Default.Assessment, hak?.hasPermission("ByOperasional") != false),
                ReportItem("Retur Jual", "Transaksi retur dari pelanggan", Icons.Default.Assessment, hak?.hasPermission("LReturJual") != false),
                ReportItem("Retur Beli", "Transaksi retur ke supplier", Icons.Default.Assessment, hak?.hasPermission("LReturBeli") != false),
                ReportItem("Log Void", "Riwayat pembatalan & abandoned cart", Icons.Default.Assessment, hak?.hasPermission("LPenjualan") ?: false),
                ReportItem("Diskon Override", "Riwayat perubahan harga/disk", Icons.Default.Assessment, hak?.hasPermission("LPenjualan") ?: false)
            ),
            onItemClick = { name ->
                if (name == "Log Void" || name == "Diskon Override") onNativeNavigate(name) else openFilter(name)
            },
            enabled = (hak?.hasPermission("ByOperasional") == true) || (hak?.hasPermission("LReturJual") == true) || (hak?.hasPermission("LReturBeli") == true) || (hak?.hasPermission("LPenjualan") == true)
        )

        // G. Accounting Reports
        ReportSectionComponent(
            title = "Akuntansi",
            description = "Laporan akuntansi: Neraca, Laba Rugi, Buku Besar, Jurnal.",
            icon = Icons.Default.Assessment,
            color = violet,
            items = listOf(
                ReportItem("Neraca - Skontro", "Neraca Skontro A4 Landscape (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") != false),
                ReportItem("Neraca - Staffel", "Neraca Staffel A4 Portrait (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") != false),
                ReportItem("Neraca - Mutasi", "Neraca Lajur / Mutasi (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") != false),
                ReportItem("Laba Rugi", "Laba Rugi A4 Portrait (HTML)", Icons.Default.Assessment, hak?.hasPermission("LabaRugi") != false),
                ReportItem("Buku Besar", "Buku Besar (HTML)", Icons.Default.Assessment, hak?.hasPermission("BukuBesar") != false),
                ReportItem("Arus Kas", "Laporan Arus Kas (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") ?: false),
                ReportItem("Laba Rugi Multi-Bulan", "Laba Rugi 12 Bulan (HTML)", Icons.Default.Assessment, hak?.hasPermission("LabaRugi") ?: false),
                ReportItem("Perubahan Modal", "Perubahan Modal (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") ?: false),
                ReportItem("Jurnal List", "Daftar semua jurnal", Icons.Default.Assessment, hak?.hasPermission("JurnalList") != false)
            ),
            onItemClick = { name ->
                if (name == "Jurnal List") onNativeNavigate(name) else openFilter(name)
            },
            enabled = hak?.hasPermission("CoA") == true || hak?.hasPermission("Neraca") == true
        )

        // G2. PPN
        if (sessionManager.getCurrentPerusahaan()?.pkp == 1) {
            // Shown only when the company's pkp flag is 1. Clicks skip openFilter and open the PPN
            // screens directly, whose names are in SUB_LAPORAN_KHUSUS.
            ReportSectionComponent(
                title = "PPN",
                description = "Laporan PPN Keluaran dan Masukan.",
                icon = Icons.Default.Assessment,
                color = MaterialTheme.colorScheme.primary,
                items = listOf(
                    ReportItem("PPN Keluaran", "Laporan PPN dari penjualan (Output VAT)", Icons.Default.Assessment, hak?.hasPermission("LPenjualan") ?: false),
                    ReportItem("PPN Masukan", "Laporan PPN dari pembelian (Input VAT)", Icons.Default.Assessment, hak?.hasPermission("LPembelian") ?: false)
                ),
                onItemClick = { onNativeNavigate(it) },
                enabled = hak?.hasPermission("LPenjualan") == true || hak?.hasPermission("LPembelian") == true
            )
        }

        // G3. Pajak: satu file Excel berisi semua lampiran pajak
        ReportSectionComponent(
            title = "Pajak",
            description = "Paket laporan pajak dalam SATU file Excel: penjualan per metode, PPN/Rekap PPN (PKP), PPh Final UMKM (non-PKP), biaya + lawan transaksi, biaya expedisi, biaya produksi, penyesuaian stok, PPh 23, laba rugi, neraca ringkas.",
            icon = Icons.Default.Assessment,
            color = violet,
            items = listOf(
                ReportItem("Laporan Pajak", "Sekali klik: pilih periode (1 bulan / 1 tahun) \u2192 satu file Excel berisi semua lampiran pajak", Icons.Default.Assessment, hak?.hasPermission("Neraca") ?: false)
            ),
            onItemClick = { openFilter(it) },
            enabled = hak?.hasPermission("Neraca") ?: false
        )
    }

    // Report viewer: responsive sheet on wide non-Android screens, full-width dialog otherwise
    if (showViewer) {
        // HTML takes precedence over the URL. When both are empty, the viewer receives an empty
        // string.
        val input = if (reportHtml.isNotEmpty()) reportHtml else reportUrl
        // Only wide screens that are not Android get the side sheet at 90 percent of the space;
        // every other case gets the dialog.
        if (isWide && !CommonUiDimens.isAndroid) {
            CommonResponsiveSheet(
                visible = true,
                onDismiss = { showViewer = false },
                sheetState = sheetState,
                isWide = isWide,
                fraction = 0.9f
            ) {
                ReportViewer(input = input, onClose = { showViewer = false })
            }
        } else {
            // usePlatformDefaultWidth = false lets the dialog content use the full window width
            // instead of the platform's default dialog width.
            Dialog(onDismissRequest = { showViewer = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                ReportViewer(input = input, onClose = { showViewer = false })
            }
        }
    }
}

/**
 * Builds the item list for the physical count sheet. It drops deleted items and items whose status
 * is 0, treating a null status as 1, then narrows by jenis and lokasi; an empty filter keeps
 * everything.
 */
private suspend fun itemsLembarHitungStok(
    ambil: suspend () -> List<v_BarangModel>,
    selectedJenis: String,
    selectedLokasi: String
): List<v_BarangModel> {
    return ambil()
        .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
        .filter { selectedJenis.isEmpty() || it.jenis == selectedJenis }
        .filter { selectedLokasi.isEmpty() || it.lokasi == selectedLokasi }
}

/**
 * Turns the dialog dates into labels and epoch milliseconds for the accounting reports. The end is
 * cut to its first ten characters before conversion, so "YYYY-MM-DD 23:59:59" becomes
 * "YYYY-MM-DD", and a blank end uses today. A blank start becomes January 1 of the current year
 * only for "Laba Rugi"; for other reports it stays blank.
 */
internal fun periodeLaporanAkuntansi(selectedReport: String, dari: String, sampai: String): PeriodeLaporanAkuntansi {
    val sampaiLabel = (if (sampai.isNotBlank()) sampai else todayStr()).take(10)
    // Without a start date, "Laba Rugi" starts at January 1st of the current year
    val dariLabel = when {
        dari.isNotBlank() -> dari.take(10)
        selectedReport == "Laba Rugi" ->
            "${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year}-01-01"
        else -> dari
    }
    return PeriodeLaporanAkuntansi(
        dariLabel,
        sampaiLabel,
        toEpochMillis(dariLabel),
        toEpochMillis(sampaiLabel)
    )
}

// Picks the accounting report named by selectedReport, fetches its data and returns its HTML,
// or null for an unknown report name.
suspend fun htmlLaporanAkuntansi(
    repo: LaporanAkuntansiRepository,
    selectedReport: String,
    dari: String,
    sampai: String,
    compareMode: Boolean,
    selectedAkun: String,
    cn: String,
    ca: String,
    ct: String
): String? {
    val periode = periodeLaporanAkuntansi(selectedReport, dari, sampai)

    // Unknown names return null, which lets generateLaporan continue to the list reports.
    return when (selectedReport) {
        "Neraca - Skontro" -> {
            // A balance sheet is taken at one point in time, so only sampaiMs is used. Inside this
            // branch the mode expression resolves to "SKONTRO", and in the Staffel branch below it
            // resolves to "STAFFEL".
            buildNeracaHtml(
                data = repo.getNeraca(periode.sampaiMs),
                periodeLabel = "Per ${periode.sampaiLabel}",
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct,
                mode = if (selectedReport == "Neraca - Skontro") "SKONTRO" else "STAFFEL",
                withPreviousComparison = compareMode
            )
        }

        "Neraca - Staffel" -> {
            buildNeracaHtml(
                data = repo.getNeraca(periode.sampaiMs),
                periodeLabel = "Per ${periode.sampaiLabel}",
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct,
                mode = if (selectedReport == "Neraca - Skontro") "SKONTRO" else "STAFFEL",
                withPreviousComparison = compareMode
            )
        }

        "Laba Rugi" -> {
            if (compareMode) {
                // Comparison period runs from the start of the year up to the report's start date
                val currentYear = Instant.fromEpochMilliseconds(periode.dariMs)
                    .toLocalDateTime(TimeZone.currentSystemDefault()).year
                // The year comes from the report's start date. With compare on, the comparison
                // runs from January 1 of that year up to the start. A report starting on January 1
                // gets a comparison range that begins and ends at the same instant.
                buildLabaRugiHtml(
                    data = repo.getLabaRugiWithCompare(
                        dariMs = periode.dariMs,
                        sampaiMs = periode.sampaiMs,
                        compareDariMs = snr.keikopos.feature.laporan.helper.toEpochMillis("$currentYear-01-01"),
                        compareSampaiMs = periode.dariMs
                    ),
                    periodeLabel = periode.label,
                    namaToko = cn,
                    alamatToko = ca,
                    teleponToko = ct,
                    withCompare = compareMode
                )
            } else {
                buildLabaRugiHtml(
                    data = repo.getLabaRugi(periode.dariMs, periode.sampaiMs),
                    periodeLabel = periode.label,
                    namaToko = cn,
                    alamatToko = ca,
                    teleponToko = ct,
                    withCompare = compareMode
                )
            }
        }

        "Laba Rugi Multi-Bulan" -> {
            // The year is read from the raw sampai text, not from the period. Its first four
            // characters must parse as an integer; otherwise the current year is used.
            val year = sampai.take(4).toIntOrNull()
                ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
            buildLabaRugiMultiBulanHtml(
                data = repo.getLabaRugiMultiBulan(year),
                tahun = year,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        "Buku Besar" -> {
            // Falls back to the first account in the balance sheet when none is selected
            val selectedKode = selectedAkun.ifEmpty {
                // An empty balance sheet, or a first row with a null kodeAkun, leaves the code
                // empty, which leads to the prompt page below.
                repo.getNeraca(periode.sampaiMs).firstOrNull()?.kodeAkun.orEmpty()
            }
            if (selectedKode.isEmpty()) {
                // With no account code, a plain page asking the user to pick an account is
                // returned in place of a ledger.
                buildReportHtml(
                    "BUKU BESAR",
                    "Pilih akun terlebih dahulu",
                    "",
                    cn,
                    ca,
                    ct
                )
            } else {
                buildBukuBesarHtml(
                    data = repo.getBukuBesar(selectedKode, periode.dariMs, periode.sampaiMs),
                    periodeLabel = periode.label,
                    namaToko = cn,
                    alamatToko = ca,
                    teleponToko = ct
                )
            }
        }

        "Neraca - Mutasi" -> {
            // Unlike the balance sheet, Neraca - Mutasi, Perubahan Modal and Arus Kas use the
            // whole range from dariMs to sampaiMs.
            buildNeracaMutasiHtml(
                data = repo.getNeracaMutasi(periode.dariMs, periode.sampaiMs),
                periodeLabel = periode.label,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        "Perubahan Modal" -> {
            buildPerubahanModalHtml(
                data = repo.getPerubahanModal(periode.dariMs, periode.sampaiMs),
                periodeLabel = periode.label,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        "Arus Kas" -> {
            buildArusKasHtml(
                data = repo.getArusKas(periode.dariMs, periode.sampaiMs),
                periodeLabel = periode.label,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        else -> null
    }
}

/**
 * Writes the picked supplier's code and name into the two states. A null name falls back to the
 * code, so the label shows the code instead.
 */
private fun onSupplierPicked(
    selectedSupplier: MutableState<String>,
    selectedSupplierNama: MutableState<String>,
    s: SupplierModel
) {
    setSelectedSupplier(selectedSupplier, s.kode)
    setSelectedSupplierNama(selectedSupplierNama, s.nama ?: s.kode)
}

/**
 * The customer name is written as given, without the code fallback used for suppliers and barang.
 */
private fun onCustomerPicked(
    selectedCustomer: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    c: CustomerModel
) {
    setSelectedCustomer(selectedCustomer, c.kode)
    setSelectedCustomerNama(selectedCustomerNama, c.nama)
}

/**
 * Besides the code and the name (with code fallback), it clears the unit state, as the barang
 * callback in LaporanMenuContent does.
 */
private fun onBarangPicked(
    selectedBarang: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    selectedUnitId: MutableState<String>,
    b: v_BarangModel
) {
    setSelectedBarang(selectedBarang, b.kode)
    setSelectedBarangNama(selectedBarangNama, b.nama ?: b.kode)
    setSelectedUnitId(selectedUnitId, "")
}

// Home closes this tab instead of navigating away; another section is shown in place of the tabs
private fun onNavigateItem(tabId: String, onNavigate: (NavigationItem) -> Unit, nav: NavigationItem) {
    // For Home, the tab with this id is closed. For any other item, tampilkanMenu runs first and
    // then onNavigate.
    if (nav == NavigationItem.Home) DocTabs.closeScreen(tabId) else { DocTabs.tampilkanMenu(); onNavigate(nav) }
}

@Composable
private fun DashboardNavSection(onNavigate: (NavigationItem) -> Unit, tabId: String) {
    // remember keyed on tabId and onNavigate rebuilds the wrapper only when one of them changes,
    // so DashboardSection gets the same lambda across recompositions.
    DashboardSection(
        onNavigate = remember(tabId, onNavigate) {
            { nav: NavigationItem -> onNavigateItem(tabId, onNavigate, nav) }
        }
    )
}

/**
 * Passes the name straight to openFilter with no special cases.
 */
private fun onPlainReportClick(openFilter: (String) -> Unit, name: String) {
    openFilter(name)
}

/**
 * Log Void and Diskon Override go to their dedicated screens; any other name opens the filter
 * dialog.
 */
private fun onSpecialReportClick(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
    if (name == "Log Void") return onNativeNavigate("Log Void")
    if (name == "Diskon Override") return onNativeNavigate("Diskon Override")
    openFilter(name)
}

/**
 * Maps each accounting name to its handler, and Jurnal List opens its own screen. A name that is
 * not listed does nothing, because the when has no else branch.
 */
private fun onStandardReportClick(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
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
    // The close lambda is remembered without keys, so it keeps the showViewer state passed on
    // first composition and sets that state to false.
    ReportViewer(viewerInput, onBack = remember { { setShowViewer(showViewer, false) } })
}

@Composable
private fun ViewerContent(viewerInput: String, showViewer: MutableState<Boolean>) {
    // Same close behaviour as ViewerSheet, without the ColumnScope receiver.
    ReportViewer(viewerInput, onBack = remember { { setShowViewer(showViewer, false) } })
}

@Composable
private fun ViewerSurface(viewerInput: String, showViewer: MutableState<Boolean>) {
    // Fills all the available space with the theme's surface colour behind the viewer.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        ViewerContent(viewerInput, showViewer)
    }
}

/**
 * A null name sorts as an empty string, so unnamed items come first in ascending order.
 */
private fun namaSortKey(it: v_BarangModel): Comparable<*> = (it.nama ?: "")

private fun kodeSortKey(it: v_BarangModel): Comparable<*> = it.kode

/** Isi tab Dashboard yang dibuka dari menu laporan (id tab "Dashboard"). */
@Composable
private fun LaporanMenuContent_Dashboard(onNavigate: (NavigationItem) -> Unit) = DashboardNavSection(onNavigate, "Dashboard")

/**
 * Each setter writes one value into the given state; the picker helpers above call them.
 */
private fun setSelectedSupplier(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedSupplierNama(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedCustomer(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedCustomerNama(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedBarang(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedBarangNama(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedUnitId(state: MutableState<String>, value: String) { state.value = value }
private fun setShowViewer(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Builds the subtitle parts for the count sheet, which the caller joins with " | ". With no lokasi
 * and a jenis "X" missing from jenisNama, the result is "Lokasi: Semua", "Jenis: X - X" and the
 * fill-in instruction. Without a jenis, the jenis part is left out.
 */
private fun infoLembarHitungStok(
    selectedLokasi: String,
    selectedJenis: String,
    jenisNama: Map<String, String>
): List<String> {
    val info = mutableListOf<String>()
    info.add(if (selectedLokasi.isBlank()) "Lokasi: Semua" else "Lokasi: $selectedLokasi")
    if (selectedJenis.isNotBlank()) {
        val nama = jenisNama[selectedJenis] ?: selectedJenis
        info.add("Jenis: $selectedJenis - $nama")
    }
    info.add("Isi kolom Stok dengan hasil hitung fisik")
    return info
}

/** Nilai isian dialog filter saat laporan dibuat. */
internal data class FilterLaporan(
    val dari: String,
    val sampai: String,
    val jenis: String,
    val lokasi: String,
    val supplier: String,
    val supplierNama: String,
    val customer: String,
    val customerNama: String,
    val barang: String,
    val barangNama: String,
    val userId: String,
    val sort: String,
    val status: String,
    val minAge: String,
    val sembunyikanStokSistem: Boolean,
    val compareMode: Boolean,
    val akun: String,
    val tipeCustomer: String,
    /** Unit terpilih (barcode atau id unit), kosong = semua. */
    val unitId: String = "",
)

/**
 * Buat laporan [nama] dari database lokal untuk periode dan filter [f]. [format] "TAMPILKAN"
 * memberi HTML (atau path berkas HTML) untuk penampil laporan; "EXCEL" menulis berkas XLSX di
 * folder sementara lalu membukanya, dan hasilnya null. Daftar Produk dan Laporan Pajak memakai
 * pekerjaannya sendiri. Kegagalan dicatat lalu ditampilkan sebagai halaman pesan.
 */
internal suspend fun generateLaporan(
    nama: String,
    format: String,
    f: FilterLaporan,
    sessionManager: SessionManager,
    repositorySwitcher: RepositorySwitcher,
    fileDownloader: FileDownloader,
): String? = withContext(Dispatchers.IO) {
    /**
     * toko may be null, and the three header fields then fall back to empty strings.
     */
    val toko = sessionManager.getCurrentPerusahaan()
    val cn = toko?.naPer.orEmpty()
    val ca = toko?.alamat.orEmpty()
    val ct = toko?.tlp.orEmpty()
    /**
     * The file base name replaces each run of characters outside A–Z, a–z and 0–9 with one
     * underscore and appends the current millis. For example, "Neraca - Skontro" becomes
     * "Neraca_Skontro_" followed by the timestamp.
     */
    val berkas = nama.replace(Regex("[^A-Za-z0-9]+"), "_") + "_" + System.currentTimeMillis()
    /**
     * An exception from any builder is logged and returned as an error page, so the caller opens
     * the viewer with the message.
     */
    try {
        when (nama) {
            "Daftar Produk" -> {
                // The job reports its output through this state. The other arguments are new
                // states wrapping the filter values, so any change the job makes to them does not
                // reach the dialog. A blank url after the job gives null, and nothing is shown.
                val url = mutableStateOf("")
                laporanProdukJob(repositorySwitcher, sessionManager, format, berkas, fileDownloader, mutableStateOf(f.jenis),
                    mutableStateOf(f.supplier), mutableStateOf(f.barang), mutableStateOf(nama), url, mutableStateOf(false))
                return@withContext url.value.ifBlank { null }
            }
            "Laporan Pajak" -> {
                // The tax package gets the start date and an end of day 23:59:59. When the job
                // finishes, null is returned, so no viewer opens.
                muatDanSimpanPaketPajak(repositorySwitcher, sessionManager, berkas, fileDownloader,
                    mutableStateOf(f.dari.take(10)), mutableStateOf(f.sampai.take(10) + " 23:59:59"), mutableStateOf(nama))
                return@withContext null
            }
        }
        // A new accounting repository is created for each call.
        val akuntansi = LaporanAkuntansiRepository()
        // For Excel, accounting export data goes to simpanExcel with the company header filled in.
        // When there is no export data for the name, the code continues to the list reports.
        if (format == "EXCEL") {
            dataEksporLaporanAkuntansi(akuntansi, nama, f.dari, f.sampai, f.compareMode, f.akun)?.let {
                return@withContext simpanExcel(it.copy(perusahaan = cn, alamat = ca, telepon = ct), berkas, fileDownloader)
            }
        } else {
            // For any other format, the accounting HTML is returned when the name is one of the
            // accounting reports.
            htmlLaporanAkuntansi(akuntansi, nama, f.dari, f.sampai, f.compareMode, f.akun, cn, ca, ct)?.let { return@withContext it }
        }
        // A name with no list builder gets a page saying the report is not yet available, instead
        // of a null result.
        val data = dataLaporan(nama, f, repositorySwitcher)
            ?: return@withContext buildReportHtml(nama.uppercase(), "Laporan ini belum tersedia di program desktop.", "", cn, ca, ct)
        // copy sets perusahaan, alamat and telepon to the current company's values, whatever the
        // builder put there.
        val lengkap = data.copy(perusahaan = cn, alamat = ca, telepon = ct)
        if (format == "EXCEL") simpanExcel(lengkap, berkas, fileDownloader) else buildListReportHtml(lengkap)
    } catch (e: Exception) {
        // Logged under "LAPORAN" with the report name, the message and the exception's class name.
        AppErrorLog.lapor("LAPORAN", nama, "gagal membuat $nama: ${e.message}", e::class.simpleName)
        buildReportHtml(nama.uppercase(), "Gagal membuat laporan: ${e.message}", "", cn, ca, ct)
    }
}

/** Tulis [data] ke XLSX di folder sementara lalu buka; hasil null (tidak ada yang ditampilkan). */
private fun simpanExcel(data: ListReportData, berkas: String, fileDownloader: FileDownloader): String? {
    // The XLSX goes into the temp directory under the cleaned base name.
    val path = "${getTempDir()}/$berkas.xlsx"
    ListReportGenerator().generateXlsxSheets(listOf(data), path)
    // A failure to open the file is ignored; the file stays written in the temp directory.
    runCatching { fileDownloader.openLocalFile(path) }
    // Returning null keeps the viewer closed after an export.
    return null
}

/** Isi laporan daftar [nama], atau null bila laporan itu belum punya pembuat. */
internal fun dataLaporan(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData? {
    // Number formatter handed to every builder below.
    val fmt = ::formatReportNumber
    val db = DatabaseHelper.database
    val sumber = switcher.sumberDataLaporan
    // dari keeps only the date part, and sampai is forced to the end of its day. The period label
    // shows both as dates.
    val dari = f.dari.take(10)
    val sampai = f.sampai.take(10) + " 23:59:59"
    val periode = "Periode: $dari s/d ${f.sampai.take(10)}"
    // Sales heads in the range, narrowed by lokasi, user and customer where those filters are set.
    // by lazy means reports that never read heads do not load them.
    val heads by lazy {
        sumber.jualHeads(dari, sampai).filter {
            (f.lokasi.isEmpty() || it.lokasi == f.lokasi) && (f.userId.isEmpty() || it.userId == f.userId) &&
                (f.customer.isEmpty() || it.customer == f.customer)
        }
    }
    // Details keep only lines of the kept heads and, when a barang filter is set, only that
    // barang. Heads are not narrowed by barang, so a report built on heads alone still counts
    // every nota that passes the other filters.
    val details by lazy {
        val nota = heads.map { it.noTrx }.toSet()
        sumber.jualDetailsPeriode(dari, sampai).filter { it.noTrx in nota && (f.barang.isEmpty() || it.kodeBarang == f.barang) }
    }
    // Barang by code for the jenis and supplier lookups. If two entries share a code, associateBy
    // keeps the last one.
    val barang by lazy { switcher.barangRepository.getVBarangList().associateBy { it.kode } }
    // Groups the filtered heads and details by the key from kunci, sorts the groups with urut and
    // formats them as a summary with the given title and label.
    fun kelompok(judul: String, label: String, urut: Comparator<SalesGroupRow>, kunci: (JualHeadEntity, JualDetailEntity) -> String) =
        susunRingkasanPenjualan(judul, periode, label, kelompokPenjualan(heads, details, kunci).sortedWith(urut), fmt)
    // Label used wherever a sales line is grouped or named by barang: the code, an em dash, then
    // the name, with missing parts left empty.
    fun namaBarang(d: JualDetailEntity) = "${d.kodeBarang.orEmpty()} — ${d.namaBarang.orEmpty()}"
    // Loads stock items through itemsLaporanStok and sorts them when f.sort is "kode" or "nama";
    // any other value keeps the order returned. runBlocking waits for the suspend fetch inside
    // this non-suspending function.
    fun stok(tanpaNol: Boolean) = runBlocking {
        itemsLaporanStok({ switcher.barangRepository.getVBarangList() }, f.barang, f.jenis, f.lokasi, tanpaNol)
    }.let { l -> if (f.sort == "kode") l.sortedWith(compareBy(::kodeSortKey)) else if (f.sort == "nama") l.sortedWith(compareBy(::namaSortKey)) else l }

    // Picks a builder by exact report name. For the sales summaries only the grouping key changes:
    // "Ringkasan Penjualan" uses the barang's jenis, the daily and monthly reports use the first
    // ten or seven characters of the nota date, and "Rekap per Customer" uses the customer name,
    // or "UMUM" when it is missing. Names without a branch go to dataLaporanTransaksi,
    // dataLaporanFarmasiServis and dataLaporanUnitProduksi in turn, and null comes back only when
    // all three return null.
    return when (nama) {
        // ---- Penjualan ----
        "Ringkasan Penjualan" -> kelompok("RINGKASAN PENJUALAN PER JENIS", "Jenis", SalesGroupNilaiDesc1<Any>()) { _, d -> barang[d.kodeBarang]?.jenis.orEmpty() }
        "Ringkasan Penjualan Tanpa Detail" -> kelompok("RINGKASAN PENJUALAN HARIAN", "Tanggal", SalesGroupLabelAsc<Any>()) { h, _ -> h.tanggal.orEmpty().take(10) }
        "Ringkasan Penjualan Dengan Detail", "Penjualan Per Item" ->
            susunPenjualanPerItem(nama.uppercase(), periode, itemPenjualan(heads, details).sortedWith(SalesDetailByTanggal<Any>()), fmt)
        "Rekap per Barang" -> kelompok("REKAP PENJUALAN PER BARANG", "Barang", SalesGroupNilaiDesc2<Any>()) { _, d -> namaBarang(d) }
        "Rekap per Nota" -> generateGroupByNota(dari, sampai, f.customer, f.userId, f.barang, sumber, fmt)
        "Rekap per Customer" -> kelompok("REKAP PENJUALAN PER CUSTOMER", "Customer", SalesGroupNilaiDesc3<Any>()) { h, _ -> h.namaCustomer ?: "UMUM" }
        "Cara Bayar" -> susunCaraBayar(heads, dari, f.sampai.take(10), fmt, f.customer,
            db.akunDao().selectAllList().associate { it.kodeAkun to it.nama })
        "Transaksi Tukar Point" -> susunTransaksiTukarPoint(heads, dari, f.sampai.take(10), fmt, f.customerNama)
        "Penjualan per Tipe Customer" -> {
            // Customer type by code. A null type, or a customer not found here, counts as
            // "Standard".
            val tipe = db.customerDao().selectAllList().associate { it.kode to (it.tipe ?: "Standard") }
            // With a tipe customer filter, only rows whose first cell equals it are kept, after
            // grouping.
            kelompok("PENJUALAN PER TIPE CUSTOMER", "Tipe Customer", SalesGroupNilaiDesc4<Any>()) { h, _ -> tipe[h.customer] ?: "Standard" }
                .let { d -> if (f.tipeCustomer.isEmpty()) d else d.copy(rows = d.rows.filter { it.first() == f.tipeCustomer }) }
        }
        "Produk Terlaris", "Menu Terlaris" -> kelompok(nama.uppercase(), "Barang", SalesGroupQtyDesc<Any>()) { _, d -> namaBarang(d) }
        "Penjualan per Customer" -> generatePenjualanPerCustomer(dari, sampai, "", "", "", heads,
            details.groupBy { it.noTrx }) { it.satuan2 ?: it.satuan.orEmpty() }
        "Penjualan per Supplier" -> kelompok("PENJUALAN PER SUPPLIER", "Supplier", SalesGroupProfitDesc<Any>()) { _, d -> barang[d.kodeBarang]?.supplier.orEmpty() }
        "Sales Sumaries (Item & Kategori)" -> kelompok("SALES SUMMARIES PER KATEGORI & ITEM", "Kategori / Item", SalesGroupLabelAsc<Any>()) { _, d ->
            "${barang[d.kodeBarang]?.jenis.orEmpty()} / ${namaBarang(d)}"
        }
        "Penjualan Bulanan per Tahun" -> kelompok("PENJUALAN BULANAN", "Bulan", SalesGroupLabelAsc<Any>()) { h, _ -> h.tanggal.orEmpty().take(7) }
        "Penjualan Harian per Bulan" -> kelompok("PENJUALAN HARIAN", "Tanggal", SalesGroupLabelAsc<Any>()) { h, _ -> h.tanggal.orEmpty().take(10) }
        "Penjualan per User" -> generateGroupByUser(dari, sampai, sumber, fmt)
        // ---- Pembelian ----
        "Pembelian per Barang" -> generatePembelianByBarang(dari, sampai, f.barang, sumber, fmt)
        "Pembelian per Nota" -> generatePembelianByNotaFull(dari, sampai, f.supplier, sumber, fmt)
        "Pembelian per Supplier" -> if (f.supplier.isEmpty()) generatePembelianBySupplier(dari, sampai, sumber, fmt)
            else generatePembelianBySupplierGrouped(dari, sampai, f.supplier, sumber, fmt)
        "Retur Jual" -> switcher.returJualRepository.getPagedHistory("", 1, Int.MAX_VALUE, dari, sampai)?.items.orEmpty()
            .filter { !it.isDeleted }.let { r ->
                ListReportData(title = "RETUR JUAL", periode = periode,
                    headers = listOf("No. Retur", "Tanggal", "Customer", "Nominal", "Tunai", "Non Tunai"),
                    rows = r.map { listOf(it.noTrx, it.tanggal.orEmpty(), it.namaCustomer.orEmpty(), fmt(it.nominal ?: 0.0), fmt(it.tunai ?: 0.0), fmt(it.nonTunai ?: 0.0)) },
                    footerRow = listOf("TOTAL", "", "", fmt(r.sumOf { it.nominal ?: 0.0 }), fmt(r.sumOf { it.tunai ?: 0.0 }), fmt(r.sumOf { it.nonTunai ?: 0.0 })))
            }
        "Retur Beli" -> switcher.returBeliRepository.getPagedHistory("", 1, Int.MAX_VALUE, dari, sampai)?.items.orEmpty()
            .filter { !it.isDeleted }.let { r ->
                ListReportData(title = "RETUR BELI", periode = periode,
                    headers = listOf("No. Retur", "Tanggal", "Supplier", "Nominal", "Tunai", "Non Tunai"),
                    rows = r.map { listOf(it.noTrx, it.tanggal, it.namaSupplier, fmt(it.nominal), fmt(it.tunai ?: 0.0), fmt(it.nonTunai ?: 0.0)) },
                    footerRow = listOf("TOTAL", "", "", fmt(r.sumOf { it.nominal }), fmt(r.sumOf { it.tunai ?: 0.0 }), fmt(r.sumOf { it.nonTunai ?: 0.0 })))
            }
        "Biaya Operasional" -> generateBiayaOperasional(dari, sampai, fmt)
        // ---- Stok ----
        "Stok", "Nilai Stok" -> stok(nama == "Nilai Stok").let { l ->
            val nilai = nama == "Nilai Stok"
            // "Nilai Stok" passes true as tanpaNol to itemsLaporanStok and adds HPP and value
            // columns, where value is stok times effectiveHpp. For example, 4 units at an HPP of
            // 2,500 give 10,000, and the footer sums those products. The period label is "Per"
            // with today's date instead of the chosen range.
            ListReportData(title = nama.uppercase(), periode = "Per ${todayStr()}",
                headers = listOf("Kode", "Nama", "Jenis", "Lokasi", "Satuan", "Stok") + if (nilai) listOf("HPP", "Nilai") else emptyList(),
                rows = l.map { b -> listOf(b.kode, b.nama, b.jenis.orEmpty(), b.lokasi.orEmpty(), b.satuan.orEmpty(), fmt(b.stok)) +
                    if (nilai) listOf(fmt(b.effectiveHpp), fmt(b.stok * b.effectiveHpp)) else emptyList() },
                footerRow = listOf("TOTAL", "", "", "", "", fmt(l.sumOf { it.stok })) +
                    if (nilai) listOf("", fmt(l.sumOf { it.stok * it.effectiveHpp })) else emptyList())
        }
        "Perhitungan Stok" -> runBlocking { itemsLembarHitungStok({ switcher.barangRepository.getVBarangList() }, f.jenis, f.lokasi) }.let { l ->
            val jenisNama = switcher.jenisRepository.getJenisList().associate { it.kode to (it.nama ?: it.kode) }
            // Jenis names by code, falling back to the code when nama is null.
            ListReportData(title = "LEMBAR PERHITUNGAN STOK", subtitle = infoLembarHitungStok(f.lokasi, f.jenis, jenisNama).joinToString(" | "),
                headers = listOf("Kode", "Nama", "Lokasi", "Satuan", "Stok Sistem", "Stok"),
                rows = l.sortedWith(compareBy(::namaSortKey)).map {
                    // The last column is left blank for the handwritten count, and Stok Sistem is
                    // blank too when sembunyikanStokSistem is set.
                    listOf(it.kode, it.nama, it.lokasi.orEmpty(), it.satuan.orEmpty(), if (f.sembunyikanStokSistem) "" else fmt(it.stok), "")
                })
        }
        "Stok per Supplier" -> {
            // Sold quantity per barang code in base units: each line adds qty times konversi, so
            // two lines of qty 3 with konversi 12 give 72. It reads every sales detail of the
            // period directly, without the lokasi, user or customer filters applied to heads.
            val terjual = sumber.jualDetailsPeriode(dari, sampai).groupBy { it.kodeBarang.orEmpty() }.mapValues { (_, d) -> d.sumOf { it.qty * it.konversi } }
            // Supplier names by code are passed in for the row labels.
            susunStokPerSupplier(hitungStokPerSupplier(switcher.barangRepository.getVBarangList(), terjual, f.supplier),
                switcher.supplierRepository.getSupplierList().associate { it.kode to it.nama }, periode, fmt)
        }
        "Kartu Stok" -> kartuStok(f, dari, sampai, periode)
        // ---- Customer & Supplier ----
        "Daftar Customer" -> generateDaftarCustomer(f.customer, fmt)
        "Daftar Piutang" -> generateDaftarPiutang(f.customer, fmt)
        "Penerimaan Piutang" -> generatePenerimaanPiutang(dari, sampai, f.customerNama, fmt)
        "Piutang Jatuh Tempo" -> generatePiutangJatuhTempo(dari, sampai, f.customer, sumber, fmt)
        "Kartu Piutang" -> {
            // Notas from the earliest date up to the end of the period, keeping only those with
            // sisaFaktur above zero. Notas dated before dari are therefore included, and
            // susunKartuMutasi receives dari and sampai separately.
            val nota = sumber.jualHeads("0001-01-01", sampai).filter { (it.sisaFaktur ?: 0.0) > 0.0 }
            // Every receivable payment, with no date limit applied here.
            val bayar = sumber.semuaPiutang()
            // Locked opening balances, looked up per customer below.
            val terkunci = saldoTerkunci(db)
            // One entry per customer code found in notas or payments, with blank codes dropped and
            // limited to the selected customer. The name comes from that customer's first nota or
            // falls back to the code. Notas enter as a debit of sisaFaktur, payments as a credit
            // of bayar labelled with keterangan or "PEMBAYARAN", and the locked balance is found
            // with kunciPeta("C", code).
            val mutasi = (nota.map { it.customer.orEmpty() } + bayar.map { it.customer.orEmpty() }).filter { it.isNotBlank() && (f.customer.isEmpty() || it == f.customer) }
                .distinct().map { c ->
                    MutasiLawan(nota.firstOrNull { it.customer == c }?.namaCustomer ?: c,
                        nota.filter { it.customer == c }.map { MutasiKartu(it.tanggal.orEmpty(), it.noTrx, "NOTA", it.sisaFaktur ?: 0.0, 0.0) } +
                            bayar.filter { it.customer == c }.map { MutasiKartu(it.tanggal.orEmpty(), it.noTrx, it.keterangan ?: "PEMBAYARAN", 0.0, it.bayar ?: 0.0) },
                        terkunci[SaldoAwalPihak.kunciPeta("C", c)])
                }
            // Sets the customer column labels; false and tanggalSaldoAwal(db) are passed through
            // to susunKartuMutasi.
            susunKartuMutasi("KARTU PIUTANG", mutasi, dari, sampai, "Customer", "Debit (Nota)", "Kredit (Bayar)", fmt, false, tanggalSaldoAwal(db))
        }
        "Daftar Supplier" -> generateDaftarSupplier(f.supplier)
        "Daftar Hutang" -> generateDaftarHutang(f.supplier, fmt)
        "Pembayaran Hutang" -> generatePembayaranHutang(dari, sampai, f.supplierNama, fmt)
        "Hutang Jatuh Tempo" -> generateHutangJatuhTempo(dari, sampai, f.supplier, sumber, fmt)
        "Kartu Hutang" -> generateKartuHutang(f.supplierNama, dari, sampai, fmt)
        else -> dataLaporanTransaksi(nama, f, switcher) ?: dataLaporanFarmasiServis(nama, f, switcher)
            ?: dataLaporanUnitProduksi(nama, f, switcher)
    }
}

/** Kartu stok barang terpilih, atau semua barang yang bermutasi pada periode bila tidak ada yang dipilih. */
private fun kartuStok(f: FilterLaporan, dari: String, sampai: String, periode: String): ListReportData {
    // Reads from RepositoryHelper.sumberDataLaporan and DatabaseHelper.sumberDataStok, not from
    // the switcher used elsewhere in dataLaporan.
    val sumber = RepositoryHelper.sumberDataLaporan
    val stok = DatabaseHelper.sumberDataStok
    // A blank lokasi becomes null, meaning all locations.
    val lokasi = f.lokasi.ifBlank { null }
    // Without a selected barang, the list takes every code sold in the period plus every code on a
    // purchase nota of the period. Blanks are removed, duplicates dropped, and the codes sorted.
    val kode = if (f.barang.isNotEmpty()) listOf(f.barang) else {
        val notaBeli = sumber.beliHeads(dari, sampai).map { it.noTrx }.toSet()
        (sumber.jualDetailsPeriode(dari, sampai).map { it.kodeBarang.orEmpty() } +
            sumber.beliSemuaDetails().filter { it.noTrx in notaBeli }.map { it.kodeBarang }).filter { it.isNotBlank() }.distinct().sorted()
    }
    val kartu = kode.map { k ->
        val perLokasi = stok.stockKode(k)
        // Current stock for the card, summed over all locations or over the chosen one only.
        val sekarang = perLokasi.filter { lokasi == null || it.lokasi == lokasi }.sumOf { it.stok }
        // Uses the default production labels (null business type); runBlocking bridges the suspend
        // builder.
        val data = runBlocking { buildKartuStockData(k, sekarang, dari, sampai, lokasi, ProductionLabels.get(null)) }
        // The item name comes from the first location row, so a code with no stock rows gets an
        // empty name.
        kartuStockToListReportData("KARTU STOK", periode, k, perLokasi.firstOrNull()?.nama.orEmpty(), data)
    }
    // A single card is returned as it is. Several cards become one group each, built from the
    // card's subtitle, headers, rows and total. With no codes at all, the result is a KARTU STOK
    // report with an empty group list, because singleOrNull also returns null for an empty list.
    return kartu.singleOrNull() ?: ListReportData(
        title = "KARTU STOK", periode = periode,
        groups = kartu.map { ReportGroup(headerData = listOf(it.subtitle), columnHeaders = it.headers, rows = it.rows, totalRow = it.totalRow) },
    )
}
