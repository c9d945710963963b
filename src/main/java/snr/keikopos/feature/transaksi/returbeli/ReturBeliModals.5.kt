package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.models.v_BarangModel

// ── Riwayat bottom sheet ──────────────────────────────────────────────────────

/**
 * Bottom sheet riwayat retur beli untuk tampilan mobile.
 */
@Composable
fun ReturBeliHistoryMobileSheet(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onDismiss: () -> Unit
) {
    // Searches launched from this scope are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    CommonManagedModalBottomSheet(
        onDismissRequest = onDismiss
    ) {
        // Until historyResult arrives, the list is empty with a count of 0. Remembered lambdas
        // keep the same instances across recompositions for the same viewModel.
        ReturBeliHistoryList(
            items = state.historyResult?.items ?: emptyList(),
            modifier = Modifier.fillMaxSize(),
            onHeadSelect = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.SelectHead(it)) } },
            onHeadClick  = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.SelectHeadOnMobileOnly(it)) } },
            dateFilter = state.historyDateFilter,
            dateFilterOptions = state.historyDateOptions,
            onApplyDateFilter = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.ApplyDateFilter(it)) } },
            startDate = state.historyStartDate,
            endDate   = state.historyEndDate,
            onStartDateChange = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.UpdateHistoryStartDate(it)) } },
            onEndDateChange   = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.UpdateHistoryEndDate(it)) } },
            onApplyCustomRange = remember(viewModel) { { start, end -> viewModel.onAction(ReturBeliHeadAction.ApplyCustomDateRange(start, end)) } },
            searchTerm = state.searchTerm,
            onSearchTermChange = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.UpdateSearchTerm(it)) } },
            onManualSearch = remember(viewModel, scope) { { scope.launch { viewModel.executeSearchOnce() } } },
            expandedNoTrx = state.expandedNoTrx,
            expandedDetails = state.expandedDetails,
            onToggleExpand = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.ToggleExpand(it)) } },
            totalSum = state.totalSum,
            totalCount = state.historyResult?.totalCount ?: 0,
            currentPage = state.currentPage,
            pageSize = state.historyPageSize,
            onChangePage = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.ChangeHistoryPage(it)) } },
            onChangePageSize = remember(viewModel) { { viewModel.onAction(ReturBeliHeadAction.ChangeHistoryPageSize(it)) } }
        )
    }
}


// ── Find barang modal ─────────────────────────────────────────────────────────

/**
 * Modal pilih barang lewat [CariBarang].
 *
 * Memilih satu barang memanggil [onSelect] lalu menutup modal.
 * `multiSelect=true` → pilihan banyak barang diteruskan lewat [onMultiSelect].
 */
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String,
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: (List<v_BarangModel>) -> Unit = {}
) {
    // Returning early takes the effects below out of composition, which is what fires the
    // onDispose restore.
    if (!visible) return

    // Keyed on visible, which is always true here, so this runs once each time the modal enters
    // composition and turns USB scanning off while it is shown.
    LaunchedEffect(visible) { DefaultMobile.scanUsbEnabled = false }
    // Restores USB scanning whenever the modal leaves composition, including when visible turns
    // false and the early return drops this block. Without it, scanning would stay off after the
    // modal closes.
    DisposableEffect(Unit) { onDispose { DefaultMobile.scanUsbEnabled = true } }

    CommonResponsiveSheet(
        onDismissRequest = onClose
    ) {
        // Only single selection closes the modal. Multi-select results go to onMultiSelect without
        // closing it.
        CariBarang(
            isUserView        = true,
            kodeLokasi        = currentLokasi,
            onClose           = onClose,
            onSelect          = { item ->
                onSelect(item)
                onClose()
            },
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}
