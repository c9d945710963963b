/*
 * Lays out a list of purchase-return transaction heads: a filter row at the top, then a desktop
 * data grid or a lazy card list, then an optional paging bar and a card with the grand total. The
 * caller owns the period, search text, page, page size and deleted-rows toggle, and gets changes
 * back through callbacks. The date-range flag and the two sort values are MutableState objects
 * that this code writes directly. The grid reads historyList, while the card list reads
 * listTampil, so the caller must keep both lists current.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.ReturDesktopGrid
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.RiwayatSortControl
import snr.keikopos.global.desktop.DesktopMetaBar
import snr.keikopos.global.desktop.PILIHAN_PER_HALAMAN
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.theme.isianTegas

/**
 * Both sort controls below share this list, so changing it changes the sort choices in the wide
 * and narrow layouts alike.
 */
private val OPSI_URUT_RETUR_BELI = emptyList<Pair<String, String>>()

/**
 * The composable holds no state of its own and only reads what it is given. totalHalamanRiwayat is
 * used as an item count for the meta bar, and halamanEfektif is treated as a page number starting
 * at 1.
 */
@Composable
internal fun ReturBeliHistoryList(
    historyList: List<ReturBeliHeadModel>,
    onDelete: (ReturBeliHeadModel) -> Unit,
    onUndelete: (ReturBeliHeadModel) -> Unit,
    onExpand: (String?) -> Unit,
    totalHalamanRiwayat: Int,
    onPageChange: (Int) -> Unit,
    onPerHalamanChange: (Int) -> Unit,
    halamanEfektif: Int,
    perHalaman: Int,
    expandedDetails: Map<String, List<ReturBeliModel>>,
    listTampil: List<ReturBeliHeadModel>,
    expandedNoTrx: String?,
    isWideScreen: State<Boolean>,
    selectedDate: String,
    dateOptions: List<String>,
    onDateChange: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    gayaDesktop: Boolean,
    onFilterClick: () -> Unit,
    tampilkanYangDihapus: Boolean,
    onTampilkanYangDihapusChange: (Boolean) -> Unit,
    showDateRangePicker: MutableState<Boolean>,
    urut: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    totalSum: Double
) {
    // In the Column, the filter row and spacer come first, then the list, meta bar and total card.
    // Only the list takes weight(1f), so it fills the height left after the other parts.
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        // ═══════════════════════════════════════════════════════════
        // BARIS FILTER — SATU BARIS HORIZONTAL
        // Dropdown Periode + Search Box lebar + sub-filter (jika Custom)
        // + Filter.
        // ═══════════════════════════════════════════════════════════
        val isDesktop = isWideScreen.value
        
        // Reading isWideScreen.value during composition makes the filter row recompose and switch
        // layout whenever that state changes.
        if (isDesktop) {
            // In the wide row, Periode is fixed at 180dp and the search box takes the remaining
            // width through weight(1f). The sort control, FILTER button and switch have fixed or
            // intrinsic widths.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
            ) {
                // 1. Periode — lebar 180dp
                CustomExposedDropdown(
                    value = selectedDate,
                    onValueChange = onDateChange,
                    label = "Periode",
                    options = dateOptions,
                    modifier = Modifier.width(180.dp),
                    placeholder = "Pilih periode waktu"
                )
                
                // 1b. Sub-filter Custom: tombol kalender → DateRangePicker dialog
                if (selectedDate == "Custom") {
                    // The button only sets showDateRangePicker to true, and nothing in this
                    // function reads it back, so whoever holds that state must show and dismiss
                    // the range dialog. The button appears only when selectedDate equals "Custom"
                    // exactly, case included, so dateOptions must contain that exact string.
                    CustomOutlinedButton(
                        text = "Pilih range",
                        onClick = { showDateRangePicker.value = true },
                        icon = Icons.Default.DateRange,
                        modifier = Modifier,
                        contentDescription = "Pilih rentang tanggal (buka kalender)",
                        textColor = MaterialTheme.colorScheme.primary
                    )
                }
 
                // 2. Search Box — flex 1f
                CustomInput(
                    modifier = Modifier.weight(1f),
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    placeholder = "Cari No. Trx / Supplier...",
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    contentDescription = "Cari retur beli"
                )
 
                // 3. Sort Control (tidak ditampilkan untuk GayaDesktop)
                // Diletakkan di samping Search Box, sebelum tombol FILTER
                if (!gayaDesktop) {
                    // The sort control is hidden when gayaDesktop is true. urutNaik is passed as
                    // sortDesc and written straight back, so the caller's MutableState must be
                    // read wherever the sort is applied.
                    RiwayatSortControl(
                        options = OPSI_URUT_RETUR_BELI,
                        selectedSort = urut.value,
                        onSortChange = { urut.value = it },
                        sortDesc = urutNaik.value,
                        onSortDescChange = { urutNaik.value = it },
                        modifier = Modifier.width(240.dp)
                    )
                }

                // 4. FILTER — terapkan filter periode.
                CustomIconButton(
                    icon = Icons.Default.FilterList,
                    onClick = onFilterClick,
                    contentDescription = "Terapkan filter periode",
                    label = "FILTER"
                )

                // Toggle Tampilkan Yang Dihapus
                CommonCompactSwitch(
                    checked = tampilkanYangDihapus,
                    onCheckedChange = onTampilkanYangDihapusChange,
                    label = "Tampilkan yang dihapus",
                    modifier = Modifier.width(200.dp)
                )
            }
        } else {
            // Layout Mobile: periode dan Searchbar berbagi lebar baris
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Dropdown Periode Waktu
                CustomExposedDropdown(
                    value = selectedDate,
                    onValueChange = onDateChange,
                    label = "Periode",
                    options = dateOptions,
                    modifier = Modifier.weight(0.6f),
                    placeholder = "Pilih periode waktu"
                )
                
                // Sub-filter Custom: tombol kalender → DateRangePicker dialog
                if (selectedDate == "Custom") {
                    // The narrow layout repeats the Custom range button unchanged, so a change to
                    // its behaviour has to be made in both branches.
                    CustomOutlinedButton(
                        text = "Pilih range",
                        onClick = { showDateRangePicker.value = true },
                        icon = Icons.Default.DateRange,
                        modifier = Modifier,
                        contentDescription = "Pilih rentang tanggal (buka kalender)",
                        textColor = MaterialTheme.colorScheme.primary
                    )
                }
                
                // Search Box
                CustomInput(
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(min = CommonUiDimens.minLebarInput),
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    placeholder = "Cari No. Trx / Supplier...",
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    contentDescription = "Cari retur beli"
                )

                // Sort Control (tidak ditampilkan untuk GayaDesktop)
                if (!gayaDesktop) {
                    // The narrow layout gives the sort control 200dp instead of 240dp. The search
                    // box keeps at least CommonUiDimens.minLebarInput, so a tight row can overflow
                    // rather than shrink the input.
                    RiwayatSortControl(
                        options = OPSI_URUT_RETUR_BELI,
                        selectedSort = urut.value,
                        onSortChange = { urut.value = it },
                        sortDesc = urutNaik.value,
                        onSortDescChange = { urutNaik.value = it },
                        modifier = Modifier.width(200.dp)
                    )
                }

                // FILTER — terapkan filter periode.
                CustomIconButton(
                    icon = Icons.Default.FilterList,
                    onClick = onFilterClick,
                    contentDescription = "Terapkan filter periode",
                    label = "FILTER"
                )

                // Toggle Tampilkan Yang Dihapus
                CommonCompactSwitch(
                    checked = tampilkanYangDihapus,
                    onCheckedChange = onTampilkanYangDihapusChange,
                    label = "Tampilkan yang dihapus",
                    modifier = Modifier.width(200.dp)
                )
            }
        }

        // This spacer separates the filter row from the list, whichever list type follows.
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

        // Desktop (bukan Android): grid data; selain itu daftar kartu
        if (CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid) {
            // The grid is chosen by the CommonUiDimens checks, not by isWideScreen, so an Android
            // device with a wide screen gets the wide filter row but still the card list. Each
            // getter lambda maps one ReturBeliHeadModel field to a grid column, and the grid also
            // receives the paging values.
            ReturDesktopGrid<ReturBeliHeadModel>(
                kodeForm = "retur_beli",
                items = historyList,
                labelRelasi = "Supplier",
                getDeletedAt = { it.deletedAt },
                getIsSynced = { it.isSynced },
                getPenyebabError = { it.penyebabError },
                getCreatedAt = { it.createdAt },
                getNoTrx = { it.noTrx },
                getTanggal = { it.tanggal },
                getRelasi = { it.supplier },
                getGrandtotal = { it.grandtotal },
                getBayar = { it.bayar },
                getUpdatedAt = { it.updatedAt },
                onDelete = onDelete,
                onUndelete = onUndelete,
                onExpand = onExpand,
                modifier = Modifier.fillMaxWidth().weight(1f),
                renderDetail = { head -> ReturBeliDetailExpanded(head, expandedDetails) },
                totalHalaman = totalHalamanRiwayat,
                onHalamanChange = { onPageChange(it) },
                onPerHalamanChange = { onPerHalamanChange(it) },
                currentHalaman = halamanEfektif,
                perHalaman = perHalaman
            )
        } else {
            // On non-desktop or Android, a LazyColumn shows only the rows already picked in
            // listTampil, with spacingXs between cards.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
            ) {
                // The LazyListScope is passed explicitly as the last argument. expandedNoTrx
                // decides which single head shows its details from expandedDetails.
                returBeliHistoryItems(listTampil, expandedNoTrx, onExpand, expandedDetails, isWideScreen, onUndelete, onDelete, this)
            }
        }

        // The meta bar appears only when the total count exceeds one page, and it appears under
        // both the grid and the card list.
        if (totalHalamanRiwayat > perHalaman) {
            // The first item on the page is counted from 1. For example, with page 3 and 20 per
            // page, mulaiItem = 2 * 20 + 1 = 41.
            val mulaiItem = (halamanEfektif - 1) * perHalaman + 1
            // minOf caps the last page at the total. With a total of 45, page 3 and 20 per page,
            // akhirItem = min(60, 45) = 45, so the bar shows 41–45 of 45.
            val akhirItem = minOf(halamanEfektif * perHalaman, totalHalamanRiwayat)
            // The page-size callback is passed through unchanged, while page changes are wrapped
            // in a lambda. Resetting the page after a page-size change is left to the caller.
            DesktopMetaBar(
                mulaiItem = mulaiItem, akhirItem = akhirItem, totalItem = totalHalamanRiwayat,
                currentHalaman = halamanEfektif,
                perHalaman = perHalaman, pilihanPerHalaman = PILIHAN_PER_HALAMAN,
                onHalamanChange = { onPageChange(it) }, onPerHalamanChange = onPerHalamanChange
            )
        }

        // The total card always sits below the list and paging bar. Its background takes
        // primaryContainer after the theme's isianTegas adjustment.
        CommonSurfaceCard(
            modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingMd),
            containerColor = MaterialTheme.colorScheme.primaryContainer.isianTegas()
        ) {
            // totalSum comes from the caller as is; this function never sums the rows or limits
            // the total to the current page.
            ReturBeliTotalNominal(totalSum)
        }
    }
}
