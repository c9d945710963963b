/*
 * Renders the purchase history screen as a stateless Compose body that takes every value, list and
 * callback from the caller. The header picks one of three control layouts from isWideScreen and
 * gayaDesktop. Its controls report back through callbacks or by writing into the hoisted
 * MutableState objects for sort order, the expanded row and the date-range dialog flag. The body
 * then shows a loading message, an empty message, the desktop grid, or a card list with paging and
 * totals, depending on isLoading, whether historyList is empty, and gayaDesktop. The shown code
 * only reads historyList and listTampil, so applying a new filter, sort or page is left to whoever
 * supplies them.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.RiwayatSortControl
import snr.keikopos.global.desktop.DesktopFilterBar
import snr.keikopos.global.desktop.DesktopPageTitle
import snr.keikopos.global.desktop.PILIHAN_PER_HALAMAN
import snr.keikopos.global.desktop.DesktopMetaBar

// Purchase history screen content: the header, the filter rows, the sort controls,
// the list or its loading and empty states, the page controls and the summary totals.
@Composable
internal fun PembelianHistoryListContent(
    isLoading: Boolean,
    historyList: List<PembelianWithItems>,
    gayaDesktop: Boolean,
    expandedDetails: Map<String, List<ItemPembelian>>,
    onExpand: (String) -> Unit,
    onEdit: (PembelianWithItems) -> Unit,
    onDelete: (PembelianWithItems) -> Unit,
    onUndelete: (PembelianWithItems) -> Unit,
    halamanEfektif: Int,
    totalHalamanRiwayat: Int,
    perHalaman: Int,
    onPageChange: (Int) -> Unit,
    onPerHalamanChange: (Int) -> Unit,
    listTampil: List<PembelianWithItems>,
    isWideScreen: State<Boolean>,
    showDateRangePicker: MutableState<Boolean>,
    onFilterClick: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    selectedDate: String,
    dateOptions: List<String>,
    onDateChange: (String) -> Unit,
    tampilkanYangDihapus: Boolean,
    onTampilkanYangDihapusChange: (Boolean) -> Unit,
    urut: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    expandedId: MutableState<String?>,
    totalSum: Double,
    bayarSum: Double,
    sisaSum: Double
) {
    // The outer Column is what gives weight(1f) its meaning in the body below. The loading box,
    // empty box, grid or list takes the height left after the header, which keeps the page
    // controls and totals visible below a scrolling list.
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the controls take the full width, since this Column is the Row's
            // only child.
            Column(modifier = Modifier.weight(1f)) {
                // The full desktop header appears only when the screen is wide and desktop styling
                // is on. A wide screen without gayaDesktop falls through to the tablet row, and a
                // narrow screen gets the phone stack even when gayaDesktop is true.
                if (isWideScreen.value && gayaDesktop) {
                    Column {
                        // The meta text counts all of historyList, not only the rows in
                        // listTampil.
                        DesktopPageTitle(
                            title = "Riwayat Pembelian",
                            meta = "${historyList.size} nota pada periode yang dipilih",
                            breadcrumbs = listOf("Pembelian", "Riwayat"),
                            actions = {
                                CustomOutlinedButton(
                                    text = "Ganti Periode",
                                    onClick = { showDateRangePicker.value = true },
                                    icon = Icons.Default.DateRange,
                                    contentDescription = "Ganti periode riwayat pembelian",
                                )
                            },
                        )
                        // Pressing the keyboard's search action here runs the same onFilterClick
                        // as the FilterList icon. This header places neither the sort control nor
                        // the deleted-rows switch.
                        DesktopFilterBar(
                            search = {
                                CustomInput(
                                    value = searchQuery,
                                    onValueChange = onSearchQueryChange,
                                    label = "",
                                    placeholder = "Cari No. Trx / Supplier…",
                                    modifier = Modifier.width(320.dp),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                    keyboardActions = KeyboardActions(onSearch = { onFilterClick() }),
                                )
                            },
                            trailing = {
                                CustomExposedDropdown(
                                    value = selectedDate,
                                    options = dateOptions,
                                    onValueChange = onDateChange,
                                    label = "",
                                    placeholder = "Pilih periode filter",
                                    modifier = Modifier.width(180.dp),
                                )
                                if (selectedDate == "Custom") {
                                    // The calendar button appears only when selectedDate equals
                                    // the exact string "Custom", compared with ==. Other periods
                                    // rely on the dropdown choice alone.
                                    CustomIconButton(
                                        icon = Icons.Default.DateRange,
                                        onClick = { showDateRangePicker.value = true },
                                        contentDescription = "Pilih rentang tanggal (buka kalender)",
                                    )
                                }
                                CustomIconButton(
                                    icon = Icons.Default.FilterList,
                                    onClick = onFilterClick,
                                    contentDescription = "Filter data",
                                )
                            },
                        )
                    }
                } else {
                    if (!isWideScreen.value) {
                        // Versi HP: Periode -> Cari -> Urut bertumpuk vertikal.
                        Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                            // The first phone row holds the period dropdown at weight 0.8, then
                            // either the range button or the filter icon, then the switch. The two
                            // buttons never appear together, because the checks below test
                            // opposite conditions on selectedDate.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                            ) {
                                CustomExposedDropdown(
                                    value = selectedDate,
                                    options = dateOptions,
                                    onValueChange = onDateChange,
                                    label = "Periode",
                                    placeholder = "Pilih periode filter",
                                    modifier = Modifier.weight(0.8f)
                                )
                                // With "Custom" selected, the range button replaces the filter
                                // icon. The phone layout therefore needs the separate full-width
                                // apply button further down to reach onFilterClick.
                                if (selectedDate == "Custom") {
                                    CustomOutlinedButton(
                                        text = "Pilih range",
                                        onClick = { showDateRangePicker.value = true },
                                        modifier = Modifier,
                                        icon = Icons.Default.DateRange,
                                        contentColor = MaterialTheme.colorScheme.primary,
                                        contentDescription = "Pilih rentang tanggal (buka kalender)"
                                    )
                                }
                                if (selectedDate != "Custom") {
                                    CustomIconButton(
                                        icon = Icons.Default.FilterList,
                                        onClick = onFilterClick,
                                        label = "FILTER",
                                        contentDescription = "Filter data",
                                    )
                                }
                                // The switch only reports its new value through
                                // onTampilkanYangDihapusChange. Whether deleted notes show up
                                // depends on the caller supplying a refreshed historyList.
                                CommonCompactSwitch(
                                    checked = tampilkanYangDihapus,
                                    onCheckedChange = onTampilkanYangDihapusChange,
                                    label = "Tampilkan yang dihapus",
                                    description = "Ikut tampilkan nota yang sudah dihapus (baris dicoret + badge DIHAPUS). Default: disembunyikan."
                                )
                            }
                            // This button appears only for "Custom" and stands in for the filter
                            // icon hidden above. For other periods, that icon in the first row
                            // does the same job.
                            if (selectedDate == "Custom") {
                                CustomButton(
                                    text = "Terapkan Filter",
                                    onClick = onFilterClick,
                                    modifier = Modifier.fillMaxWidth(),
                                    icon = Icons.Default.FilterList,
                                    contentDescription = "Filter data"
                                )
                            }
                            // As in the desktop bar, the keyboard search action calls
                            // onFilterClick, so typing by itself only passes text to
                            // onSearchQueryChange.
                            CustomInput(
                                value = searchQuery,
                                onValueChange = onSearchQueryChange,
                                label = "Cari No. Trx / Supplier...",
                                placeholder = "Cari riwayat transaksi",
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = { onFilterClick() }),
                                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
                            )
                            // Sort choices write straight into the hoisted urut and urutNaik
                            // states instead of going through callbacks. Anything that reads those
                            // states recomposes when the user picks a key or flips the direction.
                            RiwayatSortControl(
                                options = OPSI_URUT_PEMBELIAN,
                                selected = urut.value,
                                onSelected = { urut.value = it },
                                ascending = urutNaik.value,
                                onAscendingChanged = { urutNaik.value = it },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    } else {
                        // Versi Tablet: kontrol riwayat dalam satu baris
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                        ) {
                            // The tablet row delegates to KontrolRiwayatPembelian. It turns the
                            // MutableState parameters into value-plus-callback pairs and turns a
                            // range-dialog request into a write of true to the shared flag.
                            KontrolRiwayatPembelian(
                                selectedDate = selectedDate,
                                dateOptions = dateOptions,
                                onDateChange = onDateChange,
                                searchQuery = searchQuery,
                                onSearchQueryChange = onSearchQueryChange,
                                onFilterClick = onFilterClick,
                                urut = urut.value,
                                onUrutChange = { urut.value = it },
                                naik = urutNaik.value,
                                onNaikChange = { urutNaik.value = it },
                                tampilkanYangDihapus = tampilkanYangDihapus,
                                onTampilkanYangDihapusChange = onTampilkanYangDihapusChange,
                                onShowDateRange = { showDateRangePicker.value = true }
                            )
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

        // The full-area spinner appears only while nothing has been loaded yet. A reload over
        // existing rows keeps them visible, and the list branch then shows a small spinner beneath
        // them. The empty message therefore appears only once isLoading is false and historyList
        // has no rows.
        if (isLoading && historyList.isEmpty()) {
            // weight(1f) together with center alignment puts the message in the middle of the
            // height left below the header.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(
                        "Memuat riwayat pembelian…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else if (historyList.isEmpty()) {
            // When rows exist and gayaDesktop is on, the grid receives the whole historyList along
            // with the outer page number, page size and total. It expands a row by that row's id,
            // falling back to its noTrx (an empty string if null) when the id is blank. No summary
            // totals or bottom spinner are shown in that case.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("Belum ada data pembelian", style = MaterialTheme.typography.bodyMedium)
            }
        } else if (gayaDesktop) {
            // Layout desktop: tabel beserta kontrol halaman ada di dalam PembelianHistoryDesktopGrid.
            PembelianHistoryDesktopGrid(
                historyList = historyList,
                expandedDetails = expandedDetails,
                onExpand = { onExpand(it.id.ifBlank { it.noTrx.orEmpty() }) },
                onEdit = onEdit,
                onDelete = onDelete,
                onUndelete = onUndelete,
                totalLuar = totalHalamanRiwayat,
                halamanLuar = halamanEfektif,
                perHalamanLuar = perHalaman,
                onHalaman = onPageChange,
                onPerHalaman = onPerHalamanChange,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else {
                    // Only listTampil is rendered here, although emptiness above was judged on
                    // historyList. weight(1f) lets the list scroll inside the leftover height
                    // while the meta bar, divider and totals stay on screen.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                    ) {
                        // Each item is keyed by pembelian.id, so an expanded row's state stays
                        // with its transaction when the list is re-sorted. Compose rejects
                        // duplicate keys, so the ids in listTampil must be unique.
                        listTampil.forEach { trx ->
                            item(key = trx.pembelian.id) {
                                // A row counts as expanded only when its id equals expandedId.
                                // details stays null until the caller puts that id into
                                // expandedDetails. Toggling goes through onExpand, so the caller
                                // decides what opens, closes or loads. useDesktopWidthRules
                                // follows the wide-screen flag, not gayaDesktop.
                                HistoryTransactionRow(
                                    transaction = trx,
                                    isExpanded = expandedId.value == trx.pembelian.id,
                                    details = expandedDetails[trx.pembelian.id],
                                    onToggle = { onExpand(trx.pembelian.id) },
                                    onEdit = onEdit,
                                    onDelete = onDelete,
                                    onUndelete = onUndelete,
                                    useDesktopWidthRules = isWideScreen.value
                                )
                            }
                        }
                    }
                    // Independen dari isWideScreen.
                    if (totalHalamanRiwayat > perHalaman) {
                        // Here totalHalamanRiwayat serves as the total row count. For example,
                        // page 3 at 20 per page with 45 rows gives from = 2 × 20 + 1 = 41 and to =
                        // min(60, 45) = 45. With 20 or fewer rows the condition above is false and
                        // no bar appears.
                        DesktopMetaBar(
                            from = (halamanEfektif - 1) * perHalaman + 1,
                            to = minOf(halamanEfektif * perHalaman, totalHalamanRiwayat),
                            total = totalHalamanRiwayat,
                            page = halamanEfektif,
                            onPageChange = onPageChange,
                            perHalaman = perHalaman,
                            onPerHalamanChange = onPerHalamanChange,
                            perHalamanOptions = PILIHAN_PER_HALAMAN,
                        )
                    }
                    // This small spinner covers a reload running over rows that are already
                    // listed, the case the full-area spinner skips.
                    if (isLoading) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) { CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp) }
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                    // The three totals arrive precomputed from the caller, and equal weights split
                    // the row into thirds.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        SummaryItem("Total Pembelian", totalSum, Modifier.weight(1f))
                        SummaryItem("Total Bayar", bayarSum, Modifier.weight(1f))
                        // The outstanding-debt total uses the theme's error color to set it apart
                        // from the other two.
                        SummaryItem("Total Hutang", sisaSum, Modifier.weight(1f), MaterialTheme.colorScheme.error)
                    }
        }
    }
}

/**
 * These are the sort choices for the phone layout's RiwayatSortControl. The first value of each
 * pair is a snake_case key and the second is its label. urut holds whatever that control reports
 * as selected, so sorting code that reads urut sees values drawn from this list.
 */
private val OPSI_URUT_PEMBELIAN: List<Pair<String, String>> = listOf(
    "created_at" to "Waktu", "no_transaksi" to "No. Transaksi",
    "total_harga" to "Total", "sisa_bayar" to "Sisa Hutang",
)
