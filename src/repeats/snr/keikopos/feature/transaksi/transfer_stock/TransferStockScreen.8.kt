/*
 * Shows the stock-transfer history as a filtered, sorted list with a search box, a period
 * dropdown, a show-deleted switch and, outside desktop style, a sort control. The search text,
 * period and show-deleted flag are hoisted to the caller through callbacks, while the sort key,
 * direction and expanded row live in remembered local state. One remembered pipeline drops deleted
 * rows when they are hidden, applies the period and text filters, then sorts. The result goes
 * either to TransferStockDesktopGrid or to a mobile LazyColumn with expandable rows, per-row
 * actions and a closing recap of totals. Row details are not loaded here; they are only looked up
 * by history id in the historyDetails map passed in.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.RiwayatSortControl

/**
 * All data and actions come in as parameters. Every expand, edit, delete, undelete and reprint is
 * reported through its callback with the whole history record, and nothing is changed here.
 * gayaDesktop defaults to false and only hides the sort control.
 */
@Composable
fun TransferStockHistoryList(
    historyList: List<TransferStockHistory>,
    historyDetails: Map<String, List<TransferStockDetail>>,
    onExpand: (TransferStockHistory) -> Unit,
    onEdit: (TransferStockHistory) -> Unit,
    onDelete: (TransferStockHistory) -> Unit,
    onUndelete: (TransferStockHistory) -> Unit,
    onReprint: (TransferStockHistory) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    dateFilter: String,
    onDateFilterChange: (String) -> Unit,
    tampilkanYangDihapus: Boolean,
    onTampilkanYangDihapusChange: (Boolean) -> Unit,
    gayaDesktop: Boolean = false
) {
    // Holding a single id means at most one row is expanded, and opening another collapses the
    // previous one.
    var expandedItemId by remember { mutableStateOf<String?>(null) }
    // The sort key starts at SORT_TANGGAL and, with urutNaik false, shows newest first. Both
    // values are remembered only while this composable stays in composition, so leaving the screen
    // resets them.
    var urut by remember { mutableStateOf(SORT_TANGGAL) }
    var urutNaik by remember { mutableStateOf(false) }
    // These labels are matched literally in isInDateRange, and the filter at line 82 also checks
    // "Semua". A renamed option falls through to the else branch and then matches every record.
    val dateOptions = listOf("Semua", "Hari Ini", "Minggu Ini", "Bulan Ini")

    // Defined inside the composable, so it is rebuilt on each recomposition. Its result depends
    // only on its arguments and the current clock.
    fun isInDateRange(timestamp: Long, filter: String): Boolean {
        // A missing createdAt becomes 0 at line 83, so records without a timestamp pass every
        // period filter and are never hidden by date.
        if (timestamp <= 0L || filter == "Semua") return true
        // Calendar.getInstance() uses the default time zone and locale, so "today" and the week
        // boundaries follow device settings, including which day starts the week.
        val now = java.util.Calendar.getInstance()
        // The target calendar is built from the record's millisecond timestamp, and each period
        // compares calendar fields rather than elapsed time. A record from 23:59 yesterday
        // therefore fails "Hari Ini" even if it is one minute old.
        val target = java.util.Calendar.getInstance().apply { timeInMillis = timestamp }
        // Each period also requires the same YEAR, so "Bulan Ini" means the current calendar month
        // of the current year, not the last 30 days.
        return when (filter) {
            "Hari Ini" -> now.get(java.util.Calendar.YEAR) == target.get(java.util.Calendar.YEAR) &&
                    now.get(java.util.Calendar.DAY_OF_YEAR) == target.get(java.util.Calendar.DAY_OF_YEAR)
            "Minggu Ini" -> now.get(java.util.Calendar.YEAR) == target.get(java.util.Calendar.YEAR) &&
                    now.get(java.util.Calendar.WEEK_OF_YEAR) == target.get(java.util.Calendar.WEEK_OF_YEAR)
            "Bulan Ini" -> now.get(java.util.Calendar.YEAR) == target.get(java.util.Calendar.YEAR) &&
                    now.get(java.util.Calendar.MONTH) == target.get(java.util.Calendar.MONTH)
            else -> true
        }
    }

    // isInDateRange reads the current clock, but this list is recomputed only when one of these
    // keys changes. "Hari Ini" therefore keeps the old day's rows across midnight until a filter,
    // the query or the data changes.
    val listTampil = remember(historyList, searchQuery, urut, urutNaik, dateFilter, tampilkanYangDihapus) {
        // The query is trimmed and lowercased once. An empty or blank query skips the text match
        // entirely.
        val qLower = searchQuery.trim().lowercase()
        // Filters run in a fixed order: deleted state first, then period, then text. The sort runs
        // only on the rows that remain.
        historyList
            .filter {
                // Only isDeleted == 1L counts as deleted, and any other value is shown as active.
                if (!tampilkanYangDihapus && it.isDeleted == 1L) return@filter false
                // The period check is skipped for "Semua", so isInDateRange is not called at all
                // in that case.
                if (dateFilter != "Semua") {
                    val timestamp = it.createdAt ?: 0L
                    if (!isInDateRange(timestamp, dateFilter)) return@filter false
                }
                // Text matches are lowercase substrings of the transfer number, the origin or the
                // destination, so "gud" finds a row whose origin is "Gudang A".
                if (qLower.isNotEmpty()) {
                    val noTrx = it.noTransfer.lowercase()
                    val dari = it.lokasiAsal.lowercase()
                    val tuju = it.lokasiTujuan.lowercase()
                    return@filter noTrx.contains(qLower) || dari.contains(qLower) || tuju.contains(qLower)
                }
                true
            }
            .sortedWith { a, b ->
                val cmp = when (urut) {
                    // Any key not listed falls to the date branch, which compares b to a so newer
                    // rows come first, and a missing createdAt counts as 0 and sorts to the end.
                    // Transfer numbers compare as text without case, so "TR10" sorts before "TR9".
                    SORT_NO_TRANSFER -> a.noTransfer.compareTo(b.noTransfer, ignoreCase = true)
                    // Origin and destination are concatenated before comparing, so a pair like
                    // "A"+"BC" and "AB"+"C" ties as "ABC".
                    SORT_LOKASI -> (a.lokasiAsal + a.lokasiTujuan).compareTo(b.lokasiAsal + b.lokasiTujuan, ignoreCase = true)
                    // Item and quantity totals compare numerically and are ascending before
                    // urutNaik is applied.
                    SORT_TOTAL_ITEM -> a.totalItem.compareTo(b.totalItem)
                    SORT_TOTAL_QTY -> a.totalQty.compareTo(b.totalQty)
                    else -> (b.createdAt ?: 0L).compareTo(a.createdAt ?: 0L)
                }
                // urutNaik negates the comparator for every key. It flips the date default to
                // oldest first and the other keys from ascending to descending.
                if (urutNaik) -cmp else cmp
            }
    }

    // The column stacks the title, the filter row, the optional sort control, a divider and then
    // the list, which fills the remaining space.
    Column(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text("Riwayat Transfer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

        Spacer(Modifier.height(CommonUiDimens.spacingSm))

        // The search box and the period dropdown split the row width equally at weight 1 each, and
        // the switch takes its natural width after them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 1. Kolom Search NoTrx
            CustomInput(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                placeholder = "Cari NoTrx/Lokasi",
                modifier = Modifier.weight(1f),
                contentDescription = "Cari riwayat transfer stok"
            )

            // 2. Kolom Periode
            CustomExposedDropdown(
                value = dateFilter,
                label = "Periode",
                options = dateOptions,
                onValueChange = onDateFilterChange,
                modifier = Modifier.weight(1f),
                contentDescription = "Filter periode riwayat transfer"
            )

            CommonCompactSwitch(
                checked = tampilkanYangDihapus,
                onCheckedChange = onTampilkanYangDihapusChange,
                label = "Tampilkan yang dihapus",
                contentDescription = "Tampilkan riwayat yang sudah dihapus (baris coret + badge DIHAPUS)"
            )
        }

        // ── Sort Control: hanya untuk tampilan non-desktop ──────────────────
        if (!gayaDesktop) {
            // The setter lambdas are remembered, so the sort control receives the same instances
            // on each recomposition. When gayaDesktop hides the control, the last chosen sort
            // still applies to the list.
            RiwayatSortControl(
                options   = OPSI_URUT_TRANSFER,
                selected  = urut,
                onSelected = remember { { urut = it } },
                naik      = urutNaik,
                onNaikChange = remember { { urutNaik = it } },
                modifier  = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingXs),
            )
        }

        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        HorizontalDivider()

        // Desktop (pakai gayaDesktop dari HP juga TIDAK masuk ke grid padat yang dipaksa).
        val desktop = CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()
        // The grid gets the same filtered and sorted listTampil and the same callbacks, but not
        // expandedItemId, so the local expanded row applies only to the mobile list.
        if (desktop) {
            // Grid-table padat.
            TransferStockDesktopGrid(
                historyList      = listTampil,
                historyDetails   = historyDetails,
                onExpand         = onExpand,
                onEdit           = onEdit,
                onDelete         = onDelete,
                onUndelete       = onUndelete,
                onReprint        = onReprint,
                modifier         = Modifier.fillMaxSize(),
            )
        } else {
            // Mobile: list ber-rekap-total + action row print/edit/delete
            // — tidak dipaksa ke grid padat desktop.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys are history ids, and LazyColumn requires them to be unique within
                // listTampil.
                items(listTampil, key = { it.id }) { history ->
                    Column {
                        // Each row shows the number badge, the date and the optional DIHAPUS badge
                        // in a weight-1 block, then the item and quantity totals at weights 0.7
                        // and 0.8. The three columns therefore split the width into about 40, 28
                        // and 32 percent.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surface)
                                .clickable {
                                    // onExpand fires on every tap, both when the row opens and
                                    // when it closes.
                                    expandedItemId = if (expandedItemId == history.id) null else history.id
                                    onExpand(history)
                                }
                                .padding(vertical = CommonUiDimens.spacingSm, horizontal = CommonUiDimens.spacingXs),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                BadgeOpname(text = history.noTransfer, variant = BadgeVariant.INFO)
                                // createdAt is passed to EnumUtils.formatTanggal as it is,
                                // including when it is null, and a long date is cut to one line
                                // with an ellipsis.
                                Text(EnumUtils.formatTanggal(history.createdAt), style = CommonTypography.JudulKartu, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A deleted row reaches this point only when the show-deleted
                                // switch is on, so the DIHAPUS badge appears only in that mode.
                                if (history.isDeleted == 1L) BadgeOpname("DIHAPUS", BadgeVariant.ERROR)
                            }
                            Text(EnumUtils.formatRibuan(history.totalItem), style = CommonTypography.Angka, modifier = Modifier.weight(0.7f), textAlign = TextAlign.Center)
                            Text(EnumUtils.formatRibuan(history.totalQty), style = CommonTypography.Angka, modifier = Modifier.weight(0.8f), textAlign = TextAlign.Center)
                        }
                        // The details block is drawn only for the row whose id matches
                        // expandedItemId, directly under that row and above its divider.
                        if (expandedItemId == history.id) {
                            // Details not yet in the map render as an empty block, and the action
                            // row still appears below it.
                            val details = historyDetails[history.id] ?: emptyList()
                            // The diagnostic line appears only in debug builds, and empty details
                            // on a deleted transfer are not logged.
                            if (details.isEmpty() && history.isDeleted != 1L) {
                                if (BuildKonfig.DEBUG) {
                                    println("[DIAG #ERP] TransferStockHistoryList: Detail kosong untuk ${history.noTransfer} (${history.id})")
                                }
                            }
                            Column(
                                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                                    .padding(horizontal = 20.dp, vertical = 6.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Each detail gets one line, in the order of the list stored in
                                // historyDetails, with the quantity at the right end.
                                details.forEach { item ->
                                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        // The variant name is appended after " - " only when it is
                                        // non-empty, for example "• Kaos - Merah".
                                        Text("• ${item.namaProduk}${if (item.varianNama.isNotEmpty()) " - ${item.varianNama}" else ""}", style = CommonTypography.Badan, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                                        // qty is shown in its plain string form, not through
                                        // formatRibuan like the totals in the row above.
                                        Text("${item.qty}", style = CommonTypography.Badan, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    val isDeleted = history.isDeleted == 1L
                                    Box(modifier = Modifier.weight(1f)) {
                                        // Print and edit stay available for deleted transfers.
                                        // Only delete is replaced by null, and disabledMessage is
                                        // set to say why.
                                        CardActionGroup(
                                            onPrint         = { onReprint(history) },
                                            onEdit          = { onEdit(history) },
                                            onDelete        = if (!isDeleted) {{ onDelete(history) }} else null,
                                            printLabel      = "Cetak",
                                            deleteLabel     = "Hapus",
                                            disabledMessage = if (isDeleted) "Transfer sudah dihapus" else null,
                                        )
                                    }
                                    // The restore button appears only for deleted transfers,
                                    // beside the action group, which takes the remaining width
                                    // with weight 1.
                                    if (isDeleted) {
                                        CommonButton(
                                            text = "Undelete",
                                            onClick = { onUndelete(history) },
                                            buttonType = ButtonType.PRIMARY,
                                            leadingIcon = Icons.Default.Restore,
                                            modifier = Modifier // padatkan: hilangkan min 48dp bawaan
                                                .sizeIn(0.dp),
                                            extraPadding = CommonUiDimens.spacingButtonMdV2
                                        )
                                    }
                                }
                            }
                        }
                        // A thin divider follows every row, expanded or not, and sits below any
                        // details block.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant, thickness = 0.5.dp)
                    }
                }

                // The recap sums listTampil, so it follows the search, period and show-deleted
                // filters. Deleted rows are counted whenever they are shown.
                item {
                    // With an empty list the trailing item still exists but draws nothing.
                    if (listTampil.isNotEmpty()) {
                        // Item counts are summed in their own type and converted with toInt when
                        // they are passed to the recap.
                        val totalItemSum = listTampil.sumOf { it.totalItem }
                        // Each totalQty is converted with toLong() before summing, and the sum is
                        // passed on as a Double.
                        val totalQtySum  = listTampil.sumOf { it.totalQty.toLong() }
                        // The recap shows the item sum under "Item" and the quantity sum under
                        // "Qty Total", with showNominal turned on so the second figure is
                        // displayed.
                        RekapTotalRow(
                            modifier     = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.secondaryContainer)
                                .padding(vertical = CommonUiDimens.spacingSm, horizontal = 4.dp),
                            itemCount    = totalItemSum.toInt(),
                            qtyTotal     = totalQtySum.toDouble(),
                            itemLabel    = "Item",
                            nominalLabel = "Qty Total",
                            showNominal  = true,
                            textColor    = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
            }
        }
    }
}

// Pilihan urutan riwayat transfer: kunci sort ke label tampilan.
private val OPSI_URUT_TRANSFER: List<Pair<String, String>> = listOf(
    SORT_TANGGAL to "Tanggal", SORT_NO_TRANSFER to "No Transfer",
    SORT_LOKASI to "Lokasi", SORT_TOTAL_ITEM to "Total Item", SORT_TOTAL_QTY to "Total Qty",
)
