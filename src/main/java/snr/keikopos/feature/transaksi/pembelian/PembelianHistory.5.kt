package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.models.BeliHeadModel

// Content of the history bottom sheet: remembers the view model callbacks and shows the history list.
@Composable
private fun ColumnScope.pembelianHistoryMobileSheetContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onDismiss: () -> Unit,
    scope: CoroutineScope
) {
    val historyState = state.historyResult
    val historyItems = historyState?.items ?: emptyList()
    val historyDetails = state.historyDetails
    val historyDateFilter = state.historyDateFilter
    val historyDateOptions = state.historyDateOptions
    // Each callback is wrapped in remember so that recomposition keeps the same function instance
    // and the list does not see changed parameters. A bare bound method reference would create a
    // new instance every time.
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
    // This is keyed on onDismiss as well because the lambda captures it. The purchase is loaded
    // into the form before the sheet closes.
    val onSelectHistory: (BeliHeadModel) -> Unit = remember(viewModel, onDismiss) {
        { item ->
            viewModel.loadPembelianFromHistory(item)
            onDismiss()
        }
    }
    val onMasterDelete: (BeliHeadModel) -> Unit = remember(viewModel) {
        { item -> viewModel.hapusMasterHistory(item) }
    }
    val onDelete: (BeliHeadModel) -> Unit = remember(viewModel) {
        { item -> viewModel.hapusItemHistory(item) }
    }
    // This is keyed on scope because the refresh runs in the caller's coroutine scope, not in this
    // composable.
    val onRefresh: () -> Unit = remember(scope, viewModel) {
        { scope.launch { viewModel.refreshHistoryPreview() } }
    }
    // This sends the opposite of the row's current bayar flag, so each tap flips it.
    val onToggleTunai: (BeliHeadModel) -> Unit = remember(viewModel) {
        { item -> viewModel.updateStatusBayarHistory(item, !item.bayar) }
    }
    // The arguments are positional, so their order must match PembelianHistoryList exactly. The
    // three sums and the BeliHeadModel callbacks share types, so swapping them would still
    // compile.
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
        onSearch,
        searchTerm,
        onSearchTermChange,
        onRefresh,
        historyDetails,
        onToggleTunai,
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
