/*
 * Builds parts of the purchase-return history UI. A mobile sheet connects the history card's date
 * range, sort, selection and delete actions to ReturBeliViewModel calls, launching coroutines on a
 * composition-bound scope where needed. The history list keeps its sort choice and scroll
 * positions locally and scrolls to a single selected row. It shows a loader while loading, and on
 * narrow screens it maps each return head to a three-level sales row. A product search modal
 * switches between a dialog and a full-height sheet by screen width, and a helper hands the return
 * head's fields to a shared sorter to build a comparator.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.theme.isianTegas

/**
 * Renders a detail panel from a list of return lines and a loaded flag. It shows text only when
 * loading has finished with no items; in every other case the surface is drawn with no content.
 */
@Composable
private fun DetailReturBeliAnak(
    details: List<ReturBeliModel>,
    sudahDimuat: Boolean
) {
    // Local alias for the shared dimension object, used for the corner radius below.
    val disiplin = CommonUiDimens
    // The fill colour is surfaceVariant passed through the isianTegas extension.
    val containerColor = MaterialTheme.colorScheme.surfaceVariant.isianTegas()
    // Only the bottom corners are rounded with cornerSm; the top corners stay square.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        shape = RoundedCornerShape(0.dp, 0.dp, disiplin.cornerSm, disiplin.cornerSm),
        color = containerColor
    ) {
        // sudahDimuat separates "not loaded yet" from "loaded with nothing". Because of this, the
        // empty message is not shown while details are still loading.
        when {
            // Dimuat dan data kosong: Tampilkan pesan sunyi
            sudahDimuat && details.isEmpty() -> {
                // Centres the message with 24 dp of padding on every side.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Tidak ada item barang",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            else -> {}
        }
    }
}

/**
 * Shows the return history card in a modal sheet that is always visible while composed. The caller
 * decides when to compose it, and onDismiss is how it asks to be hidden.
 */
@Composable
fun ReturBeliHistoryMobileSheet(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true opens the sheet straight at full height, with no half-expanded
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Coroutines launched on this scope are cancelled when the sheet leaves composition, so a
    // pending filter or sort call ends with it.
    val scope = rememberCoroutineScope()

    // The parameter of the content lambda is ignored.
    CommonManagedModalBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) { _ ->
        HorizontalDivider(
            thickness = CommonUiDimens.barDivider,
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        )

        // Deleting calls hapusRetur before bersihkanPilihanRiwayat, so the delete is requested
        // while the selection is still set.
        RiwayatInfoKartu(
            state = state, // ← state dari parent
            viewModel = viewModel,
            containerColor = MaterialTheme.colorScheme.primary,
            selectedCount = state.selectedIds.size,
            onRangeSelected = { dari, sampai ->
                scope.launch {
                    // The range is stored before the filter is applied, in this order inside one
                    // coroutine, so the filter runs on the new range.
                    viewModel.ubahRentangRetur(dari, sampai); viewModel.terapkanFilter()
                }
            },
            sortField = state.sortField,
            sortAsc = state.sortAsc,
            isSortActive = state.sortActive,
            onUpdateSort = { field, asc ->
                scope.launch {
                    // The field and direction reach the view model unchanged, inside a coroutine
                    // on the sheet's scope.
                    viewModel.urutkanRiwayat(field, asc)
                }
            },
            onClearSelection = {
                viewModel.bersihkanPilihanRiwayat()
            },
            onDeleteSelected = {
                viewModel.hapusRetur()
                viewModel.bersihkanPilihanRiwayat()
            },
            isMultiDeleteMode = state.isMultiDeleteMode,
            onStartMultiDelete = { viewModel.mulaiMultiHapus() }
        )

    }
}

/**
 * Shows the product search as a dialog on wide screens and as a bottom sheet otherwise. A single
 * pick goes to onSelect. With multiSelect set, a map from a string key to a product and a Double
 * goes to onMultiSelect.
 */
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String? = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    // Returning before any remember means the sheet state is dropped while hidden. A fresh state
    // is created each time the modal becomes visible.
    if (!visible) return

    // Read through a delegate, so a width change recomposes this modal and switches between dialog
    // and sheet.
    val isWide by AppState.isWideScreenState()
    // Wide screens get a dialog with 0.60, and narrow screens get a sheet with 1.00. The value is
    // passed as heightFraction.
    val widthFraction = if (isWide) 0.60f else 1.00f

    // Opens at full height at once, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // visible is always true at this point, because the hidden case returned earlier.
    CommonResponsiveSheet(
        visible = visible,
        onDismissRequest = onClose,
        sheetState = sheetState,
        isDialog = isWide,
        heightFraction = widthFraction
    ) {
        // This delegates to the FindBarangModal overload that takes onDismissRequest. onClose
        // closes both the outer sheet and the inner content.
        FindBarangModal(
            currentLokasi = currentLokasi,
            onDismissRequest = onClose,
            onSelect = onSelect,
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}

/**
 * Lists return heads under a sort header, with date inputs and a range picker in range mode, and
 * shows a loader while loading. Selection comes from two sources: selectedIds drives select mode
 * and row marks, while state.selectedIds decides the auto-scroll.
 */
@Composable
private fun ReturBeliHistoryList(
    // ── State & Data ──────────────────────────────────────────────────────
    items: List<ReturBeliHeadModel>,
    isLoading: Boolean,
    selectedId: String? = null,
    viewModel: ReturBeliViewModel,
    state: ReturBeliState,

    // ── Mode Tampilan & Layout ────────────────────────────────────────────
    isDesktop: Boolean,
    selectedIds: Set<String> = emptySet(),
    isMultiSelectMode: Boolean = false,
    showFilterBar: Boolean = false,
    onToggleSelectMode: (() -> Unit)? = null,

    // ── Aksi Utama & Navigasi ─────────────────────────────────────────────
    onItemClick: (ReturBeliHeadModel) -> Unit,
    onBatalHapus: (String) -> Unit = {},
    onSelectItem: (String) -> Unit = {},
    onLongPressItem: ((String) -> Unit)? = null,

    // ── Fitur Kalender & Date Range ──────────────────────────────────────
    useDateRangePicker: Boolean = false,
    onApplyDateRange: ((String, String) -> Unit)? = null,
    startDate: String = "",
    endDate: String = "",
    snackbarHostState: androidx.compose.material3.SnackbarHostState? = null,

    // ── Filter & Pencarian Tambahan ───────────────────────────────────────
    nopoFilters: List<String> = emptyList(),
    selectedNoPoFilter: String? = null,
    onNoPoFilterChange: ((String?) -> Unit)? = null,
    onUrutanChange: ((String) -> Unit)? = null,
    sortNaik: Boolean = false,
    defaultUrutanNaik: Boolean = false,
    onTambahClick: (() -> Unit)? = null,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    columnScope: ColumnScope
) {
    // ── State UI Internal ─────────────────────────────────────────────────
    val stateKiri = rememberLazyListState()
    // Scrolled only by the effect in range mode. stateKiri is the state handed to SalesList.
    val statePilihan = rememberLazyListState()

    // Read through a delegate. When true, the body is a weighted empty row; otherwise it holds the
    // mobile sheet and the list.
    val isWideScreen by AppState.isWideScreenState()
    // Select mode turns on either when the caller asks for it or as soon as any id is selected.
    // The first selected id is enough, with no separate toggle.
    val isSelectMode = isMultiSelectMode || selectedIds.isNotEmpty()

    // Opens the date range sheet. InputRangeRenderer sets it, and both dismissing and picking a
    // range clear it.
    var showDateRangePicker by remember { mutableStateOf(false) }
    // When the caller passes no host, a local one is used instead. remember keeps it the same
    // instance across recompositions, so snackbars shown through it are not lost.
    val reactiveSnackbarHost = snackbarHostState ?: remember { androidx.compose.material3.SnackbarHostState() }

    // ── State Sorting & Filter ────────────────────────────────────────────
    val daftarUrutan = remember { listOf("tanggal", "pemasok", "nominal", "metode bayar", "no.po") }
    // Both values use defaultUrutanNaik as their key. Changing that parameter resets the field to
    // "no.po" and the direction to the new default, dropping any user choice.
    var urut by remember(defaultUrutanNaik) { mutableStateOf("no.po") }
    // The direction toggle changes only this local value. No callback passes it out, and
    // onUrutanChange reports only the field.
    var urutNaik by remember(defaultUrutanNaik) { mutableStateOf(defaultUrutanNaik) }

    // ── Auto Scroll saat seleksi berubah ──────────────────────────────────
    androidx.compose.runtime.LaunchedEffect(state.selectedIds.size, useDateRangePicker) {
        // The effect is keyed on the selection count and the picker mode, not on selectedId. It
        // scrolls only when exactly one id is selected, since with none or several there is no
        // single row to bring into view.
        if (state.selectedIds.size == 1) {
            // Rows are matched on idimg. A null selectedId, or one not present in items, gives -1
            // and no scroll happens.
            val idx = items.indexOfFirst { it.idimg == selectedId }
            // animateScrollToItem suspends, which is allowed because the block runs in the
            // LaunchedEffect coroutine.
            if (idx >= 0) {
                // The scroll must go to the list state of the layout in use. The range-picker
                // layout uses statePilihan and the other layout uses stateKiri.
                val activeState = if (useDateRangePicker) statePilihan else stateKiri
                // Animates the scroll so the selected row moves into view instead of jumping
                // there.
                activeState.animateScrollToItem(idx)
            }
        }
    }

    // Every remember and the effect above run before this early return. Their state therefore
    // survives a loading phase, and the header and list come back with the same sort choice and
    // scroll positions.
    if (isLoading) {
        // The loader fills the space the list would take.
        Loader(Modifier.fillMaxSize())
        return
    }

    // Stacks the header, the divider and the body 4 dp apart.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // ══════════════════════════════════════════════════════════════════
        // HEADER ATAS (Zona Pemilih Tanggal & Urutan)
        // ══════════════════════════════════════════════════════════════════
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(DimenLibv2.exsmallItem)
        ) {
            // In range-picker mode, the sort dropdown and the direction toggle share one row with
            // the date inputs. Otherwise the row holds only the sort controls.
            if (useDateRangePicker) {
                // A rounded 12 dp container around the date inputs and the sort controls.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // One row holding the date range inputs, then the sort dropdown and the
                    // direction toggle.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Dates come from the caller and go back to it. The picker action only
                        // sets showDateRangePicker.
                        InputRangeRenderer(
                            startDate = startDate,
                            endDate = endDate,
                            onStartDateChange = onStartDateChange,
                            onEndDateChange = onEndDateChange,
                            availableHeight = 200.dp,
                            showDateRangePicker = { showDateRangePicker = true },
                            snackbarHostState = reactiveSnackbarHost
                        )

                        // A choice is stored locally first, then reported to the caller if
                        // onUrutanChange was passed.
                        SalesItemDropdownSelector(
                            items = daftarUrutan,
                            selectedItem = urut,
                            onItemSelected = { urut = it; onUrutanChange?.invoke(it) },
                            placeholder = "urutkan"
                        )
                        // The up arrow stands for ascending and the down arrow for descending. The
                        // icon has no content description.
                        IconToggleButton(checked = urutNaik, onCheckedChange = { urutNaik = it }) {
                            Icon(
                                imageVector = if (urutNaik) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                contentDescription = null
                            )
                        }
                    }
                }

                // TRIGGER BOTTOM SHEET
                if (showDateRangePicker) {
                    // The sheet exists only while the flag is set. Dismissing it and picking a
                    // range both clear the flag, so it never stays open after a choice.
                    SalesDateRangePickerModalBottomSheet(
                        initialStartDate = startDate,
                        initialEndDate = endDate,
                        themeColor = MaterialTheme.colorScheme.primary,
                        onDismiss = { showDateRangePicker = false },
                        isCompactOverride = true,
                        onDateRangeSelected = { f, t ->
                            // Tanpa onApplyDateRange, tanggal awal dan akhir diteruskan terpisah
                            if (onApplyDateRange != null) {
                                // take(10) keeps at most the first 10 characters of the end value.
                                // The start value is passed as received.
                                onApplyDateRange(f, t.take(10))
                            } else {
                                // Without onApplyDateRange, the start and end values go out
                                // through two separate callbacks, start first.
                                onStartDateChange(f)
                                // As in the other branch, only the end value is cut to 10
                                // characters. For example, "2024-01-31 23:59" is sent as
                                // "2024-01-31".
                                onEndDateChange(t.take(10))
                            }
                            showDateRangePicker = false
                        }
                    )
                }
            } else {
                // Sort controls on their own, used when range-picker mode is off.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same local store and caller notification as the range-mode dropdown.
                    SalesItemDropdownSelector(
                        items = daftarUrutan,
                        selectedItem = urut,
                        onItemSelected = { urut = it; onUrutanChange?.invoke(it) },
                        placeholder = "urutkan"
                    )
                    // Same toggle as in range mode, changing only urutNaik.
                    IconToggleButton(checked = urutNaik, onCheckedChange = { urutNaik = it }) {
                        Icon(
                            imageVector = if (urutNaik) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = null
                        )
                    }
                }
            }
        }

        // ── Garis Pemisah Antar Zona ──────────────────────────────────────
        HorizontalDivider(thickness = CommonUiDimens.barDivider, color = MaterialTheme.colorScheme.surfaceContainerHigh)

        // ══════════════════════════════════════════════════════════════════
        // BODY UTAMA KONTEN LIST
        // ══════════════════════════════════════════════════════════════════
        if (isWideScreen) {
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {}
        } else {
            // Fills the height left below the header and divider.
            Column(modifier = Modifier.weight(1f).fillMaxSize()) {

                // This sheet is always passed visible = true, so it is shown whenever this branch
                // is composed. Dismissing it calls tampilkanSheetRetur(false).
                ReturBeliHistoryMobileSheet(
                    state = state,
                    viewModel = viewModel
                ) { viewModel.tampilkanSheetRetur(false) }

                // "outstanding" and "retur" are compared ignoring case and both display as
                // "outstanding". Any other status, including an empty one, displays as "Lunas".
                // The payment method is lowercased with underscores turned into spaces, e.g.
                // "TRANSFER_BANK" becomes "transfer bank". An empty supplier name displays as
                // "Umum", and the date shows at most its first 10 characters.
                SalesList(
                    items = items,
                    selectedId = selectedId,
                    selectedIds = selectedIds,
                    isSelectMode = isSelectMode,
                    isLoading = isLoading,
                    isDesktop = false,
                    listState = stateKiri,
                    headerContent = null,
                    rowContent = { item, isSelected, sel, selMode, desk ->
                        val statusUI = if (item.status.equals("outstanding", ignoreCase = true) || item.status.equals("retur", ignoreCase = true)) "outstanding" else "Lunas"
                        val metodeUI = item.metodeBayar.lowercase().replace("_", " ")

                        SalesItem(
                            level1Left = item.tanggal.take(10),
                            level1Right = item.totalSetelahDiskon.rupiahFormat(),
                            level2Left = item.namaPemasok.ifEmpty { "Umum" },
                            level2Right = statusUI,
                            level3Left = metodeUI,
                            level3Right = "",
                            isSelected = isSelected,
                            selectedIds = sel,
                            isSelectMode = selMode,
                            enableDeleteAnimation = !useDateRangePicker,
                            isDesktop = desk,
                            onClick = { onItemClick(item) },
                            onDeleteComplete = { onSelectItem(item.idimg) },
                            containerColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            contentColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    }
                )
            }
        }
    }
}

/**
 * The selectors are given to CentralSorter in a fixed order: date, invoice number, supplier name,
 * nominal, then payment method. field and desc are passed through unchanged.
 */
private fun pembandingReturBeli(field: String, desc: Boolean, ctx: ShortItemContext): Comparator<ReturBeliHeadModel> {
    // field and desc are handed to buatBanding, which decides which selector and direction apply.
    // Each selector reads one property of the return head.
    return snr.keikopos.fitur.utility.filter.CentralSorter.buatBanding(field, desc,
        { it.tanggal }, { it.noInvoice }, { it.namaSupplier }, { it.nominal }, { it.metodeBayar }
    )
}
