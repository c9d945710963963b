package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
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
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.urutkanRiwayat

/**
 * Purchase history card. totalHalamanRiwayat is passed to totalHalaman with perHalaman, and it
 * defaults to historyList.size, so without it the loaded list counts as the whole history.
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
    // Id of the expanded row, or null when none is open. It is remembered so the row stays open
    // across recompositions.
    val expandedId = remember { mutableStateOf<String?>(null) }

    val isWideScreen = AppState.isWideScreenState()
    val showDateRangePicker = remember { mutableStateOf(false) }

    // Desktop styling needs both a non-Android platform and an active desktop layout.
    val gayaDesktop =
        !CommonUiDimens.isAndroid() && CommonUiDimens.isDesktopLayoutActive()

    // Sorting starts by "tanggal" in ascending order. This state lives only while the composable
    // stays in composition.
    val urut = remember { mutableStateOf("tanggal") }
    val urutNaik = remember { mutableStateOf(true) }
    // The current terminal id goes to the purchase comparator, so the sort order can depend on the
    // session's terminal.
    val terminalIdUrut = SessionManager.getInstance().getTerminalId()
    // This sort is not remembered and runs again on every recomposition.
    val listTampil = urutkanRiwayat(
        historyList,
        selectedUrut(urut),
        isUrutNaik(urutNaik),
        pembandingPembelian(terminalIdUrut)
    )

    // Only the first 10 characters of each date reach the picker. The picker sits outside the card
    // and shows only after the content sets showDateRangePicker.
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
        // Both the raw historyList and the sorted listTampil are passed down.
        PembelianHistoryListContent(
            isLoading = isLoading,
            historyList = historyList,
            gayaDesktop = gayaDesktop,
            expandedDetails = expandedDetails,
            onExpand = onExpand,
            onEdit = onEdit,
            onDelete = onDelete,
            onUndelete = onUndelete,
            halamanEfektif = halamanEfektif,
            totalHalamanRiwayat = totalHalamanRiwayat,
            perHalaman = perHalaman,
            onPageChange = onPageChange,
            onPerHalamanChange = onPerHalamanChange,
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
            onTampilkanYangDihapusChange = onTampilkanYangDihapusChange,
            urut = urut,
            urutNaik = urutNaik,
            expandedId = expandedId,
            totalSum = totalSum,
            bayarSum = bayarSum,
            sisaSum = sisaSum
        )
    }
}
