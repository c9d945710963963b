/*
 * Builds the report menu screen and routes to its list sub-screens. LaporanSection keeps a
 * nullable sub-screen key: on narrow screens a matching key replaces the whole menu with one of
 * five list sections, and otherwise the menu is shown. LaporanMenuContent holds all report and
 * filter state as remembered values and passes each value with its setter to LaporanWideLayout. It
 * also passes a category-to-FilterConfig mapper and a helper that stamps the active company onto
 * report data. Category picks travel back up through onCategorySelected, which only changes the
 * sub-screen on narrow screens.
 */
package snr.keikopos.feature.sections

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * Builds the header lines for a stock count sheet: the location line comes first, a type line only
 * when a type is chosen, and the instruction line last. For example, a blank location and type "A"
 * with no entry in jenisNama give ["Lokasi: Semua", "Jenis: A - A", "Isi kolom Stok dengan hasil
 * hitung fisik"].
 */
private fun infoLembarHitungStok(
    selectedLokasi: String,
    selectedJenis: String,
    jenisNama: Map<String, String>
): List<String> {
    val info = mutableListOf<String>()
    info.add(if (selectedLokasi.isBlank()) "Lokasi: Semua" else "Lokasi: $selectedLokasi")
    if (selectedJenis.isNotBlank()) {
        // When the map has no name for the code, the code itself is shown in the name's place.
        val nama = jenisNama[selectedJenis] ?: selectedJenis
        info.add("Jenis: $selectedJenis - $nama")
    }
    info.add("Isi kolom Stok dengan hasil hitung fisik")
    return info
}

@Composable
fun LaporanSection(
    sessionManager: SessionManager,
    loaderManager: CloudLoaderManager,
    onMenuClick: () -> Unit
) {
    val isWide by rememberIsWideScreen()
    // Null means the menu is shown, and a key such as "LIST_BARANG" means that list sub-screen is
    // open.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Back is only intercepted while a sub-screen is open, so it returns to the menu. When the key
    // is null, back falls through to other handlers.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    // Sub-screens take over only on narrow screens. On wide screens the key is ignored and the
    // menu layout is always composed.
    if (!isWide) {
        // Keys not listed here, including report keys like "LAPORAN_KAS", fall through to the menu
        // below.
        when (currentSubScreen) {
            "LIST_PERSEDIAAN" -> {
                LaporanListPersediaanSection(
                    isWide = false,
                    onBack = { currentSubScreen = null },
                    onMenuClick = onMenuClick
                )
                // Returning here stops the menu below from also being emitted in this composition.
                // The same holds for each branch.
                return
            }
            "LIST_BARANG" -> {
                LaporanListBarangSection(
                    sessionManager = sessionManager,
                    onBack = { currentSubScreen = null },
                    onMenuClick = onMenuClick
                )
                return
            }
            "LIST_HARGA" -> {
                LaporanListHargaSection(
                    loaderManager = loaderManager,
                    sessionManager = sessionManager,
                    onBack = { currentSubScreen = null },
                    onMenuClick = onMenuClick
                )
                return
            }
            "LIST_INFO_HARGA" -> {
                LaporanListInfoHargaSection(
                    loaderManager = loaderManager,
                    sessionManager = sessionManager,
                    onBack = { currentSubScreen = null },
                    onMenuClick = onMenuClick
                )
                return
            }
            "LIST_POINT" -> {
                LaporanListPointSection(
                    sessionManager = sessionManager,
                    onBack = { currentSubScreen = null },
                    onMenuClick = onMenuClick
                )
                return
            }
        }
    }

    // Reached on wide screens or when no sub-screen key matched.
    SectionScreen(
        title = "Laporan",
        onMenuClick = onMenuClick
    ) {
        LaporanMenuContent(
            sessionManager = sessionManager,
            loaderManager = loaderManager,
            onCategorySelected = { if (!isWide) currentSubScreen = it }
        )
    }
}

@Composable
fun LaporanMenuContent(
    sessionManager: SessionManager,
    loaderManager: CloudLoaderManager,
    onCategorySelected: (String) -> Unit = {}
) {
    val isWide by rememberIsWideScreen()

    // ================= STATE UTAMA =================
    var showDialog by remember { mutableStateOf(false) }
    // This state lives only while this composable stays in composition. It is reset to these
    // defaults when the composable leaves and comes back.
    var showViewer by remember { mutableStateOf(false) }
    var reportUrl by remember { mutableStateOf("") }
    var reportHtml by remember { mutableStateOf("") }
    var selectedReport by remember { mutableStateOf("") }
    var filterConfig by remember { mutableStateOf<FilterConfig?>(null) }

    // ================= STATE FILTER =================
    var dari by remember { mutableStateOf("") }
    // Every filter starts as an empty string, and LaporanWideLayout reads and writes these values
    // through the setters passed below.
    var sampai by remember { mutableStateOf("") }
    var selectedJenis by remember { mutableStateOf("") }
    var selectedLokasi by remember { mutableStateOf("") }
    var selectedSupplier by remember { mutableStateOf("") }
    var selectedSupplierNama by remember { mutableStateOf("") }
    var selectedCustomer by remember { mutableStateOf("") }
    var selectedCustomerNama by remember { mutableStateOf("") }
    var selectedBarang by remember { mutableStateOf("") }
    var selectedBarangNama by remember { mutableStateOf("") }
    var selectedUnitId by remember { mutableStateOf("") }
    var selectedBarcode by remember { mutableStateOf("") }
    var selectedNoDo by remember { mutableStateOf("") }
    var selectedSort by remember { mutableStateOf("") }
    var selectedUserId by remember { mutableStateOf("") }

    // Lengkapi data laporan dengan nama, alamat dan telepon perusahaan aktif
    fun ListReportData.withPerusahaan(): ListReportData {
        // Reads the active company at call time rather than at composition. If no company is set,
        // all three fields become empty strings.
        return copy(
            naPer  = sessionManager.currentPerusahaan?.naPer ?: "",
            alamat = sessionManager.currentPerusahaan?.alamat ?: "",
            tlp    = sessionManager.currentPerusahaan?.tlp ?: ""
        )
    }

    // Any unknown category falls back to STOK, so "LAPORAN_X" yields FilterConfig.STOK.
    fun reportConfig(kategori: String): FilterConfig = when (kategori) {
        "LAPORAN_PENJUALAN" -> FilterConfig.PENJUALAN
        "LAPORAN_PEMBELIAN" -> FilterConfig.PEMBELIAN
        "LAPORAN_KAS" -> FilterConfig.KAS
        "LAPORAN_STOK" -> FilterConfig.STOK
        "LAPORAN_PIUTANG" -> FilterConfig.PIUTANG
        "LAPORAN_HUTANG" -> FilterConfig.HUTANG
        "LAPORAN_BIAYA" -> FilterConfig.BIAYA
        "LAPORAN_LABA_RUGI" -> FilterConfig.LABA_RUGI
        "LIST_BUKU_BESAR" -> FilterConfig.BUKU_BESAR
        "LIST_SALDO_AWAL" -> FilterConfig.SALDO_AWAL
        "LIST_JURNAL" -> FilterConfig.JURNAL
        "LIST_PERSEDIAAN" -> FilterConfig.PERSEDIAAN
        "LIST_HARGA" -> FilterConfig.HARGA
        "LIST_INFO_HARGA" -> FilterConfig.INFO_HARGA
        "LIST_KARTU_STOK" -> FilterConfig.KARTU_STOK
        "LIST_STOK_SATUAN" -> FilterConfig.STOK_SATUAN
        "LIST_MUTASI_BARANG" -> FilterConfig.MUTASI_BARANG
        "LIST_POINT" -> FilterConfig.POINT
        "LIST_BARANG" -> FilterConfig.LIST_BARANG
        "LIST_LOKASI" -> FilterConfig.LIST_LOKASI
        else -> FilterConfig.STOK
    }

    // Non-null only for the seven list-style configs and null for every other config or when none
    // is chosen. Because a delegated var is not smart-cast, !! restores the non-null type, and a
    // match on a constant means the value is not null.
    val listFilterConfig = when (filterConfig) {
        FilterConfig.PERSEDIAAN,
        FilterConfig.HARGA,
        FilterConfig.INFO_HARGA,
        FilterConfig.KARTU_STOK,
        FilterConfig.POINT,
        FilterConfig.LIST_BARANG,
        FilterConfig.LIST_LOKASI -> filterConfig!!
        else -> null
    }
    // Takes the value of selectedReport at this composition and is passed as the category for the
    // list filter.
    val listFilterCategory = selectedReport
    // Clearing filterConfig makes listFilterConfig null on the next recomposition. On wide screens
    // it also reports an empty key upward, which LaporanSection ignores when wide.
    val closeListFilter: () -> Unit = {
        filterConfig = null
        if (isWide) onCategorySelected("")
    }

    // All state is hoisted here, and the layout changes it only through these setter lambdas. The
    // trailing block is the content shown alongside the report menu.
    LaporanWideLayout(
        sessionManager = sessionManager,
        loaderManager = loaderManager,
        isWide = isWide,
        showDialog = showDialog,
        onShowDialogChange = { showDialog = it },
        showViewer = showViewer,
        onShowViewerChange = { showViewer = it },
        reportUrl = reportUrl,
        onReportUrlChange = { reportUrl = it },
        reportHtml = reportHtml,
        onReportHtmlChange = { reportHtml = it },
        selectedReport = selectedReport,
        onSelectedReportChange = { selectedReport = it },
        filterConfig = filterConfig,
        onFilterConfigChange = { filterConfig = it },
        dari = dari,
        onDariChange = { dari = it },
        sampai = sampai,
        onSampaiChange = { sampai = it },
        selectedJenis = selectedJenis,
        onSelectedJenisChange = { selectedJenis = it },
        selectedLokasi = selectedLokasi,
        onSelectedLokasiChange = { selectedLokasi = it },
        selectedSupplier = selectedSupplier,
        onSelectedSupplierChange = { selectedSupplier = it },
        selectedSupplierNama = selectedSupplierNama,
        onSelectedSupplierNamaChange = { selectedSupplierNama = it },
        selectedCustomer = selectedCustomer,
        onSelectedCustomerChange = { selectedCustomer = it },
        selectedCustomerNama = selectedCustomerNama,
        onSelectedCustomerNamaChange = { selectedCustomerNama = it },
        selectedBarang = selectedBarang,
        onSelectedBarangChange = { selectedBarang = it },
        selectedBarangNama = selectedBarangNama,
        onSelectedBarangNamaChange = { selectedBarangNama = it },
        selectedUnitId = selectedUnitId,
        onSelectedUnitIdChange = { selectedUnitId = it },
        selectedBarcode = selectedBarcode,
        onSelectedBarcodeChange = { selectedBarcode = it },
        selectedNoDo = selectedNoDo,
        onSelectedNoDoChange = { selectedNoDo = it },
        selectedSort = selectedSort,
        onSelectedSortChange = { selectedSort = it },
        selectedUserId = selectedUserId,
        onSelectedUserIdChange = { selectedUserId = it },
        listFilterConfig = listFilterConfig,
        listFilterCategory = listFilterCategory,
        onCloseListFilter = closeListFilter,
        reportConfig = ::reportConfig,
        withPerusahaan = { it.withPerusahaan() }
    ) {
        if (!isWide) {
            // On narrow screens this shows the stock list inline with a no-op back, since
            // full-screen navigation is done by LaporanSection.
            LaporanListPersediaanContent(sessionManager = sessionManager, onBack = {})
        } else {
            // Each callback sets filterConfig and selectedReport together, so listFilterConfig
            // becomes non-null and listFilterCategory names the same list. The isWide checks
            // inside are always true in this branch.
            LaporanCatalogSourceSection(
                onListPersediaan = {
                    filterConfig = FilterConfig.PERSEDIAAN
                    selectedReport = "LIST_PERSEDIAAN"
                    if (isWide) onCategorySelected("LIST_PERSEDIAAN")
                },
                onListHarga = {
                    filterConfig = FilterConfig.HARGA
                    selectedReport = "LIST_HARGA"
                    if (isWide) onCategorySelected("LIST_HARGA")
                },
                onListInfoHarga = {
                    filterConfig = FilterConfig.INFO_HARGA
                    selectedReport = "LIST_INFO_HARGA"
                    if (isWide) onCategorySelected("LIST_INFO_HARGA")
                },
                withPerusahaan = { it.withPerusahaan() }
            )
        }
    }
}
