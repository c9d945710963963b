/*
 * Shows a filterable, sortable list of Sales Order headers, used either as a full list screen or,
 * in PICK_OPEN mode, as a picker that only offers OPEN orders. SalesOrderListView owns all the
 * state: search text, status filter, date range, sort key and direction, a reload counter, the
 * delete target and the print HTML. It passes these MutableState objects down to
 * SalesOrderListViewContent, which writes into them directly. A LaunchedEffect keyed on the
 * filters and the counter queries JualOrderRepository.getFiltered, and each composition sorts the
 * result in memory with urutkanRiwayat. Deleting goes through a confirmation dialog, then
 * confirmDelete, which closes the dialog and runs the delete in the composition's coroutine scope.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.DialogType
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.RiwayatSortControl
import snr.keikopos.global.formatCurrency
import snr.keikopos.services.ReportViewer
import snr.keikopos.shared.repository.JualOrderRepository
import snr.keikopos.theme.garisLembut
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat
import snr.keikopos.util.urutkanRiwayat

/**
 * The first entry is the "show all" choice; the load effect maps it to a null status, while "OPEN"
 * and "TERKIRIM" are passed to the repository as they are.
 */
private val SO_LIST_STATUS_OPTIONS = listOf("Semua", "OPEN", "TERKIRIM")
/**
 * Wide lower and upper date bounds meaning "any date"; the load effect and the SEMUA TANGGAL
 * button write the same literal values directly rather than reading these constants.
 */
private const val SO_LIST_FROM_ANY = "2000-01-01"
private const val SO_LIST_TO_ANY = "2999-12-31"

/**
 * Returns today's local date in ISO form (year-month-day, 10 characters), which is the length
 * batasAkhirTanggalSo expects; if reading the clock or zone throws, it returns an empty string,
 * and the load effect then falls back to the wide bounds.
 */
private fun soHariIni(): String = try {
    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
}
catch (_: Exception) { "" }

/** Tanggal tanpa jam (10 karakter) diperluas menjadi akhir hari itu. */
fun batasAkhirTanggalSo(tanggal: String): String =
    if (tanggal.length == 10) "$tanggal 23:59:59" else tanggal

/**
 * Maps each sort key to a comparator, and urutkanRiwayat picks one by the key held in urut. For
 * example, urut "total" sorts with pembandingAngkaRiwayat on total. Order numbers are compared
 * with bandingNomorTransaksi using the current terminal id. The keys here must match the first
 * elements of SO_LIST_SORT_OPTIONS.
 */
private fun pembandingSo(terminalId: String): Map<String, Comparator<JualOrderHeadEntity>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noOrder" to Comparator<JualOrderHeadEntity> { a, b -> bandingNomorTransaksi(a.noOrder, b.noOrder, terminalId) },
    "pelanggan" to pembandingTeksRiwayat { it.pelanggan },
    "status" to pembandingTeksRiwayat { it.status },
    "salesman" to pembandingTeksRiwayat { it.salesman },
    "total" to pembandingAngkaRiwayat { it.total }
)

/**
 * Pairs of sort key and the label shown in RiwayatSortControl; the key is what gets stored in urut
 * and looked up in pembandingSo.
 */
private val SO_LIST_SORT_OPTIONS = listOf(
    "tanggal" to "Tanggal",
    "noOrder" to "No. SO",
    "pelanggan" to "Pelanggan",
    "status" to "Status",
    "salesman" to "Salesman",
    "total" to "Total"
)

/**
 * Entry point for the list. The caller picks the mode, and this composable does its own loading
 * through the repository. onResultCountChange receives the row count after every load, including a
 * failed one, which reports 0.
 */
@Composable
fun SalesOrderListView(
    mode: SalesOrderListMode,
    onPickOrder: (JualOrderHeadEntity) -> Unit,
    modifier: Modifier = Modifier,
    onFakturOrder: ((JualOrderHeadEntity) -> Unit)? = null,
    onNewOrder: (() -> Unit)? = null,
    currentOrderNo: String = "",
    onlyOpenInitially: Boolean = false,
    emptyMessage: String? = null,
    onResultCountChange: ((Int) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(CommonUiDimens.spacingMd),
) {
    // In PICK_OPEN mode the status filter is ignored and the query is forced to OPEN, and the
    // content hides the status dropdown and the status shortcut buttons.
    val pickOnly = mode == SalesOrderListMode.PICK_OPEN
    val isWide = CommonUiDimens.isWideScreen()
    val sessionManager = LocalSessionManager.current
    // Created once per composition so recomposition does not fetch a new repository.
    val repository = remember { RepositoryHelper.getJualOrderRepository() }
    // Coroutines launched here, such as the delete in confirmDelete, are cancelled when this
    // composable leaves the composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Holds the rows as the repository returned them; sorting is applied separately into
    // listTampil, so the counts and the total read this list and not the sorted one.
    var orders by remember { mutableStateOf<List<snr.keikopos.db.entities.JualOrderHeadEntity>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Each filter keeps both the MutableState object and a delegate: the object is handed to
    // SalesOrderListViewContent for writing, and the delegate is read here as a LaunchedEffect
    // key.
    val searchState = remember { mutableStateOf("") }; var search by searchState
    // Starts on OPEN, so the unfiltered list shows only unfinished orders until the user picks
    // another status.
    val statusFilterState = remember { mutableStateOf("OPEN") }; var statusFilter by statusFilterState
    // Filter rentang tanggal, default hari ini; tanggal kosong berarti tanpa batas.
    val hariIni = remember { soHariIni() }
    // Both bounds start on today, so the first load shows only today's orders.
    val fromDateState = remember { mutableStateOf(hariIni) }; var fromDate by fromDateState
    val toDateState = remember { mutableStateOf(hariIni) }; var toDate by toDateState
    // Only its changes matter. Incrementing it restarts the load effect even when no filter
    // changed, and the refresh signal, the refresh button and the delete path all write it.
    val reloadKeyState = remember { mutableStateOf(0) }; var reloadKey by reloadKeyState
    // When this is non-null, ReportViewer shows this HTML, and closing the viewer sets it back to
    // null.
    val printHtml = remember { mutableStateOf<String?>(null) }
    // When this is non-null, the delete confirmation dialog is shown for this row; dismissing or
    // confirming sets it back to null.
    val deleteTarget = remember { mutableStateOf<JualOrderHeadEntity?>(null) }

    // Sort state is applied in memory only, so changing it re-sorts the loaded rows without a new
    // query.
    val urut = remember { mutableStateOf("tanggal") }
    val urutNaik = remember { mutableStateOf(true) }
    // Urutan tampilan mengikuti pilihan urut; pembanding SO memakai terminal aktif.
    val listTampil = urutkanRiwayat(
        orders, urut.value, urutNaik.value,
        pembandingSo(SessionManager.getInstance().getTerminalId()),
    )

    // Sinyal refresh: `reloadKey++` memicu pemuatan ulang daftar.
    LaunchedEffectIsyarat { reloadKey++ }

    // Muat ulang daftar setiap kali pencarian, filter, atau reloadKey berubah.
    LaunchedEffect(search, statusFilter, fromDate, toDate, reloadKey) {
        // Any change to a key cancels a running load and starts a new one, so only the most recent
        // filter combination writes orders.
        isLoading = true
        try {
            // Builds the query from the filters: search is trimmed, blank dates fall back to the
            // wide bounds, and the upper date is extended to the end of that day. For status, pick
            // mode always sends "OPEN", "Semua" becomes null, and any other value is sent as it
            // is. Example: status TERKIRIM outside pick mode gives status "TERKIRIM" and onlyOpen
            // false.
            orders = repository.getFiltered(
                searchQuery = search.trim(),
                tanggalFrom = fromDate.ifBlank { "2000-01-01" },
                tanggalTo = batasAkhirTanggalSo(toDate.ifBlank { "2999-12-31" }),
                status = if (pickOnly) "OPEN" else statusFilter.takeIf { it != "Semua" },
                onlyOpen = pickOnly || statusFilter == "OPEN",
            )
        } catch (e: Exception) {
            // showSnackbar suspends until the message is dismissed or times out, so the list is
            // cleared and isLoading turned off only after the snackbar is gone.
            println("[SalesOrder] Gagal memuat daftar SO: ${e.message}")
            snackbarHostState.showSnackbar("Gagal memuat daftar Sales Order: ${e.message}")
            orders = emptyList()
        }
        // Runs on success and, after the snackbar, on failure, so the loading text never stays on
        // once the effect finishes normally.
        isLoading = false
        onResultCountChange?.invoke(orders.size)
    }

    // A caller-supplied message always wins. Otherwise a non-blank search takes priority over the
    // pick-mode text, which in turn takes priority over the general text.
    val isEmptyMessage = emptyMessage ?: when {
        search.isNotBlank() -> "Tidak ada Sales Order yang cocok dengan pencarian \"${search}\"."
        pickOnly -> "Belum ada Sales Order berstatus OPEN pada filter ini. Buat SO lebih dulu lewat layar Sales Order (menu Transaksi), atau tekan SEMUA TANGGAL."
        else -> "Tidak ada Sales Order pada filter ini. Buat SO baru lewat layar Sales Order (menu Transaksi), atau tekan SEMUA TANGGAL."
    }

    // Box: kartu filter + blok status/daftar + SnackbarHost di bawah
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The column fills the Box; the SnackbarHost is drawn after it in the same Box, so it
        // overlays the bottom of the list.
        Column(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        ) {
        // Kartu filter: pencarian, urutan, status, rentang tanggal, dan aksi
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            // Receives the state objects themselves, so edits made in the filter card update these
            // variables and, through the effect keys, trigger a reload.
            SalesOrderListViewContent(
                pickOnly = pickOnly,
                isWide = isWide,
                search = searchState,
                urut = urut,
                urutNaik = urutNaik,
                statusFilter = statusFilterState,
                fromDate = fromDateState,
                toDate = toDateState,
                onNewOrder = onNewOrder,
                hariIni = hariIni,
                reloadKey = reloadKeyState,
            )
        }

        // Info dokumen aktif
        if (currentOrderNo.isNotBlank()) {
            // Informs the user that the row matching currentOrderNo has no delete action; the
            // hiding itself happens in the row rendering.
            Text(
                "Dokumen aktif: $currentOrderNo — aksi Hapus disembunyikan untuk baris ini.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Each of the three branches uses weight(1f) to take the remaining height, so the divider
        // and summary row stay pinned under it.
        if (isLoading) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "Memuat…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (orders.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                SalesOrderEmptyState(message = isEmptyMessage)
            }
        } else {
            // Receives the sorted listTampil, so rows appear in the chosen sort order while the
            // summary below still reflects the whole loaded set.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs),
            ) {
                salesOrderListItems(
                    listTampil = listTampil,
                    currentOrderNo = currentOrderNo,
                    pickOnly = pickOnly,
                    onPickOrder = onPickOrder,
                    onFakturOrder = onFakturOrder,
                    scope = scope,
                    repository = repository,
                    sessionManager = sessionManager,
                    snackbarHostState = snackbarHostState,
                    deleteTarget = deleteTarget,
                )
            }
        }

        // Ringkasan jumlah dan total di bawah daftar.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.garisLembut())
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The OPEN suffix appears only in pick mode, where the query is forced to OPEN.
            Text(
                text = if (pickOnly) "${orders.size} Sales Order OPEN" else "${orders.size} Sales Order",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // Sums total over every loaded row, so it follows the active filters but not the sort.
            val totalKeseluruhan = orders.sumOf { it.total }
            Text(
                "Total ${formatCurrency(totalKeseluruhan)}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        }
        // Aligned to the bottom of the outer Box, so messages from loading and deleting appear
        // over the list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd),
        )
    }

    // Pratinjau cetak SO
    val html = printHtml.value
    // Drawn outside the Box, after the main layout, so the viewer appears over the list.
    if (html != null) {
        ReportViewer(html) { printHtml.value = null }
    }

    // Konfirmasi hapus SO
    val target = deleteTarget.value
    // The target is read into a local value so the message and the confirm action use the same row
    // even if the state changes later.
    if (target != null) {
        // The message states that stock, HPP and journals are not affected because the order has
        // not been invoiced; delete work itself is left to confirmDelete.
        CustomDialog(
            title = "Hapus Sales Order?",
            message = "Sales Order ${target.noOrder} (${formatCurrency(target.total)}) akan dihapus. " +
                "Stok, HPP, dan jurnal tidak terpengaruh karena pesanan belum difakturkan.",
            confirmText = "Ya, Hapus",
            onConfirm = { confirmDelete(scope, deleteTarget, repository, target, snackbarHostState, reloadKeyState) },
            dismissText = "Batal",
            onDismiss = { deleteTarget.value = null },
            type = DialogType.WARNING,
        )
    }
}

/* =========================================================
 * SALES ORDER LIST VIEW
 * ========================================================= */

private fun getOrders(ordersDelegate: MutableState<List<JualOrderHeadEntity>>) = ordersDelegate.value
/**
 * Each helper in this group reads or writes the value of the MutableState it is given, and a write
 * recomposes any composable that reads that state.
 */
private fun setOrders(ordersDelegate: MutableState<List<JualOrderHeadEntity>>, v: List<JualOrderHeadEntity>) { ordersDelegate.value = v }
private fun getIsLoading(isLoadingDelegate: MutableState<Boolean>) = isLoadingDelegate.value
private fun setIsLoading(isLoadingDelegate: MutableState<Boolean>, v: Boolean) { isLoadingDelegate.value = v }

private fun getSearch(searchDelegate: MutableState<String>) = searchDelegate.value
private fun setSearch(searchDelegate: MutableState<String>, v: String) { searchDelegate.value = v }

private fun getStatusFilter(statusFilterDelegate: MutableState<String>) = statusFilterDelegate.value
private fun setStatusFilter(statusFilterDelegate: MutableState<String>, v: String) { statusFilterDelegate.value = v }

private fun getUrut(urutDelegate: MutableState<String>) = urutDelegate.value
private fun setUrut(urutDelegate: MutableState<String>, v: String) { urutDelegate.value = v }
private fun getUrutNaik(urutNaikDelegate: MutableState<Boolean>) = urutNaikDelegate.value
private fun setUrutNaik(urutNaikDelegate: MutableState<Boolean>, v: Boolean) { urutNaikDelegate.value = v }

private fun getFromDate(fromDateDelegate: MutableState<String>) = fromDateDelegate.value
private fun setFromDate(fromDateDelegate: MutableState<String>, v: String) { fromDateDelegate.value = v }
private fun getToDate(toDateDelegate: MutableState<String>) = toDateDelegate.value
private fun setToDate(toDateDelegate: MutableState<String>, v: String) { toDateDelegate.value = v }

private fun getPrintHtml(printHtmlDelegate: MutableState<String?>) = printHtmlDelegate.value
private fun setPrintHtml(printHtmlDelegate: MutableState<String?>, v: String?) { printHtmlDelegate.value = v }
private fun getDeleteTarget(deleteTargetDelegate: MutableState<JualOrderHeadEntity?>) = deleteTargetDelegate.value
private fun setDeleteTarget(deleteTargetDelegate: MutableState<JualOrderHeadEntity?>, v: JualOrderHeadEntity?) { deleteTargetDelegate.value = v }

/**
 * Field extractors for the sort columns; the salesman helper turns a missing salesman into an
 * empty string.
 */
private fun pembandingSoTanggal(it: JualOrderHeadEntity): String = it.tanggal
private fun pembandingSoNamaCustomer(it: JualOrderHeadEntity): String = it.namaCustomer
private fun pembandingSoStatus(it: JualOrderHeadEntity): String = it.status
private fun pembandingSoSalesman(it: JualOrderHeadEntity): String = it.salesman.orEmpty()
private fun pembandingSoTotal(it: JualOrderHeadEntity): Double? = it.total

/**
 * Writes straight into the shared search state. Because search is a key of the load effect, every
 * keystroke restarts the query.
 */
@Composable
private fun SearchInput(
    searchDelegate: MutableState<String>,
    m: Modifier
) {
    var search by searchDelegate
    CustomInput(
        value = search,
        onValueChange = { search = it },
        placeholder = "Cari No. SO / Pelanggan / Salesman",
        modifier = m,
        leadingIcon = {
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier
                    .padding(6.dp)
                    .size(24.dp),
            )
        },
        tooltipText = "Cari Sales Order berdasarkan nomor SO, kode/nama pelanggan, atau salesman"
    )
}

/**
 * Each of these forwards a new value into the matching state through its setter.
 */
private fun onUrutChange(urutDelegate: MutableState<String>, it: String) { setUrut(urutDelegate, it) }
private fun onUrutNaikChange(urutNaikDelegate: MutableState<Boolean>, it: Boolean) { setUrutNaik(urutNaikDelegate, it) }
private fun onStatusFilterChange(statusFilterDelegate: MutableState<String>, it: String) { setStatusFilter(statusFilterDelegate, it) }

private fun onUrutChange2(urutDelegate: MutableState<String>, it: String) { setUrut(urutDelegate, it) }
private fun onUrutNaikChange2(urutNaikDelegate: MutableState<Boolean>, it: Boolean) { setUrutNaik(urutNaikDelegate, it) }
private fun onStatusFilterChange2(statusFilterDelegate: MutableState<String>, it: String) { setStatusFilter(statusFilterDelegate, it) }

private fun onUrutChange3(urutDelegate: MutableState<String>, it: String) { setUrut(urutDelegate, it) }
private fun onUrutNaikChange3(urutNaikDelegate: MutableState<Boolean>, it: Boolean) { setUrutNaik(urutNaikDelegate, it) }

private fun onFromDateChange(fromDateDelegate: MutableState<String>, it: String) { setFromDate(fromDateDelegate, it) }
private fun onToDateChange(toDateDelegate: MutableState<String>, it: String) { setToDate(toDateDelegate, it) }
/**
 * Public accessors for the reload counter; setting any different value restarts the load effect.
 */
fun getReloadKey(reloadKeyDelegate: MutableState<Int>) = reloadKeyDelegate.value
fun setReloadKey(reloadKeyDelegate: MutableState<Int>, v: Int) { reloadKeyDelegate.value = v }
/**
 * Resets both bounds to the same day, the same thing the HARI INI button does inline.
 */
private fun applyTodayRange(hariIni: String, fromDateDelegate: MutableState<String>, toDateDelegate: MutableState<String>) {
    setFromDate(fromDateDelegate, hariIni)
    setToDate(toDateDelegate, hariIni)
}

// This file shows part of the SalesOrderListView screen: the main column of the list screen,
// with the search field, sort and status controls, the date inputs and the action buttons.
// Option lists and the search field, set up in other parts:
//   val SO_LIST_STATUS_OPTIONS: List<String>
//   val SO_LIST_SORT_OPTIONS: List<Pair<String, String>>
//   fun SearchField(searchState: MutableState<String>, modifier: Modifier)

@Composable
private fun SalesOrderListViewContent(
    pickOnly: Boolean,
    isWide: Boolean,
    search: MutableState<String>,
    urut: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    statusFilter: MutableState<String>,
    fromDate: MutableState<String>,
    toDate: MutableState<String>,
    onNewOrder: (() -> Unit)?,
    hariIni: String,
    reloadKey: MutableState<Int>,
) {
    // Local copies of the spacing tokens, shared by every row and column below.
    val spacingMd = CommonUiDimens.spacingMd
    val spacingSm = CommonUiDimens.spacingSm
    // Wraps SearchInput once so all three layouts reuse the same field with their own modifier:
    // full width when stacked, weight(1f) in the wide row.
    val searchField: @Composable (Modifier) -> Unit = { fieldModifier ->
        SearchInput(search, fieldModifier)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(spacingMd),
        verticalArrangement = Arrangement.spacedBy(spacingSm)
    ) {
        // In pick mode only search and sort are shown, because the status filter has no effect
        // there.
        if (pickOnly) {
            searchField(Modifier.fillMaxWidth())
            RiwayatSortControl(
                sortOptions = SO_LIST_SORT_OPTIONS,
                selectedField = urut.value,
                onFieldChange = { urut.value = it },
                ascending = urutNaik.value,
                onAscendingChange = { urutNaik.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        } else if (isWide) {
            // The wide layout puts search, status and sort on one line: search takes the leftover
            // width, and status and sort get fixed widths of 200 and 240 dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingSm)
            ) {
                searchField(Modifier.weight(1f))
                CustomExposedDropdown(
                    label = "Status",
                    options = SO_LIST_STATUS_OPTIONS,
                    selectedValue = statusFilter.value,
                    onValueChange = { statusFilter.value = it },
                    modifier = Modifier.width(200.dp),
                    helperText = "OPEN = belum difakturkan, TERKIRIM = sudah punya faktur"
                )
                Box(modifier = Modifier.width(240.dp), contentAlignment = Alignment.TopStart) {
                    RiwayatSortControl(
                        sortOptions = SO_LIST_SORT_OPTIONS,
                        selectedField = urut.value,
                        onFieldChange = { urut.value = it },
                        ascending = urutNaik.value,
                        onAscendingChange = { urutNaik.value = it },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
            // The narrow layout stacks search, status and sort at full width.
            searchField(Modifier.fillMaxWidth())
            CustomExposedDropdown(
                label = "Status",
                options = SO_LIST_STATUS_OPTIONS,
                selectedValue = statusFilter.value,
                onValueChange = { statusFilter.value = it },
                modifier = Modifier.fillMaxWidth(),
                helperText = "OPEN = belum difakturkan, TERKIRIM = sudah punya faktur"
            )
            RiwayatSortControl(
                sortOptions = SO_LIST_SORT_OPTIONS,
                selectedField = urut.value,
                onFieldChange = { urut.value = it },
                ascending = urutNaik.value,
                onAscendingChange = { urutNaik.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Each date field writes its raw value into the shared state; the load effect then falls
        // back to a wide bound for a blank value and extends a 10-character upper date to the end
        // of the day.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(spacingSm)
        ) {
            Box(modifier = Modifier.weight(1f)) {
                CustomDateInput(
                    value = fromDate.value,
                    onValueChange = { fromDate.value = it },
                    label = "Dari Tanggal"
                )
            }
            Box(modifier = Modifier.weight(1f)) {
                CustomDateInput(
                    value = toDate.value,
                    onValueChange = { toDate.value = it },
                    label = "Sampai Tanggal"
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacingSm)
        ) {
            // Shown only when the caller passes onNewOrder.
            onNewOrder?.let {
                CustomOutlinedButton(
                    text = "SO BARU",
                    onClick = it,
                    helperText = "Mulai dokumen Sales Order baru",
                    useOutlinedBorder = true
                )
            }
            // The status shortcuts are hidden in pick mode, where the status filter is ignored.
            if (!pickOnly) {
                CustomOutlinedButton(
                    text = "HANYA OPEN",
                    onClick = { statusFilter.value = "OPEN" },
                    useOutlinedBorder = true
                )
                CustomOutlinedButton(
                    text = "SEMUA",
                    onClick = { statusFilter.value = "Semua" },
                    useOutlinedBorder = true
                )
            }
            // Uses hariIni, which the parent computes once and remembers, so it resets to the date
            // read on first composition, not the current clock.
            CustomOutlinedButton(
                text = "HARI INI",
                onClick = {
                    val k = hariIni
                    fromDate.value = k
                    toDate.value = k
                },
                helperText = "Kembalikan periode ke hari ini (default)",
                useOutlinedBorder = true
            )
            // Sets 10-character bounds, so the upper one still gets the end-of-day time added
            // before the query.
            CustomOutlinedButton(
                text = "SEMUA TANGGAL",
                onClick = {
                    fromDate.value = "2000-01-01"
                    toDate.value = "2999-12-31"
                },
                helperText = "Tampilkan Sales Order dari semua tanggal",
                useOutlinedBorder = true
            )
            // An empty weighted Box pushes the refresh icon to the end of the row.
            Box(modifier = Modifier.weight(1f))
            // Bumps the reload counter so the same filters are queried again.
            CustomIconButton(
                icon = Icons.Default.Refresh,
                contentDescription = "Muat ulang",
                size = 32.dp,
                helperText = "Muat ulang daftar Sales Order",
                onClick = { reloadKey.value += 1 }
            )
        }
    }
}

/**
 * Uses the order number as the lazy-list item key. Compose requires keys to be unique within the
 * list, so two rows with the same noOrder would break that rule.
 */
private fun orderKey(entity: JualOrderHeadEntity): String = entity.noOrder

/**
 * Emits one OrderItem per row of the sorted list and passes the shared scope, repository, session,
 * snackbar and delete state to every row.
 */
private fun LazyListScope.orderItems(
    listTampil: List<JualOrderHeadEntity>,
    currentOrderNo: String,
    pickOnly: Boolean,
    onPickOrder: (JualOrderHeadEntity) -> Unit,
    onFakturOrder: (JualOrderHeadEntity) -> Unit,
    scope: CoroutineScope,
    repository: JualOrderRepository,
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    deleteTargetState: MutableState<JualOrderHeadEntity?>,
) {
    // items here is the sorted list, so the keys and the rows stay in step with the displayed
    // order.
    val items = listTampil
    items(
        count = items.size,
        key = { index -> orderKey(items[index]) },
    ) { index ->
        OrderItem(
            entity = items[index],
            currentOrderNo = currentOrderNo,
            pickOnly = pickOnly,
            onPickOrder = onPickOrder,
            onFakturOrder = onFakturOrder,
            scope = scope,
            repository = repository,
            sessionManager = sessionManager,
            snackbarHostState = snackbarHostState,
            deleteTargetState = deleteTargetState,
        )
    }
}

// Closes the delete confirmation, then deletes the order in the background.
private fun confirmDelete(
    scope: CoroutineScope,
    deleteTargetState: MutableState<JualOrderHeadEntity?>,
    repository: JualOrderRepository,
    target: JualOrderHeadEntity,
    snackbarHostState: SnackbarHostState,
    reloadKeyState: MutableState<Int>,
) {
    // Clearing the target first closes the dialog at the next recomposition, so it is already gone
    // while the delete runs.
    setDeleteTarget(deleteTargetState, null)
    // Runs in the composable's scope, so leaving the screen cancels the work. The reload counter
    // is passed along so the list can be refreshed after the delete.
    scope.launch {
        deleteOrderAndReload(repository, target, snackbarHostState, reloadKeyState)
    }
}
