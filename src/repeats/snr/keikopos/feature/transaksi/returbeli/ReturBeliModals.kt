/*
 * Renders the return-purchase history card. It has a header (column titles on wide screens, a
 * title otherwise), a control row, and the list content below. The sort key and direction are
 * local state. On every recomposition, `urutkanRiwayat` re-sorts a display copy of `historyList`
 * using the comparator map from `pembandingReturBeli`, whose keys match `OPSI_URUT_RETUR_BELI`.
 * Dates, search, paging, the deleted-items toggle and expansion are owned by the caller: they
 * arrive as values and leave through callbacks. The date-range picker's visibility is also local.
 * Applying a range prefers `onApplyDateRange`, and otherwise sets the start and end separately.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.desktop.totalHalaman
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat
import snr.keikopos.util.urutkanRiwayat

/** Opsi pilihan “urut berdasarkan” untuk riwayat retur beli — kunci internal vs label UI. */
private val OPSI_URUT_RETUR_BELI: List<Pair<String, String>> = listOf(
    "tanggal" to "Tanggal",
    "noTrx" to "No. Transaksi",
    "supplier" to "Supplier",
    "nominal" to "Nominal",
    "metode" to "Metode Bayar",
)

/** Komparator per-kunci urut — dipakai bergantian dengan toggle naik/turun. */
private fun pembandingReturBeli(
    terminalId: String
): Map<String, Comparator<ReturBeliHeadModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tglJam },
    "noTrx" to Comparator { a, b -> bandingNomorTransaksi(a.noTrx, b.noTrx, terminalId) },
    "supplier" to pembandingTeksRiwayat { it.namaSupplier.ifBlank { it.namaSales } },
    "nominal" to pembandingAngkaRiwayat { it.totalRetur },
    "metode" to pembandingTeksRiwayat { it.tipeBayar },
)

/**
 * Every default callback is wrapped in `remember`, so defaults keep the same identity across
 * recompositions. The code uses `totalHalamanRiwayat` as the record count: it goes to
 * `totalHalaman` and to `totalData` in the navigator. By default it is the size of `historyList`.
 */
@Composable
fun ReturBeliHistoryList(
    historyList: List<ReturBeliHeadModel>,
    modifier: Modifier = Modifier,
    onDelete: ((ReturBeliHeadModel) -> Unit)? = null,
    onUndelete: ((ReturBeliHeadModel) -> Unit)? = null,
    selectedDate: String = "",
    dateOptions: List<String> = emptyList(),
    onDateChange: (String) -> Unit = remember { { } },
    startDate: String = "",
    endDate: String = "",
    onStartDateChange: (String) -> Unit = remember { { } },
    onEndDateChange: (String) -> Unit = remember { { } },
    onApplyDateRange: ((String, String) -> Unit)? = null,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = remember { { } },
    onFilterClick: () -> Unit = remember { { } },
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: (Boolean) -> Unit = remember { { } },
    expandedNoTrx: String? = null,
    expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),
    onExpand: (String) -> Unit = remember { { } },
    totalSum: Double = 0.0,
    totalHalamanRiwayat: Int = historyList.size,
    halamanParam: Int = 1,
    perHalaman: Int = 100,
    onPageChange: (Int) -> Unit = remember { { } },
    onPerHalamanChange: (Int) -> Unit = remember { { } },
) {
    // `isWideScreen` is read as a `State` inside the card, so a change in width recomposes between
    // the column header and the title.
    val isWideScreen = AppState.isWideScreenState()
    var showDateRangePicker by remember { mutableStateOf(false) }

    // Urutan riwayat retur beli — diatur dropdown "Urut" + toggle naik/turun di header kartu.
    var urut by remember { mutableStateOf("tanggal") }
    // `urutNaik` starts as true and flips on each press of the sort toggle. The key starts at
    // "tanggal".
    var urutNaik by remember { mutableStateOf(true) }
    // The terminal id is read from the session on each recomposition and handed to the
    // transaction-number comparator.
    val terminalId = SessionManager.getInstance().terminalId
    // `gayaDesktop` is true only when the desktop layout is active and the app is not running on
    // Android. It widens the fixed header columns, for example NO_TRX at 120dp instead of 80dp.
    val gayaDesktop = CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()
    // Only the display copy is sorted. The unsorted `historyList` still feeds the payment-method
    // options and `jumlahTampil`. By `coerceIn`, if `totalHalaman` returns 3, a `halamanParam` of
    // 5 becomes 3 and a 0 becomes 1.
    val listTampil = urutkanRiwayat(historyList, urut, urutNaik, pembandingReturBeli(terminalId))

    // Halaman efektif dijepit ke rentang 1..total halaman.
    val halamanEfektif = halamanParam.coerceIn(1, totalHalaman(totalHalamanRiwayat, perHalaman))

    // The initial dates use the first 10 characters of each string. If `onApplyDateRange` is
    // present, its `Unit` result is non-null, so the `run` fallback is skipped. In both cases the
    // picker closes afterwards.
    CommonDateRangePicker(
        show = showDateRangePicker,
        onDismiss = { showDateRangePicker = false },
        onApply = { newStart, newEnd ->
            onApplyDateRange?.invoke(newStart, newEnd) ?: run {
                // The fallback is used only when no combined callback was given, and it calls the
                // start callback before the end callback.
                onStartDateChange(newStart)
                onEndDateChange(newEnd)
            }
            showDateRangePicker = false
        },
        initialStart = startDate.take(10),
        initialEnd = endDate.take(10),
        366
    )
    CommonSurfaceCard(modifier = modifier) {
        // The wide layout shows a column header row. Otherwise a "RIWAYAT" title is shown, but
        // only outside the desktop style.
        if (isWideScreen.value) {
            // ── Desktop layout ────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Fixed-width columns switch width with `gayaDesktop`. SUPPLIER and KETERANGAN
                // share the remaining space by equal weight.
                Text("EXP", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(if (gayaDesktop) 48.dp else 30.dp))
                Text("NO_TRX", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(if (gayaDesktop) 120.dp else 80.dp))
                Text("TANGGAL", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(if (gayaDesktop) 120.dp else 80.dp))
                Text("SUPPLIER", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1.5f))
                Text("KETERANGAN", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1.5f))
                Text("METODE", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(if (gayaDesktop) 80.dp else 60.dp), textAlign = TextAlign.Center)
                Text("STATUS", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(if (gayaDesktop) 120.dp else 80.dp), textAlign = TextAlign.Center)
                // The box right-aligns the total heading. The end padding is 24dp in both styles.
                Box(
                    modifier = Modifier
                        .width(if (gayaDesktop) 160.dp else 90.dp)
                        .padding(end = if (gayaDesktop) 24.dp else 24.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text("TOTAL RETUR", style = MaterialTheme.typography.labelSmall)
                }
                Text("AKSI", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(if (gayaDesktop) 80.dp else 60.dp), textAlign = TextAlign.Center)
            }
        } else {
            // ── Android layout fallback ───────────────────────────────────
            if (!gayaDesktop) Text("RIWAYAT", style = MaterialTheme.typography.titleLarge)
        }

        // The control row holds the sort menu and the shared filter bar. The filter bar's extra
        // slot adds a payment-method box, which only offers types present in `historyList`, plus
        // the running total and the page navigation. The show-deleted toggle comes last.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Choosing a key or flipping the direction writes remembered state. That triggers a
            // recomposition, which sorts `listTampil` again.
            KarcisUrutMenu(
                kunci = urut,
                naik = urutNaik,
                opsi = OPSI_URUT_RETUR_BELI,
                onPilih = { urut = it },
                onToggle = { urutNaik = !urutNaik },
                modifier = Modifier.width(160.dp)  // agak sedikit lebih lebar - panjang teks: "No. Transaksi"
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Panel filter bersama (LHS). Slot "lainnya" diisi Metode + total berjalan + navigasi.
            FilterBarBersama(
                selectedDate = selectedDate, dateOptions = dateOptions, onDateChange = onDateChange,
                startDate = startDate, endDate = endDate,
                onPickDateRange = { showDateRangePicker = true },
                searchQuery = searchQuery, onSearchQueryChange = onSearchQueryChange,
                onFilterClick = onFilterClick, modifier = Modifier.weight(1f),
                lainnya = {
                    // Cross-filter Metode: hanya tipe yang dipakai data.
                    val kesediaanMetode = rememberKesediaanMetode(historyList.map { it.tipeBayar })
                    var masukanMetode by remember { mutableStateOf("") }
                    ComboBoxField(
                        modifier = Modifier.width(140.dp), fontSize = CommonUiDimens.text8(),
                        value = masukanMetode, editable = false,
                        onValueChange = { masukanMetode = it },
                        items = kesediaanMetode.items, enabled = kesediaanMetode.komponenAktif,
                        label = "Metode",
                    )
                    TotalBerjalanLabel("Total Retur", totalSum)
                    // Page navigation dipadatkan ke dalam row yang sama.
                    NavigasiHalamanKarcis(
                        totalData = totalHalamanRiwayat, perHalaman = perHalaman,
                        halamanSetelahFilter = halamanEfektif, jumlahTampil = historyList.size,
                        onPageChange = onPageChange, onPerHalamanChange = onPerHalamanChange
                    )
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The whole row is toggleable without a ripple, so tapping either the box or the label
            // reports the flipped value to `onTampilkanYangDihapusChange`.
            Row(
                modifier = Modifier.toggleable(
                    value = tampilkanYangDihapus,
                    interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                    indication = null,
                    onValueChange = { onTampilkanYangDihapusChange(it) }
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // `onCheckedChange` is null, so the checkbox only displays `tampilkanYangDihapus`.
                // The surrounding row takes the clicks.
                Checkbox(
                    checked = tampilkanYangDihapus,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = Color(0xFF4CAF50)),
                    modifier = Modifier.size(24.dp)
                )
                Text("TAMPILKAN YANG DIHAPUS", style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // The content receives the sorted copy, while expansion and delete callbacks pass through
        // unchanged.
        ReturBeliHistoryListContent(
            historyList = listTampil,
            isWideScreen = isWideScreen.value,
            onDelete = onDelete,
            onUndelete = onUndelete,
            expandedNoTrx = expandedNoTrx,
            expandedDetails = expandedDetails,
            onExpand = onExpand
        )
    }
}
