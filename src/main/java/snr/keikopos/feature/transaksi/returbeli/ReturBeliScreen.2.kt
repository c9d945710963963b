package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.portrait.StrukTokens

// Main body of the retur beli screen. It lays out the history list or the input, cart,
// info and summary sections, depending on the two-pane setting and the history toggle.
@Composable
private fun ReturBeliScreenContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    padding: PaddingValues,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    useTwoPane: Boolean,
    isWideScreenState: State<Boolean>,
    showScanner: MutableState<Boolean>,
    showCariSupplier: MutableState<Boolean>,
    showSupplierScanner: MutableState<Boolean>,
    fokusSupplier: MutableState<Boolean>,
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    scope: CoroutineScope
) {
    // Reading through the delegate during composition recomposes this body when the width class
    // changes.
    val isWideScreen by isWideScreenState
    // The order matters. focusRequester attaches mainFocus to the focus target that focusable
    // adds, so the Box itself can take focus. onPreviewKeyEvent sees keys before any focused child
    // field, and returning true keeps a key from reaching that child.
    Box(
        modifier = Modifier.padding(padding).fillMaxSize().focusRequester(mainFocus).onPreviewKeyEvent(onKeyEvent).focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        if (useTwoPane) {
            // In two-pane mode the history list replaces the whole workspace. Single-pane mode
            // never reads showList here.
            if (state.showList) {
                ReturBeliHistoryList(
                    items = state.historyResult?.items ?: emptyList(),
                    expandedNoTrx = state.expandedNoTrx,
                    expandedDetails = state.expandedDetails,
                    historyDateFilter = state.historyDateFilter,
                    historyDateOptions = state.historyDateOptions,
                    onDateFilterChange = viewModel::AksiReturBeliLimaPuluhSembilan,
                    historyStartDate = state.historyStartDate,
                    historyEndDate = state.historyEndDate,
                    onDateRangeChange = viewModel::AksiReturBeliEmpatPuluhEnamRampung,
                    onSupplierChange = viewModel::AksiReturBeliEmpatPuluhEnam,
                    onSupplierModeChange = viewModel::AksiReturBeliEmpatPuluhEnamPerluKenal,
                    searchTerm = state.searchTerm,
                    onSearch = viewModel::AksiReturBeliTigaPuluhEmpat,
                    onRefresh = { scope.launch { viewModel.muatRiwayatAkhirny() } },
                    tampilkanYangDihapus = state.tampilkanYangDihapus,
                    onTampilkanDihapusChange = viewModel::AksiReturBeliEmpatPuluhTujuh,
                    onToggle = { head -> viewModel.AksiReturBeliEmpatPuluhSembilan(head, showRiwayat = true) },
                    onRestore = { head -> viewModel.AksiRestoreHeadById(head, showRiwayat = true) },
                    onExpand = viewModel::AksiReturBeliTujuhPuluhSatu,
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    totalSum = state.totalSum,
                    totalCount = state.historyResult?.totalCount ?: 0,
                    currentPage = state.currentPage,
                    pageSize = state.historyPageSize,
                    onPageChange = viewModel::AksiReturBeliTigaPuluhTiga,
                    onPageSizeChange = viewModel::AksiReturBeliPuluhSatu
                )
            } else {
                // The outer padding applies only on wide screens. Narrower two-pane layouts use
                // the full width.
                Row(
                    modifier = Modifier.fillMaxSize().padding(if (isWideScreen) CommonUiDimens.spacingMd else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top
                ) {
                    // Weights 2f and 1f split the row width after the gap. For example, 912 dp
                    // less a 12 dp gap gives 600 dp and 300 dp.
                    Column(modifier = Modifier.weight(2f), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), horizontalAlignment = Alignment.Start) {
                        // The left column is always wide in two-pane mode, so isWide is fixed at
                        // true here. Single-pane mode passes the real width.
                        ReturBeliInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            isWide = true,
                            onPickerRequest = { showScanner.value = true }
                        )
                        // weight(1f) gives the cart only the height left after the input section,
                        // so the cart must fit or scroll within it.
                        ReturBeliCartSection(
                            state = state,
                            viewModel = viewModel,
                            onQtyChange = viewModel::AksiReturBeliDuaPuluhDuaKeduaBelas,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), horizontalAlignment = Alignment.Start) {
                        ReturBeliInfoSection(
                            state = state,
                            viewModel = viewModel,
                            onRequestCariSupplier = { showCariSupplier.value = true },
                            onRequestScannerSupplier = { showSupplierScanner.value = true },
                            onRequestFokusSupplier = { fokusSupplier.value = it }
                        )
                        ReturBeliSummarySection(state = state, viewModel = viewModel)
                    }
                }
            }
        } else {
            // Single-pane order is info, input, cart, then summary. The weighted cart takes the
            // remaining height, which keeps the summary at the bottom.
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = if (isWideScreen) CommonUiDimens.spacingMd else StrukTokens.gutter),
                verticalArrangement = Arrangement.spacedBy(StrukTokens.gap),
                horizontalAlignment = Alignment.Start
            ) {
                ReturBeliInfoSection(
                    state = state,
                    viewModel = viewModel,
                    onRequestCariSupplier = { showCariSupplier.value = true },
                    onRequestScannerSupplier = { showSupplierScanner.value = true },
                    onRequestFokusSupplier = { fokusSupplier.value = it }
                )
                ReturBeliInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWide = isWideScreen,
                    onPickerRequest = { showScanner.value = true }
                )
                // If the weight is removed, the cart sizes to its content and can push the summary
                // off screen.
                ReturBeliCartSection(
                    state = state,
                    viewModel = viewModel,
                    onQtyChange = viewModel::AksiReturBeliDuaPuluhDuaKeduaBelas,
                    modifier = Modifier.weight(1f)
                )
                ReturBeliSummarySection(state = state, viewModel = viewModel)
            }
        }
    }
}
