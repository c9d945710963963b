/*
 * Renders the purchase history list and its controls, with a bottom sheet for mobile that binds
 * view-model state and callbacks into the shared list composable. The sheet's content reads
 * PembelianState, wraps view-model methods in remembered lambdas and passes everything, in
 * parameter order, to PembelianHistoryList. PembelianHistoryList clamps the page, keeps the sort
 * key, sort direction, expanded row and picker visibility in local state, and sorts the received
 * rows with per-key comparators. A date range picker reports its result either to one apply
 * callback or to separate start and end callbacks, then hides itself. Helper composables build the
 * control row, search field, period menu, desktop filter chips and expandable row cards, and small
 * helpers normalise unit names and format amounts.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.desktop.totalHalaman
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.urutkanRiwayat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.formatCurrency
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.RiwayatSortControl
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.global.desktop.DesktopFilterChip

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PembelianHistoryMobileSheet(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full expansion instead of
    // stopping at a half-height state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Coroutines launched from this scope are cancelled when the sheet leaves composition, so a
    // refresh started from the sheet does not outlive it.
    val scope = rememberCoroutineScope()
    // visible is fixed to true, so the sheet shows for as long as the caller keeps it in
    // composition; closing only asks the caller through onDismiss.
    CommonManagedModalBottomSheet(
        visible = true,
        onRequestClose = onDismiss,
        sheetState = sheetState,
        fillMaxHeight = false
    ) {
        // Hands the sheet's content scope on with the state, view model, dismiss callback and
        // coroutine scope, so the content lays out inside the sheet.
        PembelianHistoryMobileSheetContent(state, viewModel, onDismiss, scope, this)
    }
}

// Sort options for the purchase history: sort key to display label.
private val OPSI_URUT_PEMBELIAN = listOf(
    "tanggal" to "Tanggal",
    "noTrx" to "No. Transaksi",
    "supplier" to "Supplier",
    "total" to "Total",
    "sisa" to "Sisa",
    "user" to "User",
)

// Comparator for each sort key in OPSI_URUT_PEMBELIAN.
private fun pembandingPembelian(terminalId: String): Map<String, Comparator<BeliHeadModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noTrx" to Comparator<BeliHeadModel> { a, b ->
        bandingNomorTransaksi(a.noTrx, b.noTrx, terminalId)
    },
    "supplier" to pembandingTeksRiwayat { it.supplier },
    "total" to pembandingAngkaRiwayat { it.total },
    "sisa" to pembandingAngkaRiwayat { it.sisa },
    "user" to pembandingTeksRiwayat { it.user },
)

/**
 * Most data and actions come from the caller, while sort key, sort direction, expanded row and
 * picker visibility live in remembered local state and reset when this leaves composition.
 * Nullable callbacks become no-ops before they reach the content. totalHalamanRiwayat defaults to
 * historyList.size, so without a total count from the caller the paging covers only the rows
 * already given.
 */
@Composable
fun PembelianHistoryList(
    historyList: List<BeliHeadModel>,
    modifier: Modifier = Modifier,
    onEdit: ((BeliHeadModel) -> Unit)? = null,
    onDelete: ((BeliHeadModel) -> Unit)? = null,
    onUndelete: ((BeliHeadModel) -> Unit)? = null,
    selectedDate: String = "",
    dateOptions: List<String> = emptyList(),
    onDateChange: (String) -> Unit = { d -> defaultOnDateChange(d) },
    startDate: String = "",
    endDate: String = "",
    onStartDateChange: (String) -> Unit = { d -> defaultOnStartDateChange(d) },
    onEndDateChange: (String) -> Unit = { d -> defaultOnEndDateChange(d) },
    onApplyDateRange: ((String, String) -> Unit)? = null,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = { q -> defaultOnSearchQueryChange(q) },
    onFilterClick: () -> Unit = {},

    expandedDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    onExpand: ((BeliHeadModel) -> Unit)? = { head -> defaultOnExpand(head) },
    totalSum: Double = 0.0,
    bayarSum: Double = 0.0,
    sisaSum: Double = 0.0,

    isLoading: Boolean = false,

    totalHalamanRiwayat: Int = historyList.size,
    halamanParam: Int = 1,
    perHalaman: Int = 100,
    onPageChange: ((Int) -> Unit)? = { p -> defaultOnPageChange(p) },
    onPerHalamanChange: ((Int) -> Unit)? = { n -> defaultOnPerHalamanChange(n) },
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: ((Boolean) -> Unit)? = { v -> defaultOnTampilkanYangDihapusChange(v) }
) {
    // Keep the requested page within the available page range
    val halamanEfektif = halamanParam.coerceIn(1, totalHalaman(totalHalamanRiwayat, perHalaman))
    // One nullable key rather than a set, so opening a row replaces the previously open one and at
    // most one row is expanded.
    val expandedId = remember { mutableStateOf<String?>(null) }

    val isWideScreen = AppState.isWideScreenState()
    // Shared with the range button and desktop chip, which set it to true, and with the picker,
    // which reads it and sets it back to false.
    val showDateRangePicker = remember { mutableStateOf(false) }

    // True only off Android and only while the desktop layout is active; on Android this is always
    // false.
    val gayaDesktop =
        !CommonUiDimens.isAndroid() && CommonUiDimens.isDesktopLayoutActive()

    // Sorting starts by date in ascending order; the key must be one of the OPSI_URUT_PEMBELIAN
    // keys for a comparator to be found.
    val urut = remember { mutableStateOf("tanggal") }
    val urutNaik = remember { mutableStateOf(true) }
    // Read on every recomposition and captured by the noTrx comparator, so transaction numbers are
    // compared relative to the current terminal.
    val terminalIdUrut = SessionManager.getInstance().getTerminalId()
    // Orders only the rows in historyList, rebuilding the comparator map each time; rows the
    // caller has not supplied take no part in the order.
    val listTampil = urutkanRiwayat(
        historyList,
        selectedUrut(urut),
        isUrutNaik(urutNaik),
        pembandingPembelian(terminalIdUrut)
    )

    // Only the first 10 characters of each bound go to the picker, so any suffix after a
    // 10-character date part is dropped; closing without applying just hides the picker.
    CommonDateRangePicker(
        isDateRangePickerShown(showDateRangePicker),
        { setDateRangePickerShown(showDateRangePicker, false) },
        { start, end ->
            applyDateRange(
                onApplyDateRange,
                onStartDateChange,
                onEndDateChange,
                showDateRangePicker,
                start,
                end
            )
        },
        startDate.take(10),
        endDate.take(10),
        366
    )

    CommonSurfaceCard(
        modifier = modifier
    ) {
        PembelianHistoryListContent(
            isLoading = isLoading,
            historyList = historyList,
            gayaDesktop = gayaDesktop,
            expandedDetails = expandedDetails,
            onExpand = { id -> historyList.firstOrNull { it.id.ifBlank { it.noTrx.orEmpty() } == id }?.let { onExpand?.invoke(it) } },
            onEdit = onEdit ?: {},
            onDelete = onDelete ?: {},
            onUndelete = onUndelete ?: {},
            halamanEfektif = halamanEfektif,
            totalHalamanRiwayat = totalHalamanRiwayat,
            perHalaman = perHalaman,
            onPageChange = onPageChange ?: {},
            onPerHalamanChange = onPerHalamanChange ?: {},
            listTampil = listTampil,
            isWideScreen = isWideScreen,
            showDateRangePicker = showDateRangePicker,
            onFilterClick = onFilterClick,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            selectedDate = selectedDate,
            dateOptions = dateOptions,
            onDateChange = onDateChange,
            tampilkanYangDihapus = tampilkanYangDihapus,
            onTampilkanYangDihapusChange = onTampilkanYangDihapusChange ?: {},
            urut = urut,
            urutNaik = urutNaik,
            expandedId = expandedId,
            totalSum = totalSum,
            bayarSum = bayarSum,
            sisaSum = sisaSum
        )
    }
}

/**
 * Puts the label on the left and the currency-formatted value on the right. isTotal takes
 * precedence for colour, so isTotal with isError still shows the primary colour. isError and
 * isHighlight both give the error colour, and isTotal also switches both texts to bold at the
 * larger label size.
 */
@Composable
fun PembelianHistorySummaryRow(
    label: String,
    value: Double,
    isTotal: Boolean = false,
    isError: Boolean = false,
    isHighlight: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            style = if(isTotal) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelSmall
        )
        Text(
            text = formatCurrency(value),
            color = if (isTotal) MaterialTheme.colorScheme.primary
            else if (isError || isHighlight) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            style = if(isTotal) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Stacks a small label over a bold currency amount, centred; the default Color.Unspecified leaves
 * the amount colour to the surrounding text style.
 */
@Composable
fun SummaryItem(label: String, value: Double, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(
            text = formatCurrency(value),
            color = color,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Baris kontrol riwayat versi Pembelian:
 * [1] Periode [+ DateRange jika Custom] · [2] Pencarian · [3] Urut ▼ + toggle asc/desc · [4] Filter · [5] Toggle hapus.
 */
@Composable
internal fun RowScope.KontrolRiwayatPembelian(
    selectedDate: String,
    dateOptions: List<String>,
    onDateChange: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onFilterClick: () -> Unit,
    onShowDateRange: () -> Unit,
    urut: String,
    onUrutChange: (String) -> Unit,
    naik: Boolean,
    onNaikChange: (Boolean) -> Unit,
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: (Boolean) -> Unit = {},
    padat: Boolean = false,
) {
    // The period dropdown has a fixed 150dp width, and its options and selection come entirely
    // from the caller.
    CustomExposedDropdown(
        selected = selectedDate,
        onValueChange = onDateChange,
        options = dateOptions,
        label = "Periode",
        modifier = Modifier.width(150.dp),
        contentDescription = "Pilih periode filter"
    )

    // The match is exact and case-sensitive, so the range button appears only when the selected
    // option is literally "Custom".
    if (selectedDate == "Custom") {
        CustomOutlinedButton(
            text = "Pilih range",
            onClick = onShowDateRange,
            modifier = Modifier,
            icon = Icons.Default.DateRange,
            color = MaterialTheme.colorScheme.primary,
            contentDescription = "Pilih rentang tanggal (buka kalender)"
        )
    }

    // The field takes the remaining row width through weight. The keyboard's search action runs
    // onFilterClick, so submitting from the keyboard works the same as the filter button, and the
    // placeholder text is set only in compact mode.
    CustomInput(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        label = "Cari No. Trx / Supplier...",
        placeholder = if (padat) "Cari No. Trx / Supplier…" else "",
        modifier = Modifier.weight(1f),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onFilterClick() }),
        contentDescription = "Cari riwayat transaksi",
        alwaysShowPlaceholder = padat
    )

    // The sort control holds no state of its own here; key and direction changes go back up
    // through onUrutChange and onNaikChange.
    RiwayatSortControl(
        opsiUrut = OPSI_URUT_PEMBELIAN,
        urut = urut, onUrutChange = onUrutChange,
        naik = naik, onNaikChange = onNaikChange,
        modifier = Modifier.width(240.dp)
    )

    // The button runs the same callback as the keyboard search action.
    CustomIconButton(
        icon = Icons.Default.FilterList,
        onClick = onFilterClick,
        label = "FILTER",
        contentDescription = "Filter data"
    )

    // Toggle "tampilkan yang dihapus" di ujung kanan riwayat
    CommonCompactSwitch(
        checked = tampilkanYangDihapus,
        onCheckedChange = onTampilkanYangDihapusChange,
        label = "Tampilkan yang dihapus",
        tooltip = "Ikut tampilkan nota yang sudah dihapus (baris dicoret + badge DIHAPUS). Default: disembunyikan."
    )
}

// Content of the history bottom sheet: remembers the view model callbacks and shows the history list.
@Composable
internal fun ColumnScope.pembelianHistoryMobileSheetContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onDismiss: () -> Unit,
    scope: CoroutineScope
) {
    // historyResult may be null before any load; the items then fall back to an empty list, and
    // the total count at 378 falls back to 0.
    val historyState = state.historyResult
    val historyItems = historyState?.items ?: emptyList()
    val historyDetails = state.historyDetails
    val historyDateFilter = state.historyDateFilter
    val historyDateOptions = state.historyDateOptions
    // Each method reference is remembered with viewModel as the key, so the same lambda instance
    // is reused across recompositions until the view model changes.
    val onDateFilterChange = remember(viewModel) { viewModel::onHistoryDateFilterChange }
    val historyStartDate = state.historyStartDate
    val historyEndDate = state.historyEndDate
    val onStartDateChange = remember(viewModel) { viewModel::onHistoryStartDateChange }
    val onEndDateChange = remember(viewModel) { viewModel::onHistoryEndDateChange }
    val onSearch = remember(viewModel) { viewModel::searchHistory }
    val searchTerm = state.searchTerm
    val onSearchTermChange = remember(viewModel) { viewModel::onSearchTermChange }
    val totalSum = state.totalSum
    val bayarSum = state.bayarSum
    val sisaSum = state.sisaSum
    val historyLoading = state.isHistoryLoading
    val totalCount = state.historyResult?.totalCount ?: 0
    val currentPage = state.currentPage
    val historyPageSize = state.historyPageSize
    val onPageChange = remember(viewModel) { viewModel::onHistoryPageChange }
    val onPageSizeChange = remember(viewModel) { viewModel::onHistoryPageSizeChange }
    val tampilkanYangDihapus = state.tampilkanYangDihapus
    val onTampilkanYangDihapusChange = remember(viewModel) { viewModel::onTampilkanYangDihapusChange }
    // Keyed on onDismiss as well, since the lambda calls it; a new dismiss callback produces a new
    // lambda.
    val onSelectHistory: (BeliHeadModel) -> Unit = remember(viewModel, onDismiss) {
        { item ->
            viewModel.loadPembelianFromHistory(item)
            // The sheet closes only after the chosen transaction has been handed to the view model
            // to load.
            onDismiss()
        }
    }
    val onMasterDelete: (BeliHeadModel) -> Unit = remember(viewModel) {
        { item -> viewModel.hapusMasterHistory(item) }
    }
    val onDelete: (BeliHeadModel) -> Unit = remember(viewModel) {
        { item -> viewModel.hapusItemHistory(item) }
    }
    // The refresh runs in the sheet's composition scope rather than being called directly from the
    // click.
    val onRefresh: () -> Unit = remember(scope, viewModel) {
        { scope.launch { viewModel.refreshHistoryPreview() } }
    }
    // Opening a row loads its detail lines, as in the desktop history.
    val onExpandDetail: (BeliHeadModel) -> Unit = remember(viewModel) {
        { item -> viewModel.openDetail(item) }
    }
    // The arguments are positional, so they must match PembelianHistoryList's parameter order
    // exactly. The null fills onApplyDateRange, so picked ranges go to the separate start and end
    // callbacks, onRefresh fills onFilterClick, and totalCount fills totalHalamanRiwayat.
    PembelianHistoryList(
        historyItems,
        Modifier.fillMaxSize(),
        onSelectHistory,
        onMasterDelete,
        onDelete,
        historyDateFilter,
        historyDateOptions,
        onDateFilterChange,
        historyStartDate,
        historyEndDate,
        onStartDateChange,
        onEndDateChange,
        null,
        searchTerm,
        onSearchTermChange,
        onRefresh,
        historyDetails,
        onExpandDetail,
        totalSum,
        bayarSum,
        sisaSum,
        historyLoading,
        totalCount,
        currentPage,
        historyPageSize,
        onPageChange,
        onPageSizeChange,
        tampilkanYangDihapus,
        onTampilkanYangDihapusChange
    )
}

// Passes the picked range on and closes the picker; the end value is cut to its first 10 characters.
internal fun onDateRangeApplied(
    onApplyDateRange: ((String, String) -> Unit)?,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    showDateRangePicker: MutableState<Boolean>,
    f: String,
    t: String
) {
    // When a single apply callback is given it receives both bounds at once; otherwise the start
    // is set first, then the end.
    if (onApplyDateRange != null) {
        // For example, an end value made of a 10-character date followed by a time passes on only
        // the date part, while f is passed unchanged.
        onApplyDateRange(f, t.take(10))
    } else {
        onStartDateChange(f)
        onEndDateChange(t.take(10))
    }
    // The picker is hidden in both branches, after the values have been passed on.
    setDateRangePickerVisible(showDateRangePicker, false)
}

/**
 * Opens the picker by setting the shared visibility state to true; the picker in
 * PembelianHistoryList reads that same state.
 */
@Composable
private fun RowScope.DateRangeButton(showDateRangePicker: MutableState<Boolean>) {
    CustomOutlinedButton(
        label = "Pilih range",
        onClick = { setDateRangePickerVisible(showDateRangePicker, true) },
        imageVector = Icons.Default.DateRange,
        accessibilityLabel = "Pilih rentang tanggal (buka kalender)"
    )
}


/**
 * The search bar is capped at 420dp, and the keyboard search action runs the filter callback
 * instead of any search of its own.
 */
@Composable
private fun FilterSearchField(onFilterClick: () -> Unit, searchQuery: String, onSearchQueryChange: (String) -> Unit) {
    CustomInput(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        placeholder = "Cari No. Trx / Supplier...",
        modifier = Modifier.widthIn(max = 420.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = { onFilterClick() }
        ),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        isSearchBar = true,
        accessibilityLabel = "Cari riwayat transaksi"
    )
}


/**
 * Adds one menu item per period option and shows the current option in bold.
 */
@Composable
private fun ColumnScope.PeriodMenuItems(
    dateOptions: List<String>,
    selectedDate: String,
    menuPeriode: MutableState<Boolean>,
    onDateChange: (String) -> Unit
) {
    // On click the menu is closed first, then the chosen option is reported to the caller.
    dateOptions.forEach { opsi ->
        DropdownMenuItem(
            text = {
                Text(
                    text = opsi,
                    fontWeight = if (opsi == selectedDate) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                setMenuPeriodeExpanded(menuPeriode, false)
                onDateChange(opsi)
            }
        )
    }
}

/**
 * Only the menu's open flag is local; the selected period and picker visibility belong to the
 * caller.
 */
@Composable
private fun RowScope.DesktopFilterBarContent(
    selectedDate: String,
    onFilterClick: () -> Unit,
    dateOptions: List<String>,
    onDateChange: (String) -> Unit,
    showDateRangePicker: MutableState<Boolean>
) {
    // Opens on chip click and closes on dismissal or after a choice.
    var menuPeriode by remember { mutableStateOf(false) }
    // The Box anchors the dropdown so it opens at the period chip.
    Box {
        // A blank selection shows "Periode" and marks the chip inactive; any non-blank selection
        // becomes the label and marks it active.
        DesktopFilterChip(
            label = selectedDate.ifBlank { "Periode" },
            isActive = selectedDate.isNotBlank(),
            onClick = { menuPeriode = true },
            tooltip  = "Pilih periode filter"
        )
        DropdownMenu(expanded = menuPeriode, onDismissRequest = { menuPeriode = false }) {
            // The selected option is drawn semi-bold with a small primary-tinted trailing icon;
            // choosing an option reports it and then closes the menu.
            dateOptions.forEach { date ->
                DropdownMenuItem(
                    text    = { Text(date, fontSize = 13.sp, fontWeight = if (selectedDate == date) FontWeight.SemiBold else FontWeight.Normal) },
                    trailingIcon = if (selectedDate == date) {{ Icon(Icons.Default.Add, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary) }} else null,
                    onClick = { onDateChange(date); menuPeriode = false }
                )
            }
        }
    }
    // Shown only for the exact "Custom" period, and it writes straight into the shared picker
    // state.
    if (selectedDate == "Custom") DesktopFilterChip(
        label       = "Atur rentang tanggal",
        onClick     = { showDateRangePicker.value = true },
        icon        = Icons.Default.DateRange,
        tooltip     = "Buka kalender untuk memilih tanggal awal & akhir"
    )
    // Applying does nothing locally; it only calls onFilterClick.
    DesktopFilterChip(
        label       = "Terapkan filter",
        onClick     = onFilterClick,
        icon        = Icons.Default.FilterList,
        tooltip  = "Terapkan filter yang dipilih"
    )
}

/**
 * Each row is keyed by its "uid" string; a missing or null uid becomes an empty string.
 */
private fun LazyListScope.PembelianHistoryListItems(
    listTampil: List<JsonObject>,
    expandedId: MutableState<String?>,
    onExpand: (String) -> Unit,
    expandedDetails: Map<String, List<DetailPembelian?>>,
    isWideScreen: State<Boolean>,
    onEdit: (JsonObject) -> Unit,
    onDelete: (JsonObject) -> Unit,
    onUndelete: (JsonObject) -> Unit
) {
    items(listTampil) { item ->
        val uid = item["uid"]?.jsonPrimitive?.contentOrNull ?: ""
        // Rows whose uid is missing all share the empty key, so they expand and collapse together.
        val isExp = expandedId.value == uid
        // Details are looked up by the same uid; the value is null when none have been loaded for
        // that row.
        val detail = expandedDetails[uid]

        Column {
            // Clicks on the card only report the row or uid upward; expansion itself follows
            // expandedId.
            PembelianCardRow(
                data = item,
                expanded = isExp,
                onExpandToggle = { onExpand(uid) },
                onEdit = { onEdit(item) },
                onDelete = { onDelete(item) },
                onUndelete = { onUndelete(item) },
                detail = detail?.map { it as DetailPembelian },
                isWide = isWideScreen.value
            )
            // Leaves a 4dp gap below each card.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Normalises a free-text unit name to a short code by substring match on the upper-cased, trimmed
 * text.
 */
private fun String.simplifySatuan(): String {
    val upper = uppercase().trim()
    // The first matching branch wins, so order decides the code. For example, "Dus 24" becomes
    // "DUS 24", contains "DUS" and yields "BOX", and "toples" contains "TOP" and yields "TOP".
    // Text that matches nothing is returned upper-cased and trimmed, so " ikat " becomes "IKAT".
    return when {
        upper.contains("BOX") -> "BOX"
        upper.contains("DUS") -> "BOX"
        upper.contains("DOUS") -> "BOX"
        upper.contains("CTN") -> "BOX"
        upper.contains("CRT") -> "BOX"
        upper.contains("PAK") -> "PAK"
        upper.contains("PACK") -> "PAK"
        upper.contains("RCG") -> "PAK"
        upper.contains("LSN") -> "PAK"
        upper.contains("LUSIN") -> "LUSIN"
        upper.contains("LSN") -> "LUSIN"
        upper.contains("PCS") -> "PCS"
        upper.contains("PC") -> "PCS"
        upper.contains("CUP") -> "CUP"
        upper.contains("GLS") -> "CUP"
        upper.contains("GELAS") -> "CUP"
        upper.contains("KG") -> "KG"
        upper.contains("KILO") -> "KG"
        upper.contains("KILOGRAM") -> "KG"
        upper.contains("KGS") -> "KG"
        upper.contains("RIT") -> "RIT"
        upper.contains("RIM") -> "RIT"
        upper.contains("TRAY") -> "TRAY"
        upper.contains("STG") -> "TRAY"
        upper.contains("SLOP") -> "SLOP"
        upper.contains("SLP") -> "SLOP"
        upper.contains("TOP") -> "TOP"
        upper.contains("BTL") -> "BTL"
        upper.contains("BOTTLE") -> "BTL"
        upper.contains("BOTOL") -> "BTL"
        upper.contains("STB") -> "STB"
        upper.contains("SETENGAH BUAH") -> "STB"
        upper.contains("DIS") -> "SCOOP"
        upper.contains("SCOOP") -> "SCOOP"
        upper.contains("BKS") -> "BKS"
        upper.contains("BKU") -> "BKS"
        upper.contains("BKT") -> "BKS"
        upper.contains("BUNGKUS") -> "BKS"
        upper.contains("KATONG") -> "BKS"
        upper.contains("LTR") -> "LTR"
        upper.contains("LITER") -> "LTR"
        upper.contains("LITRE") -> "LTR"
        else -> uppercase().trim()
    }
}

/**
 * Whole values print without decimals, so 3.0 gives "3". Other values are rounded to two decimals
 * and trailing zeros are trimmed, so 2.5 gives "2.50" and then "2.5". The decimal separator
 * follows the default locale.
 */
private fun Double.fmt(): String = when {
    toLong().toDouble() == this -> toLong().toString()
    else -> "%.2f".format(this).trimEnd('0')
}

/**
 * Writes the chosen sort key into the shared state, which the list reads on its next recomposition
 * to re-sort.
 */
private fun onUrutChange(urut: MutableState<String>, it: String) { urut.value = it }

/**
 * Sets the sort direction; true means ascending.
 */
private fun onUrutNaikChange(urutNaik: MutableState<Boolean>, it: Boolean) { urutNaik.value = it }

/**
 * The action scope is ignored; only the filter callback runs.
 */
private fun onFilterKeyboardAction(onFilterClick: () -> Unit, KeyboardActionScope: KeyboardActionScope) { onFilterClick() }

/**
 * Writes the sort key in the same way as onUrutChange.
 */
private fun onUrutSecondChange(urut: MutableState<String>, it: String) { urut.value = it }

/**
 * Sets the sort direction in the same way as onUrutNaikChange.
 */
private fun onUrutNaikSecondChange(urutNaik: MutableState<Boolean>, it: Boolean) { urutNaik.value = it }

/**
 * Passes the page number on unchanged; clamping to the valid range happens in
 * PembelianHistoryList.
 */
private fun onPageSelected(onPageChange: (Int) -> Unit, it: Int) { onPageChange(it) }

/**
 * Passes the chosen page size on unchanged.
 */
private fun onPerHalamanSelected(onPerHalamanChange: (Int) -> Unit, it: Int) { onPerHalamanChange(it) }

/**
 * Passes the page number on unchanged, in the same way as onPageSelected.
 */
private fun onPageSelectedSecond(onPageChange: (Int) -> Unit, it: Int) { onPageChange(it)  }
