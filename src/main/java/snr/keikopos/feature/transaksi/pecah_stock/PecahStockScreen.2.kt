package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.util.urutkanRiwayat

@Composable
private fun PecahFormPanel(
    state: PecahStockState,
    viewModel: PecahStockViewModel,
    focusSumber: FocusRequester,
    focusSumberQty: FocusRequester,
    focusHasil: FocusRequester,
    focusHasilQty: FocusRequester,
    focusSimpan: FocusRequester,
    onFokusKolomChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    scroll: Boolean = true,
    onCariSumber: () -> Unit = {},
    onCariHasil: () -> Unit = {},
) {
    CommonSurfaceCard(modifier = modifier) {
        pecahFormPanelContent(
            state = state,
            scroll = scroll,
            viewModel = viewModel,
            focusSumber = focusSumber,
            onFokusKolomChange = onFokusKolomChange,
            focusSumberQty = focusSumberQty,
            focusHasil = focusHasil,
            focusHasilQty = focusHasilQty,
            focusSimpan = focusSimpan,
            onCariSumber = onCariSumber,
            onCariHasil = onCariHasil
        )
    }
}

@Composable
private fun PecahHasilPanel(
    state: PecahStockState,
    totalSumber: Double,
    totalHasil: Double,
    onDelete: (Int) -> Unit,
    onQtyChange: (String, String) -> Unit,
    onNextItem: () -> Unit,
    modifier: Modifier = Modifier,
) {
    CommonSurfaceCard(modifier = modifier) {
        pecahHasilPanelContent(
            state = state,
            onNextItem = onNextItem,
            onQtyChange = onQtyChange,
            onDelete = onDelete,
            totalSumber = totalSumber,
            totalHasil = totalHasil
        )
    }
}

@Composable
private fun PecahHistoryList(
    historyList: List<PecahStockHeadModel>,
    historyDetails: Map<String, List<PecahStockDetailModel>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onExpand: (String) -> Unit,
    onDelete: (PecahStockHeadModel) -> Unit,
    onUndelete: (PecahStockHeadModel) -> Unit,
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Holds the ids of the open entries. remember keeps it across recompositions, but it resets
    // when this list leaves the composition.
    val expandedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The isNotEmpty check is needed because all() returns true on an empty list, which would mark
    // an empty history as fully expanded.
    val semuaTerbuka = historyList.isNotEmpty() && historyList.all { it.id in pecahHistoryListExpandedIds(expandedIds) }
    // Sorting defaults to the "tanggal" key in ascending order. Both states are passed down so the
    // content can change the sort.
    val urut = remember { mutableStateOf("tanggal") }
    val urutNaik = remember { mutableStateOf(true) }
    // The terminal id is read from the session on every recomposition and given to the comparator
    // used for sorting.
    val terminalIdUrut = SessionManager.getInstance().getTerminalId()
    // Desktop styling needs the desktop layout to be active and the platform to be something other
    // than Android.
    val gayaDesktop = CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()

    // daftar yg tampil: sudah diurut
    val listTampil = urutkanRiwayat(
        historyList,
        pecahHistoryListUrut(urut),
        pecahHistoryListUrutNaik(urutNaik),
        pembandingPecah(terminalIdUrut)
    )

    CommonSurfaceCard(modifier = modifier) {
        // historyList stays unsorted, while listTampil is the sorted copy used for display.
        pecahHistoryListContent(
            historyList = historyList,
            historyDetails = historyDetails,
            onExpand = onExpand,
            onDelete = onDelete,
            onUndelete = onUndelete,
            listTampil = listTampil,
            semuaTerbuka = semuaTerbuka,
            expandedIds = expandedIds,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            gayaDesktop = gayaDesktop,
            tampilkanYangDihapus = tampilkanYangDihapus,
            onTampilkanYangDihapusChange = onTampilkanYangDihapusChange,
            urut = urut,
            urutNaik = urutNaik,
        )
    }
}
