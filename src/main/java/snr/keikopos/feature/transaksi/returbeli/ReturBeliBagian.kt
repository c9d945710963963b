/*
 * Collects small composables and handlers for the purchase-return screen, most of which forward to
 * other functions under different names and parameter orders. Values come in as ReturBeliState and
 * ReturBeliViewModel, and edits go back through view model methods. RBContent turns plain
 * callbacks into MutableState<Boolean> objects for ReturBeliScreenContent. ReturBeliHistoryList
 * keeps the sort direction and the date-range picker's visibility locally, and maps its many alias
 * parameters onto the grid/card history list.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.feature.shared.PilihFakturList
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.isEnterFisik
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel

// Bagian layar retur beli yang dipanggil dengan nama lain oleh layar utama dan bagian-bagiannya:
// bilah atas, isi layar, lembar supplier/faktur, isi seksi input/keranjang/ringkasan, kartu
// riwayat, dan penangan kecil seksi ringkasan.

/** Bilah atas: kembali, judul (dengan nomor retur di form) dan tombol riwayat/input baru. */
@Composable
internal fun RBTopBar(state: ReturBeliState, viewModel: ReturBeliViewModel, onBack: () -> Unit) {
    // Order: back button, then the title filling the remaining width, then the action buttons.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        ReturBeliBackButton(state, viewModel, onBack)
        Column(Modifier.weight(1f).padding(start = 8.dp)) { ReturBeliTitle(state) }
        ReturBeliTopBarAction(state, viewModel)
    }
}

/** State yang meneruskan tiap perubahan nilainya ke [aksi] (permintaan buka lembar dari isi layar). */
private class StateAksi(private val aksi: (Boolean) -> Unit) : MutableState<Boolean> {
    /**
     * Writes are never stored. Setting value only calls aksi, and value always reads false. This
     * is not snapshot state, so an assignment never triggers recomposition; the callee's
     * assignments act as one-shot requests.
     */
    override var value: Boolean = false
        set(v) { aksi(v) }
    override fun component1() = value
    /**
     * The setter half returns aksi itself, so destructuring gives the same forwarding function.
     */
    override fun component2(): (Boolean) -> Unit = aksi
}

/** Isi layar retur beli ([ReturBeliScreenContent]) dengan permintaan buka lembar diteruskan ke pemanggil. */
@Composable
internal fun RBContent(
    paddingValues: PaddingValues, useTwoPane: Boolean, state: ReturBeliState, viewModel: ReturBeliViewModel,
    scope: CoroutineScope, isWideScreen: Boolean, barcodeFocus: FocusRequester, qtyFocus: FocusRequester,
    hargaFocus: FocusRequester, satuanFocus: FocusRequester, mainFocus: FocusRequester, onKeyEvent: (KeyEvent) -> Boolean,
    onScanBarcode: () -> Unit, onOpenSupplier: () -> Unit, onScanSupplier: () -> Unit, onSupplierFocusChange: (Boolean) -> Unit,
) {
    // The width flag stays a State so the callee reads it live. The callbacks are delegated so the
    // lambdas below always call the newest ones.
    val lebar = rememberUpdatedState(isWideScreen)
    val scan by rememberUpdatedState(onScanBarcode)
    val supplier by rememberUpdatedState(onOpenSupplier)
    val scanSupplier by rememberUpdatedState(onScanSupplier)
    val fokus by rememberUpdatedState(onSupplierFocusChange)
    // Each StateAksi is remembered once and reaches the current callbacks only through the
    // delegates above. Assigning true triggers barcode scan, supplier search or supplier scan; the
    // focus state forwards both true and false.
    ReturBeliScreenContent(
        state, viewModel, paddingValues, barcodeFocus, qtyFocus, hargaFocus, satuanFocus, useTwoPane, lebar,
        remember { StateAksi { if (it) scan() } }, remember { StateAksi { if (it) supplier() } },
        remember { StateAksi { if (it) scanSupplier() } }, remember { StateAksi { fokus(it) } }, mainFocus, onKeyEvent, scope,
    )
}

/** Isi lembar cari supplier retur beli. */
@Composable
internal fun ColumnScope.ReturBeliSupplierSheet(viewModel: ReturBeliViewModel, onDismiss: () -> Unit) =
    cariSupplierContent(viewModel) { if (!it) onDismiss() }

/** Isi lembar pilih faktur yang dipotong retur; [searchQuery] menyaring nomor faktur. */
@Composable
internal fun PilihFakturReturContent(
    fakturModels: List<FakturPilihan>, isLoading: Boolean, isMobile: Boolean, searchQuery: String,
    onSearch: (String) -> Unit, onSelect: (FakturPilihan) -> Unit, onDismiss: () -> Unit,
) {
    Column {
        // The positional arguments are value, change handler, label and modifier.
        CustomInput(searchQuery, onSearch, "Cari no. faktur", Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // Case-insensitive substring match on noTrx; a blank query shows every invoice.
        val tampil = fakturModels.filter { searchQuery.isBlank() || it.noTrx.contains(searchQuery, true) }
        // The hint shows only when the filtered list is empty and loading has finished.
        PilihFakturList(
            title = "Faktur Pembelian Belum Lunas", items = tampil, onSelect = onSelect, isRefresh = isLoading,
            emptyHint = if (tampil.isEmpty() && !isLoading) "Tidak ada faktur belum lunas untuk supplier ini." else null,
        )
    }
}

/** Kartu seksi dengan judul berikon dan warna aksen. */
@Composable
internal fun ReturBeliSurfaceCard(title: String, icon: ImageVector, accent: Color, content: @Composable () -> Unit) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The icon has no content description, and only the icon takes the accent colour.
                Icon(icon, null, Modifier.size(18.dp), tint = accent)
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            content()
        }
    }
}

/**
 * Forwards the supplier scan and search actions, in the same order.
 */
@Composable
internal fun ReturBeliSupplierTrailing(onScanSupplier: () -> Unit, onSearchSupplier: () -> Unit) =
    infoSectionIconButtons(onScanSupplier, onSearchSupplier)

/**
 * Passes every argument through unchanged to ReturBeliInputSectionBody.
 */
@Composable
internal fun InputSectionContent(
    state: ReturBeliState, isWideScreen: Boolean, viewModel: ReturBeliViewModel, barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit, satuanFocus: FocusRequester, qtyFocus: FocusRequester, hargaFocus: FocusRequester,
) = ReturBeliInputSectionBody(state, isWideScreen, viewModel, barcodeFocus, onShowScanner, satuanFocus, qtyFocus, hargaFocus)

/** Daftar baris keranjang retur. */
@Composable
internal fun CartSectionContent(
    state: ReturBeliState, viewModel: ReturBeliViewModel, onBatch: ((Int) -> Unit)?, onQtyChange: ((Int, Double) -> Unit)? = null,
) {
    // One set of codes, shared by every row ReturBeliCartItem builds and kept across
    // recompositions.
    val kodeDenganBatch = remember { mutableStateOf(emptySet<String>()) }
    // The empty message sits above an empty LazyColumn rather than replacing it.
    if (state.cartItems.isEmpty()) Text("Belum ada barang diretur", Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
    // ReturBeliCartItem returns a row builder. Each LazyColumn item calls it with its index, and
    // items are keyed by position only.
    val baris = ReturBeliCartItem(state.cartItems, viewModel, onBatch, kodeDenganBatch)
    LazyColumn(Modifier.fillMaxWidth()) {
        items(state.cartItems.size) { i -> with(baris) { invoke(i) } }
    }
}

@Composable
internal fun SummarySectionContent(state: ReturBeliState, viewModel: ReturBeliViewModel) = ReturBeliSummaryBody(state, viewModel)

/** Ringkasan nilai retur di kepala seksi ringkasan. */
@Composable
internal fun SummarySurfaceContent(state: ReturBeliState) {
    Column(Modifier.padding(12.dp)) {
        Text("TOTAL RETUR", style = MaterialTheme.typography.labelSmall)
        // The large figure is totalBayar. The line below shows the number of cart lines and labels
        // grandTotal as Subtotal.
        Text(formatCurrency(state.totalBayar), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
        Text("${state.cartItems.size} barang · Subtotal ${formatCurrency(state.grandTotal)}", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The tab id is passed unchanged as the payment method key.
 */
internal fun ReturBeliTabSelected(viewModel: ReturBeliViewModel, id: String) = viewModel.onMetodeBayarChange(id)

/** Isian faktur asal hanya berubah lewat pemilih faktur, ketikan diabaikan. */
internal fun FakturAsalChanged(text: String) {}

/** Enter di isian faktur asal membuka pemilih faktur bila supplier sudah dipilih. */
internal fun FakturKeyEventHandler(supplierTerpilih: Boolean, viewModel: ReturBeliViewModel): (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && e.isEnterFisik) { if (supplierTerpilih) viewModel.bukaPilihFaktur(); true } else false
}

/**
 * Trailing content of the source-invoice field; needs to know whether a supplier has been chosen.
 */
@Composable
internal fun FakturAsalTrailingContent(state: ReturBeliState, viewModel: ReturBeliViewModel, supplierTerpilih: Boolean) =
    ReturBeliSummaryRowContent(state, viewModel, supplierTerpilih)

/**
 * These five handlers forward a field's new text to the lowercase-named handler with the same
 * arguments.
 */
internal fun BgNoChanged(viewModel: ReturBeliViewModel, text: String) = noBgChangeHandler(viewModel, text)
internal fun BgBankChanged(viewModel: ReturBeliViewModel, text: String) = bankBgChangeHandler(viewModel, text)
internal fun TanggalBgChanged(viewModel: ReturBeliViewModel, text: String) = tglBgChangeHandler(viewModel, text)
internal fun JatuhTempoBgChanged(viewModel: ReturBeliViewModel, text: String) = jatuhTempoBgChangeHandler(viewModel, text)
internal fun BankEdcChanged(viewModel: ReturBeliViewModel, text: String) = bankChangeHandler(viewModel, text)

/** Rincian barang satu nota retur di grid riwayat. */
@Composable
internal fun ReturBeliDetailExpanded(head: ReturBeliHeadModel, expandedDetails: Map<String, List<ReturBeliModel>>) =
    DetailReturBeliAnak(expandedDetails[head.noTrx].orEmpty(), expandedDetails.containsKey(head.noTrx))

@Composable
internal fun ReturBeliTotalNominal(totalSum: Double) = TotalReturRow(totalSum)

/** Kartu satu nota retur di daftar riwayat; klik membuka rinciannya. */
@Composable
internal fun KartuReturBeliRiwayat(
    noTrx: String, tanggal: String, namaSupplier: String, nominal: Double, metodeBayar: String, bank: String,
    noFakturPotong: String, userId: String, isDeleted: Boolean, showEdit: Boolean, isExpanded: Boolean, useTwoPane: Boolean,
    onClick: () -> Unit, onDelete: () -> Unit, onUndelete: () -> Unit, detailContent: @Composable () -> Unit,
) {
    // The whole card is clickable, and the delete or restore icon has its own click target.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(noTrx + if (isDeleted) " (dihapus)" else "", fontWeight = FontWeight.SemiBold)
                    // Blank fields are dropped before joining, so no empty separators appear.
                    Text(listOf(tanggal, namaSupplier, metodeBayar, bank, noFakturPotong, userId).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
                Text(formatCurrency(nominal), fontWeight = FontWeight.Bold)
                // A deleted note offers restore instead of delete; the two never show together.
                if (isDeleted) CustomIconButton(Icons.Default.Restore, onUndelete, contentDescription = "Pulihkan")
                else CustomIconButton(Icons.Default.Delete, onDelete, contentDescription = "Hapus")
            }
            // Details are drawn only while expanded, and detailContent decides what they contain.
            if (isExpanded) detailContent()
        }
    }
}

/**
 * Daftar riwayat retur beli dengan nama argumen bagian layar (isi layar dua panel dan lembar
 * riwayat HP); diteruskan ke daftar riwayat berbentuk grid/kartu.
 */
@Composable
fun ReturBeliHistoryList(
    items: List<ReturBeliHeadModel>,
    modifier: Modifier = Modifier,
    expandedNoTrx: String? = null,
    expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),
    historyDateFilter: String = "",
    historyDateOptions: List<String> = emptyList(),
    onDateFilterChange: (String) -> Unit = {},
    historyStartDate: String = "",
    historyEndDate: String = "",
    onDateRangeChange: ((String, String) -> Unit)? = null,
    onSupplierChange: (String) -> Unit = {},
    searchTerm: String = "",
    onSearch: (String) -> Unit = onSupplierChange,
    onRefresh: () -> Unit = {},
    tampilkanYangDihapus: Boolean = false,
    onTampilkanDihapusChange: (Boolean) -> Unit = {},
    onToggle: (ReturBeliHeadModel) -> Unit = {},
    onRestore: (ReturBeliHeadModel) -> Unit = {},
    onExpand: (String) -> Unit = {},
    totalSum: Double = 0.0,
    totalCount: Int = items.size,
    currentPage: Int = 1,
    pageSize: Int = 100,
    onPageChange: (Int) -> Unit = {},
    onPageSizeChange: (Int) -> Unit = {},
    onHeadSelect: ((ReturBeliHeadModel) -> Unit)? = null,
    onHeadClick: ((ReturBeliHeadModel) -> Unit)? = null,
    dateFilter: String = historyDateFilter,
    dateFilterOptions: List<String> = historyDateOptions,
    onApplyDateFilter: (String) -> Unit = onDateFilterChange,
    startDate: String = historyStartDate,
    endDate: String = historyEndDate,
    onStartDateChange: ((String) -> Unit)? = null,
    onEndDateChange: ((String) -> Unit)? = null,
    onApplyCustomRange: ((String, String) -> Unit)? = onDateRangeChange,
    onSearchTermChange: (String) -> Unit = onSearch,
    onManualSearch: () -> Unit = onRefresh,
    onToggleExpand: (String) -> Unit = onExpand,
    onChangePage: (Int) -> Unit = onPageChange,
    onChangePageSize: (Int) -> Unit = onPageSizeChange,
) {
    // Local UI state, handed down as MutableState so the child list can change it. It is reset
    // whenever this composable leaves composition.
    val urut = remember { mutableStateOf("tanggal") }
    val naik = remember { mutableStateOf(false) }
    val tampilRentang = remember { mutableStateOf(false) }
    // Sorts by tanggal, descending unless naik is true. urut is handed down, but this line reads
    // only naik.
    val listTampil = items.sortedWith(compareBy<ReturBeliHeadModel> { it.tanggal }.let { if (naik.value) it else it.reversed() })
    Column(modifier) {
        // Resolves to the grid/card overload by its different parameter names. For a non-null
        // number, onHeadSelect gets the head from items with that noTrx when it is set; otherwise
        // onToggleExpand gets the number. When onHeadSelect is set, the number must belong to
        // items.
        ReturBeliHistoryList(
            historyList = items, onDelete = onToggle, onUndelete = onRestore,
            onExpand = { no -> no?.let { onHeadSelect?.invoke(items.first { h -> h.noTrx == it }) ?: onToggleExpand(it) } },
            totalHalamanRiwayat = totalCount, onPageChange = onChangePage, onPerHalamanChange = onChangePageSize,
            halamanEfektif = currentPage, perHalaman = pageSize, expandedDetails = expandedDetails, listTampil = listTampil,
            expandedNoTrx = expandedNoTrx, isWideScreen = AppState.isWideScreenState, selectedDate = dateFilter,
            dateOptions = dateFilterOptions, onDateChange = onApplyDateFilter, searchQuery = searchTerm,
            onSearchQueryChange = onSearchTermChange, gayaDesktop = AppState.isWideScreen, onFilterClick = onManualSearch,
            tampilkanYangDihapus = tampilkanYangDihapus, onTampilkanYangDihapusChange = onTampilkanDihapusChange,
            showDateRangePicker = tampilRentang, urut = urut, urutNaik = naik, totalSum = totalSum,
        )
    }
    // The picker shows while tampilRentang is true, and applying closes it. It prefers
    // onApplyCustomRange and falls back to the separate start and end callbacks only when that is
    // null. Both initial dates are cut to their first 10 characters.
    snr.keikopos.global.CommonDateRangePicker(
        show = tampilRentang.value, onDismiss = { tampilRentang.value = false },
        onApply = { a, b ->
            tampilRentang.value = false
            onApplyCustomRange?.invoke(a, b) ?: run { onStartDateChange?.invoke(a); onEndDateChange?.invoke(b) }
        },
        initialStart = startDate.take(10), initialEnd = endDate.take(10),
    )
}
