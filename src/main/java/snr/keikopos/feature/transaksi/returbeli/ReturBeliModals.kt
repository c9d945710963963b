/*
 * Builds the return-purchase history pieces: list rows for each return head, nested item-detail
 * rows, a total row, a mobile bottom sheet and a product-picker modal. Head records and the
 * `expandedNoTrx` / `expandedDetails` state go into expandable cards, and clicks go back out as
 * callbacks keyed by transaction number. The mobile sheet passes `ReturBeliState` fields into
 * `ReturBeliHistoryList` and turns each callback into a `ReturBeliViewModel` action.
 * `FindBarangModal` turns USB scanning off while it is shown and back on when it leaves
 * composition.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatNumber
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.v_BarangModel

// Falls back to the transaction number when the record has no id.
private fun returBeliKey(it: ReturBeliHeadModel): String = if (it.id.isBlank()) it.noTrx else it.id

/**
 * These one-field accessors feed the `KartuReturBeliRiwayat` arguments in `returBeliHistoryItems`.
 */
private fun returBeliNoTrx(it: ReturBeliHeadModel): String = it.noTrx

private fun returBeliTanggal(it: ReturBeliHeadModel): String = it.tanggal

private fun returBeliNamaSupplier(it: ReturBeliHeadModel): String = it.namaSupplier

private fun returBeliNominal(it: ReturBeliHeadModel): Double = it.nominal

private fun returBeliMetodeBayar(it: ReturBeliHeadModel): String = it.metodeBayar

private fun returBeliBank(it: ReturBeliHeadModel): String = it.bank

private fun returBeliNoFakturPotong(it: ReturBeliHeadModel): String = it.noFakturPotong

private fun returBeliUserId(it: ReturBeliHeadModel): String = it.userId

private fun returBeliIsDeleted(it: ReturBeliHeadModel): Boolean = it.isDeleted

// Details count as loaded once an entry exists for the transaction, even if it is empty.
@Composable
private fun returBeliItemDetails(expandedDetails: Map<String, List<ReturBeliModel>>, item: ReturBeliHeadModel) {
    // With a map holding "R01" -> an empty list, item R01 shows "Tidak ada item". With no "R01"
    // key it shows "Memuat detail..." and gets an empty list.
    DetailReturBeliAnak(
        details = expandedDetails[item.noTrx] ?: emptyList(),
        sudahDimuat = expandedDetails.containsKey(item.noTrx)
    )
}

private fun forwardPageChange(onPageChange: (Int) -> Unit, page: Int) {
    onPageChange(page)
}

private fun forwardPerHalamanChange(onPerHalamanChange: (Int) -> Unit, perHalaman: Int) {
    onPerHalamanChange(perHalaman)
}

/**
 * The `LazyListScope` comes in as the last parameter rather than as a receiver. Every head in
 * `listTampil` gets one card and one spacer, in list order. Edit is always hidden (`showEdit =
 * false`).
 */
internal fun returBeliHistoryItems(
    listTampil: List<ReturBeliHeadModel>,
    expandedNoTrx: String?,
    onExpand: (String?) -> Unit,
    expandedDetails: Map<String, List<ReturBeliModel>>,
    isWideScreen: State<Boolean>,
    onUndelete: (ReturBeliHeadModel) -> Unit,
    onDelete: (ReturBeliHeadModel) -> Unit,
    lazyColumn: LazyListScope
) {
    // Since only one `expandedNoTrx` is held, clicking the open card passes null and collapses it.
    // Clicking any other card passes its `noTrx`, which moves the expansion there.
    lazyColumn.items(listTampil) { item ->
        KartuReturBeliRiwayat(
            noTrx = returBeliNoTrx(item),
            tanggal = returBeliTanggal(item),
            namaSupplier = returBeliNamaSupplier(item),
            nominal = returBeliNominal(item),
            metodeBayar = returBeliMetodeBayar(item),
            bank = returBeliBank(item),
            noFakturPotong = returBeliNoFakturPotong(item),
            userId = returBeliUserId(item),
            isDeleted = returBeliIsDeleted(item),
            showEdit = false,
            isExpanded = expandedNoTrx == item.noTrx,
            useTwoPane = isWideScreen.value,
            onClick = { onExpand(if (expandedNoTrx == item.noTrx) null else item.noTrx) },
            onDelete = { onDelete(item) },
            onUndelete = { onUndelete(item) },
            detailContent = { returBeliItemDetails(expandedDetails, item) }
        )
        // Keeps a small gap between cards, because the items emit no separator of their own.
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
    }
}

private fun forwardPageChangeFooter(onPageChange: (Int) -> Unit, page: Int) {
    onPageChange(page)
}

/**
 * Shows one centred label with `totalSum` formatted as currency below it.
 */
@Composable
internal fun TotalReturRow(totalSum: Double) {
    Row(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Total Retur", style = MaterialTheme.typography.labelSmall)
            Text(formatCurrency(totalSum), fontWeight = FontWeight.Bold)
        }
    }
}

// Item rows of one return: name with quantity in the second unit, and the line total.
@Composable
fun DetailReturBeliAnak(
    details: List<ReturBeliModel>,
    sudahDimuat: Boolean
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        details.forEach { d ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // When `konversi` is null the divisor is 1.0, so the raw `qty` is shown. For
                // example, a `qty` of 24 with a `konversi` of 12 shows "2" followed by `satuan2`.
                val konv = d.konversi ?: 1.0
                // A null `qty` shows as 0. A null `subHarga` on the next line also shows as zero
                // currency.
                val qty = d.qty ?: 0.0
                Text("${d.namaBarang} (${formatNumber(qty / konv)} ${d.satuan2})", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Text(formatCurrency(d.subHarga ?: 0.0), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            }
        }
        // The placeholder appears only when the list is empty, and `sudahDimuat` decides between
        // "no items" and "loading".
        if (details.isEmpty()) Text(if (sudahDimuat) "Tidak ada item" else "Memuat detail...", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(8.dp))
    }
}

// ── Riwayat bottom sheet ──────────────────────────────────────────────────────

/**
 * Bottom sheet riwayat retur beli untuk tampilan mobile.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ReturBeliHistoryMobileSheet(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onDismiss: () -> Unit
) {
    // This scope runs `executeSearchOnce` outside composition, and it lives as long as the sheet
    // does.
    val scope = rememberCoroutineScope()
    CommonManagedModalBottomSheet(
        onDismissRequest = onDismiss
    ) {
        // A null `historyResult` gives an empty list and a `totalCount` of 0. Each callback is
        // kept with `remember(viewModel)`, so the list receives the same lambda instances across
        // recompositions until the view model changes. The manual search lambda is also keyed on
        // the scope.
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
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String,
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: (List<v_BarangModel>) -> Unit = {}
) {
    // The early return comes before both effects, so the effects only enter composition while the
    // modal is visible.
    if (!visible) return

    // Scanning is turned off once the modal first appears.
    LaunchedEffect(visible) { DefaultMobile.scanUsbEnabled = false }
    // `onDispose` runs when the modal leaves composition, either through `visible` becoming false
    // or through the caller dropping it. It turns scanning back on.
    DisposableEffect(Unit) { onDispose { DefaultMobile.scanUsbEnabled = true } }

    CommonResponsiveSheet(
        onDismissRequest = onClose
    ) {
        // A single pick calls `onSelect` and then `onClose`. A multi-select result is passed to
        // `onMultiSelect` unchanged, without closing the modal.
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
