/*
 * Builds the stock-split screen, where one source item loses stock and a list of result items
 * gains it, plus a history view that can replace the form. PecahStockScreen creates a
 * PecahStockViewModel and reads its state on each recomposition. It passes that state and
 * view-model callbacks down to the form card, the result card and the history list, which only
 * render and forward input while lookups, totals and saving stay in the view model. Keyboard focus
 * follows a fixed chain (source code, source qty, result code, result qty, save), driven by Enter
 * handlers and by effects keyed on state changes. The last focused column is kept in screen state
 * so F5 opens the item search for that side. A result-row quantity edit travels as an item code,
 * becomes a row index in one wrapper and turns back into a code in another before it reaches the
 * view model.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.util.urutkanRiwayat
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.theme.isianTegas
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import snr.keikopos.theme.garisTegas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.MutableState
import kotlin.math.round
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.RiwayatSortControl

/**
 * Sort choices for the history list as key-to-label pairs. The chosen key is handed together with
 * the map from pembandingPecah to urutkanRiwayat, so the keys here and the keys in that map are
 * the same five strings.
 */
private val OPSI_URUT_PECAH = listOf("tanggal" to "Tanggal", "noTrx" to "No. Transaksi", "lokasi" to "Lokasi", "nilai" to "Nilai", "user" to "User")

/**
 * Values stored in fokusKolom. The F5 handler compares only against FOKUS_KOLOM_HASIL, so any
 * other value, including the starting FOKUS_KOLOM_SUMBER, opens the source search.
 */
private const val FOKUS_KOLOM_SUMBER = "sumber"
private const val FOKUS_KOLOM_HASIL = "hasil"

/**
 * Builds one comparator per sort key for history heads. Transaction numbers go through
 * bandingNomorTransaksi with the given terminal id. Location and user compare as lowercase text,
 * so "A1" and "a1" tie. The user key falls back to idUser when namaUser is blank: a head with
 * namaUser "" and idUser 7 sorts as "7".
 */
private fun pembandingPecah(
    terminalId: String,
): Map<String, Comparator<PecahStockHeadModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noTrx" to Comparator { a, b -> bandingNomorTransaksi(a.noTrx, b.noTrx, terminalId) },
    "lokasi" to pembandingTeksRiwayat { it.idLokasi.toString().lowercase() },
    "nilai" to pembandingAngkaRiwayat { it.total },
    "user" to pembandingTeksRiwayat { it.namaUser.ifBlank { it.idUser.toString() }.lowercase() },
)

/**
 * onBack is reached from the back handler, the top bar and the success dialog's TUTUP button; the
 * screen itself never pops anything.
 */
@Composable
fun PecahStockScreen(onBack: () -> Unit = {}) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    // Keyed only on repositorySwitcher: a new switcher builds a fresh view model with fresh state,
    // while a different sessionManager alone keeps the existing one.
    val viewModel = remember(repositorySwitcher) {
        PecahStockViewModel(repositorySwitcher, sessionManager)
    }

    val state = viewModel.state
    // Chooses below between two side-by-side cards and a single scrolling column.
    val isWideScreen by AppState.isWideScreenState()
    // Remembered so queued snackbars survive recomposition; the toast effect below feeds it one
    // message at a time.
    val snackbarHostState = remember { SnackbarHostState() }

    // One requester per stop in the keyboard chain, all attached inside the form card. screenFocus
    // is attached to the root Box, which is made focusable so it can be a focus target itself.
    val focusSumber = remember { FocusRequester() }
    val focusSumberQty = remember { FocusRequester() }
    val focusHasil = remember { FocusRequester() }
    val focusHasilQty = remember { FocusRequester() }
    val focusSimpan = remember { FocusRequester() }
    val screenFocus = remember { FocusRequester() }

    var showCariSumber by remember { mutableStateOf(value = false) }
    var showCariHasil by remember { mutableStateOf(value = false) }
    // Last column that reported focus. It starts at the source side, so pressing F5 before any
    // field gains focus opens the source search.
    var fokusKolom by remember { mutableStateOf(value = FOKUS_KOLOM_SUMBER) }

    // Fokus pertama saat screen load
    LaunchedEffect(Unit) {
        // The delay plus one frame gives the form time to compose and attach focusSumber.
        // runCatching absorbs the exception Compose throws when requestFocus is called on a
        // requester that is not attached, such as while the history list replaces the form.
        delay(timeMillis = 300)
        withFrameNanos { }
        runCatching { focusSumber.requestFocus() }
    }

    // Saat sumber dipilih → fokus ke qty sumber
    LaunchedEffect(state.sumberBarang?.kode) {
        // Keyed on the code, not the object, so the effect reruns only when a different source
        // item arrives. Picking the same item again does not move focus, and clearing the source
        // (key becomes null) does nothing.
        if (state.sumberBarang != null) {
            runCatching { focusSumberQty.requestFocus() }
        }
    }

    // Saat barang hasil ditambah → fokus ke qty hasil
    LaunchedEffect(state.hasilList.size) {
        // Runs on every size change, deletions included, and on first composition. With a source
        // chosen and at least one row, it sends focus to the result quantity field; after removing
        // one of three rows, focus still lands there.
        if (state.sumberBarang != null && state.hasilList.isNotEmpty()) {
            runCatching { focusHasilQty.requestFocus() }
        }
    }

    // Sinyal nomor dari ViewModel → fokus ke qty hasil
    LaunchedEffect(state.mintaFokusQtyHasil) {
        // mintaFokusQtyHasil acts as a counter. Each new value reruns the effect, and 0 or below
        // asks for nothing, so the view model can request this same focus move repeatedly by
        // changing the number.
        if (state.mintaFokusQtyHasil > 0) {
            runCatching { focusHasilQty.requestFocus() }
        }
    }

    DisposableEffect(Unit) {
        // Calls batalkanEdit whenever the screen leaves composition, whatever the exit path, not
        // only through onBack.
        onDispose { viewModel.batalkanEdit() }
    }

    BackHandler { onBack() }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // consumeToast called. If toastMessage changes meanwhile, the effect is cancelled and
    // restarted with the new message, and consumeToast is skipped for the old one.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(message = msg)
            viewModel.consumeToast()
        }
    }

    // onPreviewKeyEvent on the root sees key events before the focused child field, so F5 works
    // from any field. Only KeyDown is handled so one press opens the modal once. Returning true
    // stops F5 from reaching the field, and every other key returns false and passes through.
    Box(
        modifier = Modifier.fillMaxSize()
            .focusRequester(screenFocus)
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (keyEvent.key) {

                    // Opens the result search when the last focused column was the result side,
                    // otherwise the source search.
                    Key.F5 -> { if (fokusKolom == FOKUS_KOLOM_HASIL) { showCariHasil = true } else { showCariSumber = true }; true }
                    else -> false
                }
            }
            .focusable(), contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The top bar actions switch between form and history through the view model; see
            // topBarActions.
            CommonTopAppBar(
                title = "Pecah Stok",
                subtitle = "Konversi satu barang menjadi beberapa barang hasil",
                onBack = onBack,
                actions = { topBarActions(state, viewModel) }
            )

            // History and form are exclusive, so while history shows, none of the form's focus
            // requesters are attached and focus requests made then fail; the effects above wrap
            // theirs in runCatching.
            if (state.showHistory) {
                PecahHistoryList(
                    historyList = state.historyList,
                    historyDetails = state.historyDetails,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = viewModel::onHistorySearchQueryChange,
                    onExpand = viewModel::onHistoryExpand,
                    onDelete = viewModel::confirmDeleteHistory,
                    onUndelete = viewModel::undeleteHistory,
                    tampilkanYangDihapus = state.tampilkanYangDihapus,
                    onTampilkanYangDihapusChange = viewModel::onTampilkanYangDihapusChange,
                    modifier = Modifier.weight(weight = 1f)
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(if (isWideScreen) CommonUiDimens.spacingMd else 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    if (isWideScreen) {
                        // Wide layout: the form takes 45% and the result card 55% of the width,
                        // both filling the height, which gives the result card's LazyColumn a
                        // bounded height.
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(weight = 1f), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.Top
                        ) {
                            // Resolves to the card-wrapping PecahFormPanel overload because of the
                            // named modifier and onBack arguments; onFokusKolomChange updates the
                            // screen's fokusKolom for F5.
                            PecahFormPanel(
                                state, viewModel, focusSumber, focusSumberQty, focusHasil, focusHasilQty, focusSimpan, { fokusKolom = it }, modifier = Modifier.weight(weight = 0.45f).fillMaxHeight(), onBack = onBack, onCariSumber = { showCariSumber = true }, onCariHasil = { showCariHasil = true }
                            )
                            // onNextItem sends focus back to the result code field, so Next on a
                            // row's quantity returns to entering another result item.
                            PecahHasilPanel(
                                state,
                                totalSumber = viewModel.totalNilaiSumber,
                                totalHasil = viewModel.totalNilaiHasil,
                                onDelete = viewModel::confirmDeleteHasil,
                                onQtyChange = viewModel::onQtyHasilRowChange, onNextItem = { runCatching { focusHasil.requestFocus() } }, modifier = Modifier.weight(weight = 0.55f).fillMaxHeight()
                            )
                        }
                    } else {
                        // Narrow layout: the whole page scrolls, so the form gets scroll = false
                        // and the result card a fixed 360 dp height. Compose rejects a nested
                        // vertical scroller or a LazyColumn measured with unbounded height inside
                        // verticalScroll.
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), horizontalAlignment = Alignment.Start
                        ) {
                            PecahFormPanel(
                                state, viewModel, focusSumber, focusSumberQty, focusHasil, focusHasilQty, focusSimpan, { fokusKolom = it }, modifier = Modifier.fillMaxWidth(), onBack = onBack, scroll = false, onCariSumber = { showCariSumber = true }, onCariHasil = { showCariHasil = true }
                            )
                            // Same card as in the wide layout, with totals passed positionally and
                            // a fixed height instead of a weight.
                            PecahHasilPanel(
                                state, viewModel.totalNilaiSumber, viewModel.totalNilaiHasil, onDelete = viewModel::confirmDeleteHasil, onQtyChange = viewModel::onQtyHasilRowChange, onNextItem = { runCatching { focusHasil.requestFocus() } }, modifier = Modifier.fillMaxWidth().height(360.dp)
                            )
                        }
                    }
                }
            }
        }

        if (showCariSumber) {
            // Selecting an item closes the modal before handing the item to the view model. Both
            // searches use the current state.lokasi and pass bukanPilihHargaKhusus = true.
            FindBarangModal(visible = true, lokasi = state.lokasi, onDismiss = { showCariSumber = false }, onBarangSelected = { v_b -> showCariSumber = false; viewModel.onBarangSumberPilih(v_b) }, bukanPilihHargaKhusus = true)
        }

        if (showCariHasil) {
            FindBarangModal(visible = true, lokasi = state.lokasi, onDismiss = { showCariHasil = false }, onBarangSelected = { v_b -> showCariHasil = false; viewModel.onBarangHasilPilih(v_b) }, bukanPilihHargaKhusus = true)
        }

        // Each snackbar is drawn by PecahStockSnackbar using the state's toastLevel at draw time.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = CommonUiDimens.spacingMd), snackbar = { data -> PecahStockSnackbar(state, data) })

        // Confirm and cancel take no row argument. The row picked by a delete button reaches the
        // view model only through confirmDeleteHasil(index); this dialog just confirms or cancels.
        if (state.showConfirmDeleteHasil) {
            CustomDialog(
                title = "Hapus Barang Hasil", message = "Yakin ingin menghapus barang hasil ini?", onConfirm = { viewModel.executeDeleteHasil() }, onSecondaryAction = { }, onDismiss = { viewModel.cancelDeleteHasil() }, confirmText = "HAPUS", dismissText = "Batal", type = DialogType.QUESTION
            )
        }

        if (state.showConfirmDeleteHistory) {
            // If deleteHistoryTarget is null, the message shows an empty transaction number
            // instead of failing.
            val noTrx = state.deleteHistoryTarget?.noTrx ?: ""
            CustomDialog(
                title = "Hapus Transaksi", message = "Yakin ingin menghapus transaksi $noTrx?", onConfirm = { viewModel.executeDeleteHistory() }, onSecondaryAction = { }, onDismiss = { viewModel.cancelDeleteHistory() }, confirmText = "HAPUS", dismissText = "Batal", type = DialogType.QUESTION
            )
        }

        // onDismiss is a no-op, so this dialog closes only through its buttons: PECAH LAGI calls
        // newTransaction and TUTUP calls onBack. The text shows whatever noTrx, source name and
        // row count the state holds while the dialog is up.
        if (state.showSuccessModal) {
            CustomDialog(
                title = "Pecah Stok Berhasil", message = "No. Trx: ${state.noTrx}\n${state.sumberBarang?.nama ?: ""} dipecah menjadi ${state.hasilList.size} barang hasil.", onConfirm = { viewModel.newTransaction() }, onSecondaryAction = onBack, onDismiss = { }, confirmText = "PECAH LAGI", secondaryText = "TUTUP"
            )
        }
    }
}

/**
 * Card wrapper used by the screen. It forwards through pecahFormPanelContent to the second
 * PecahFormPanel overload, which builds the fields.
 */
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
    // The surface card gets the caller's modifier, so weights or fillMaxWidth from the screen
    // apply to the card, not to the inner column.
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

/**
 * Card wrapper for the result list. onQtyChange takes an item code and the raw text;
 * pecahHasilPanelContent adapts it to the index-based form PecahHasilPanelContent expects.
 */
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
    // Totals are passed through unchanged for the footer rows of the content.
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

/**
 * Expanded ids, sort key and sort direction live in local remember state, so they reset whenever
 * the list leaves composition, such as when switching back to input. Search text and the
 * deleted-items switch are owned by the view model and only forwarded here.
 */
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
    val expandedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // True only when there is at least one head and every head's id is in expandedIds; an empty
    // list gives false instead of the vacuous true of all().
    val semuaTerbuka = historyList.isNotEmpty() && historyList.all { it.id in pecahHistoryListExpandedIds(expandedIds) }
    val urut = remember { mutableStateOf("tanggal") }
    val urutNaik = remember { mutableStateOf(true) }
    // Read from the SessionManager singleton on every recomposition, not from LocalSessionManager,
    // and used only for transaction-number ordering.
    val terminalIdUrut = SessionManager.getInstance().getTerminalId()
    // Desktop style needs the desktop layout and a non-Android platform. It switches the history
    // between a grid and a row list, and hides the sort control.
    val gayaDesktop = CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()

    // daftar yg tampil: sudah diurut
    val listTampil = urutkanRiwayat(
        historyList,
        pecahHistoryListUrut(urut),
        pecahHistoryListUrutNaik(urutNaik),
        pembandingPecah(terminalIdUrut)
    )

    // listTampil is re-sorted from the full historyList on each recomposition. No filtering by
    // searchQuery happens here; the query goes to the view model through onSearchQueryChange.
    CommonSurfaceCard(modifier = modifier) {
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

// Composables for the source row and the result fields of the split-stock form.
@Composable
private fun SumberRow(
    viewModel: PecahStockViewModel,
    sumber: v_BarangModel
) {
    // The name falls back to the code when nama is null. The delete lambda is remembered per view
    // model so the same object is reused across recompositions.
    Row(
        Modifier.padding(10.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = sumber.nama ?: sumber.kode,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null stok shows as 0, formatted with thousand separators.
            Text(
                text = "Kode: ${sumber.kode} · Stok: ${(sumber.stok ?: 0.0).formatThousandSeparator()}",
                style = MaterialTheme.typography.labelSmall
            )
        }
        CustomIconButton(
            imageVector = Icons.Default.Delete,
            onClick = remember(viewModel) { { viewModel.clearSumber() } },
            description = "Hapus sumber",
            title = "Batalkan barang sumber",
            tintColor = MaterialTheme.colorScheme.error
        )
    }
}

@Composable
private fun HasilRow(
    item: PecahStockHasilState,
    modifier: Modifier,
    viewModel: PecahStockViewModel,
    onFokusKolomChange: (String?) -> Unit,
    onCariHasil: () -> Unit
) {
    // Edits a pending result item. Focus on the code or quantity field reports "hasil" (the same
    // text as FOKUS_KOLOM_HASIL). Focus on the note reports "keterangan", which matches neither
    // FOKUS_KOLOM_ value.
    Column(modifier) {
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // Field values come from item while edits go straight to the view model, so the text
            // shown is whatever the view model stores back. The callbacks are remembered with
            // viewModel as key.
            OutlinedTextField(
                value = item.kodeHasil,
                onValueChange = remember(viewModel) { { viewModel.onKodeHasilChange(it) } },
                label = { Text(text = "Kode barang hasil") },
                trailingIcon = {
                    CustomIconButton(
                        imageVector = Icons.Default.Search,
                        onClick = onCariHasil,
                        description = "Cari barang hasil",
                        title = "Cari barang hasil dari daftar produk",
                        tintColor = MaterialTheme.colorScheme.primary
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onFocusChanged { f ->
                    if (f.isFocused) onFokusKolomChange("hasil")
                }
            )
        }
        Row(
            Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // KeyboardType.Number only sets the keyboard type. Any text typed reaches
            // onQtyHasilChange unfiltered.
            OutlinedTextField(
                value = item.qtyHasil,
                onValueChange = remember(viewModel) { { viewModel.onQtyHasilChange(it) } },
                label = { Text(text = "Qty") },
                trailingIcon = {
                    CustomIconButton(
                        imageVector = Icons.Default.AddCircle,
                        onClick = remember(viewModel) { { viewModel.addHasil() } },
                        description = "Tambah hasil",
                        title = "Tambah barang hasil",
                        tintColor = MaterialTheme.colorScheme.primary
                    )
                },
                singleLine = true,
                modifier = Modifier.onFocusChanged { f ->
                    if (f.isFocused) onFokusKolomChange("hasil")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        Row(
            Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = item.keterangan,
                onValueChange = remember(viewModel) { { viewModel.onKeteranganChange(it) } },
                label = { Text(text = "Keterangan baris") },
                singleLine = true,
                modifier = Modifier.onFocusChanged {
                    // The note field reports its own column name, so after focusing it F5 opens
                    // the source search in the screen's handler.
                    if (it.isFocused) onFokusKolomChange("keterangan")
                })
        }
    }
}

// Form pecah stok: lokasi, barang sumber, barang hasil, keterangan dan tombol simpan.
@Composable
private fun PecahFormPanel(
    state: PecahStockState,
    scroll: Boolean,
    viewModel: PecahStockViewModel,
    focusSumber: FocusRequester,
    focusSumberQty: FocusRequester,
    focusHasil: FocusRequester,
    focusHasilQty: FocusRequester,
    focusSimpan: FocusRequester,
    onCariSumber: () -> Unit,
    onCariHasil: () -> Unit,
    onFokusKolomChange: (String) -> Unit
) {
    // Combines the store's multi-location setting from the session with whether more than one
    // location is loaded. The location dropdown appears only when inputTampil returns true.
    val sessionManager = LocalSessionManager.current
    val storeMulti = sessionManager.multiLokasi
    val effectiveMulti = snr.keikopos.data.MultiLokasiSetting.inputTampil(storeMulti,
        state.lokasiModels.size > 1)
    // scroll decides whether this column scrolls itself. The narrow layout passes false because
    // its parent already scrolls.
    Column(
        modifier = if (scroll) {
            Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingMd).verticalScroll(rememberScrollState())
        } else {
            Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingMd)
        },
        verticalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingMd),
    ) {
        // ── Header form ────────────────────────────────────────────────────────
        Text("Input Pecah Stok", style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("No. Trx: ${state.noTrx}",
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        HorizontalDivider()

        // ── Lokasi (hanya multi-lokasi) ────────────────────────────────────────
        if (effectiveMulti) {
            // The dropdown works in names while the view model works in codes, and the current
            // code shows as its name, or as the code when no model matches. A picked name maps
            // back to the first model with that name. A location with kode "G2" and no nama is
            // listed as "G2" and sent back as "G2" through the fallback.
            val lokasiNama = state.lokasiModels
                .find { it.kode == state.lokasi }?.nama ?: state.lokasi
            CustomExposedDropdown(
                value = lokasiNama,
                onValueChange = { nama ->
                    val kode = state.lokasiModels.find { it.nama == nama }?.kode ?: nama
                    viewModel.updateLokasi(kode)
                },
                placeholder = "Lokasi",
                options = state.lokasiModels.map { it.nama ?: it.kode },
                modifier = Modifier.fillMaxWidth(),
                helperText = "Lokasi stok yang dipecah"
            )
        }

        HorizontalDivider()

        // ── Barang SUMBER ──────────────────────────────────────────────────────
        Text("Barang Sumber", style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold)

        // Typing only updates the stored input; no lookup happens until Enter or a pick from the
        // search modal.
        CustomInput(
            value = state.kodeSumberInput,
            onValueChange = { viewModel.updateKodeSumberInput(it) },
            placeholder = "Kode Barang Sumber",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusSumber)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Enter or NumPad Enter on KeyDown runs the source lookup on the text already
                    // in state and returns true, so the key is not passed on to the field. The
                    // println logs the code being looked up.
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            println(run {
                                "PecahStock: Barcode scan SUMBER: '${state.kodeSumberInput}'"
                            })
                            viewModel.cariSumberBarang(); true
                        }
                        else -> false
                    }
                },
            leadingIcon = {
                IconButton(onClick = onCariSumber) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
            onFocusChanged = { fs -> if (fs.isFocused) onFokusKolomChange(FOKUS_KOLOM_SUMBER) },
            helperText = "Barang yang dipecah — stok berkurang sesuai qty"
        )

        CustomInput(
            value = state.qtySumberInput,
            onValueChange = { viewModel.updateQtySumberInput(it) },
            placeholder = "Qty Sumber",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusSumberQty)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        // Enter moves on to the result code field without checking the quantity;
                        // the text is already in state through updateQtySumberInput.
                        Key.Enter, Key.NumPadEnter -> { focusHasil.requestFocus(); true }
                        else -> false
                    }
                },
            leadingIcon = {
                if (state.qtySumberInput.isNotEmpty()) {
                    IconButton(onClick = { viewModel.updateQtySumberInput("") }) {
                        Icon(Icons.Default.Clear, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }
            },
            textAlign = TextAlign.End,
            onFocusChanged = { fs -> if (fs.isFocused) onFokusKolomChange(FOKUS_KOLOM_SUMBER) },
            helperText = "Jumlah barang sumber yang dipecah"
        )

        // Tampilkan info barang sumber jika sudah ditemukan
        state.sumberBarang?.let { sumber ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = isianTegas(MaterialTheme.colorScheme.primaryContainer),
                shape = RoundedCornerShape(8.dp)
            ) {
                // Stock is shown with toLong(), which drops the fraction, so 12.7 shows as 12. The
                // variant is added in parentheses only when it is present and not empty.
                val info = buildString {
                    append(sumber.namaBarang)
                    sumber.varianBarang?.let { if (it.isNotEmpty()) append(" ($it)") }
                    append(" — Stok: ").append(sumber.stok.toLong())
                }
                Text(
                    text = info,
                    modifier = Modifier.padding(8.dp, 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }

        HorizontalDivider()

        // ── Barang HASIL ───────────────────────────────────────────────────────
        Text("Barang Hasil", style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold)

        CustomInput(
            value = state.kodeHasilInput,
            onValueChange = { viewModel.updateKodeHasilInput(it) },
            placeholder = "Kode Barang Hasil",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusHasil)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            // Enter runs the result lookup. If a row gets added, the
                            // hasilList.size effect in the screen then moves focus to the result
                            // quantity field.
                            viewModel.cariHasilBarang(); true
                        }
                        else -> false
                    }
                },
            leadingIcon = {
                IconButton(onClick = onCariHasil) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
            onFocusChanged = { fs -> if (fs.isFocused) onFokusKolomChange(FOKUS_KOLOM_HASIL) },
            helperText = "Barang hasil konversi — stok bertambah sesuai qty"
        )

        CustomInput(
            value = state.qtyHasilInput,
            onValueChange = { viewModel.updateQtyHasilInput(it) },
            placeholder = "Qty Hasil",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusHasilQty)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            // Enter moves focus to the save button instead of saving, so saving
                            // needs a separate action on the focused button.
                            focusSimpan.requestFocus()
                            true
                        }
                        else -> false
                    }
                },
            leadingIcon = {
                IconButton(onClick = { viewModel.updateQtyHasilInput("") }) {
                    Icon(Icons.Default.Clear, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
            textAlign = TextAlign.End,
            onFocusChanged = { fs -> if (fs.isFocused) onFokusKolomChange(FOKUS_KOLOM_HASIL) },
            helperText = "Jumlah barang hasil"
        )

        HorizontalDivider()

        // The document note has no focus requester or key handler, so it sits outside the Enter
        // chain and does not report a focus column.
        CustomInput(
            value = state.keterangan,
            onValueChange = { viewModel.updateKeterangan(it) },
            placeholder = "Keterangan (opsional)",
            modifier = Modifier.fillMaxWidth(),
            helperText = "Catatan dokumen pecah stok"
        )

        // Disabled only while saving. A missing source or missing result rows do not disable it;
        // the hint below only lists them.
        CustomButton(
            text = "SIMPAN PECAH STOK",
            onClick = { viewModel.save() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).focusRequester(focusSimpan)
                .focusable(),
            icon = Icons.Filled.Save,
            isLoading = state.isSaving,
            enabled = !state.isSaving,
            containerColor = StrukPalette.primaryAction,
            contentColor = StrukPalette.onPrimaryAction,
            helperText = "Simpan dokumen pecah stok",
        )

        // Collects what is still missing. With neither a source nor rows, the text reads "Belum
        // lengkap: pilih barang sumber dulu dan tambahkan minimal 1 barang hasil."; with both
        // present, nothing is shown.
        val kekurangan = listOfNotNull(
            if (state.sumberBarang == null) "pilih barang sumber dulu" else null,
            if (state.hasilList.isEmpty()) "tambahkan minimal 1 barang hasil" else null,
        )
        if (kekurangan.isNotEmpty()) {
            Text(
                text = "Belum lengkap: ${kekurangan.joinToString(" dan ")}.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Rows for the result items of a stock split: code, name, editable quantity,
// cost, line total and a delete button, followed by a divider. Shows an empty
// placeholder when there are no result items.
private fun LazyListScope.pecahHasilItems(
    state: PecahStockState,

    onNextItem: () -> Unit,
    onQtyChange: (String, String) -> Unit,
    onDelete: (Int) -> Unit
) {
    // Items are addressed by index with no stable key, so onDelete receives the row's position at
    // click time, and later rows shift up after a deletion.
    items(state.hasilList.size) { index ->
        val row = state.hasilList[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(row.kode, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(
                row.nama,
                modifier = Modifier.weight(1.4f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )

            // The raw typed text goes to onQtyChange unparsed. The field shows the typed text while it
            // is empty or reads as the row's quantity (so "2." and "" can be typed), else the quantity
            // through formatQtyEdit. Selecting all on focus lets a new number replace the old one,
            // and Next hands focus to the following result item.
            var teksQty by remember(row.kode) { mutableStateOf(formatQtyEdit(row.qty)) }
            // teksQty is remembered per item code rather than per slot, so when a deletion moves a
            // different item into this position, the old typed text is dropped and the new item's
            // quantity is shown. onValueChange stores the raw text locally before forwarding it
            // with the row's code.
            CustomInput(
                value = if (teksQty.isBlank() || teksQty.angka() == row.qty) teksQty else formatQtyEdit(row.qty),
                onValueChange = { raw -> teksQty = raw; onQtyChange(row.kode, raw) },
                modifier = Modifier.weight(0.9f),
                placeholder = "",

                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = {
                        onNextItem()
                    }
                ),
                textAlign = TextAlign.End,
                readOnly = false,
                hint = "Qty barang hasil \u2014 bisa diedit; Enter untuk barang hasil berikutnya",
                selectAllOnFocus = true,
                size = 13
            )

            // HPP per unit for the row, formatted with thousand separators.
            Text(
                formatThousandSeparator(row.hpp),
                modifier = Modifier.weight(0.9f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )
            // Uses the row's stored quantity, not the typed text: hpp 1500 and qty 2.5 show a
            // value of 3750, formatted with separators.
            Text(
                formatThousandSeparator(row.hpp * row.qty),
                modifier = Modifier.weight(0.9f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )

            // Passes the index as it is at click time; the screen's confirm dialog then finishes
            // or cancels the delete.
            CustomIconButton(
                Icons.Default.Delete,
                onClick = { onDelete(index) },
                contentDescription = "Hapus",
                contentColor = MaterialTheme.colorScheme.error,
                size = 28.dp,
                hint = "Hapus barang hasil"
            )
        }
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
    }
    // The placeholder is added as an extra item only when there are no rows, so it never appears
    // alongside them.
    if (state.hasilList.isEmpty()) {
        item { PecahHasilEmpty() }
    }
}

/*
 * Stock-split result panel: a header, a column-title row, a scrollable list of
 * result items and the source/result totals.
 */

@Composable private fun PecahHasilPanelContent(
    state: PecahStockState,
    onNextItem: () -> Unit,
    onQtyChange: (Int, String) -> Unit,
    onDelete: (Int) -> Unit,
    totalSumber: Double,
    totalHasil: Double
) { // content panel
    // The header weights (1, 1.4, 0.9, 0.9, 0.9) and the trailing 28 dp spacer match the row
    // layout in pecahHasilItems, so headings line up with the cells and the 28 dp delete button.
    Column(modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
        Text(
            text = "Barang Hasil (${state.hasilList.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text("Kode", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Nama", modifier = Modifier.weight(1.4f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Qty", modifier = Modifier.weight(0.9f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
            Text("HPP", modifier = Modifier.weight(0.9f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
            Text("Nilai", modifier = Modifier.weight(0.9f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.size(28.dp))
        }
        HorizontalDivider() // garis pembatas
        // weight(1f) gives the list the height left between the header and the totals. That needs
        // a bounded parent height: fillMaxHeight in the wide layout or 360 dp in the narrow one.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) { // area list
            // Goes through PecahHasilPanelItems, which turns the index-based onQtyChange back into
            // the code-based form pecahHasilItems uses.
            PecahHasilPanelItems(state, onNextItem, onQtyChange, onDelete, this)
        } // area list
        HorizontalDivider() // garis pembatas
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        // Totals come from the view model's totalNilaiSumber and totalNilaiHasil; this panel only
        // formats them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { // area nilai
            Text("Nilai Sumber", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text(formatThousandSeparator(totalSumber), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        } // tutup area nilai
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Nilai Hasil (dialokasikan)", style = MaterialTheme.typography.bodyMedium)
            Text(formatThousandSeparator(totalHasil), style = MaterialTheme.typography.bodyMedium)
        }
    }
} // panel tutup

// ── Bagian yang dipanggil potongan di atas ──────────────────────────────────

// Format qty untuk field edit — dibulatkan 2 desimal, buang desimal nol supaya "10" bukan "10.0"
private fun formatQtyEdit(q: Double): String {
    // Rounds to two decimals with kotlin.math.round, which sends exact halves to the even
    // neighbour: 0.125 becomes 12.5, then 12, then "0.12", while 1.236 becomes "1.24". A whole
    // result prints without a fraction, so 10.0 gives "10".
    val r = round(q * 100.0) / 100.0
    return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
}

/** Bantuan dan tombol beralih input ↔ riwayat. */
@Composable
private fun topBarActions(state: PecahStockState, viewModel: PecahStockViewModel) {
    // The button's label and icon name the view it switches to: "Riwayat" while the form shows,
    // "Input" while the history shows.
    HelpButton("Pecah Stok")
    CustomOutlinedButton(
        text = if (state.showHistory) "Input" else "Riwayat",
        onClick = { viewModel.toggleHistory() },
        leadingIcon = if (state.showHistory) Icons.Default.AddCircle else Icons.AutoMirrored.Filled.List,
        tooltip = "Beralih antara input dan riwayat pecah stok",
    )
}

/**
 * The level comes from the state passed when the snackbar is drawn, not from anything stored with
 * the queued message.
 */
@Composable
private fun PecahStockSnackbar(state: PecahStockState, data: SnackbarData) = CustomToastSnackbar(data, state.toastLevel)

/** Isi kartu form; kolom yang fokus (sumber/hasil) dilaporkan agar F5 membuka cari barang yang sesuai. */
@Composable
private fun pecahFormPanelContent(
    state: PecahStockState,
    scroll: Boolean,
    viewModel: PecahStockViewModel,
    focusSumber: FocusRequester,
    onFokusKolomChange: (String) -> Unit,
    focusSumberQty: FocusRequester,
    focusHasil: FocusRequester,
    focusHasilQty: FocusRequester,
    focusSimpan: FocusRequester,
    onCariSumber: () -> Unit,
    onCariHasil: () -> Unit,
) = PecahFormPanel(state, scroll, viewModel, focusSumber, focusSumberQty, focusHasil, focusHasilQty, focusSimpan, onCariSumber, onCariHasil, onFokusKolomChange)

/** Isi panel hasil; ubah qty baris diteruskan dengan kode barangnya. */
@Composable
private fun pecahHasilPanelContent(
    state: PecahStockState,
    onNextItem: () -> Unit,
    onQtyChange: (String, String) -> Unit,
    onDelete: (Int) -> Unit,
    totalSumber: Double,
    totalHasil: Double,
) = PecahHasilPanelContent(state, onNextItem, { i, raw -> state.hasilList.getOrNull(i)?.let { onQtyChange(it.kode, raw) } }, onDelete, totalSumber, totalHasil)

/**
 * Runs inside the LazyColumn content lambda of PecahHasilPanelContent, taking its LazyListScope as
 * a parameter. It maps a code to the first row index with that code. An unknown code gives -1,
 * which getOrNull in pecahHasilPanelContent turns into no call, so only codes present in hasilList
 * reach the view model.
 */
private fun PecahHasilPanelItems(
    state: PecahStockState,
    onNextItem: () -> Unit,
    onQtyChange: (Int, String) -> Unit,
    onDelete: (Int) -> Unit,
    scope: LazyListScope,
) = scope.pecahHasilItems(state, onNextItem, { kode, raw -> onQtyChange(state.hasilList.indexOfFirst { it.kode == kode }, raw) }, onDelete)

@Composable
private fun PecahHasilEmpty() {
    // Placeholder row used by pecahHasilItems when hasilList is empty.
    Text(
        "Belum ada barang hasil",
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

/**
 * These read MutableState values during composition, so the calling composable recomposes when the
 * expanded set, sort key or direction changes.
 */
private fun pecahHistoryListExpandedIds(expandedIds: MutableState<Set<String>>): Set<String> = expandedIds.value
private fun pecahHistoryListUrut(urut: MutableState<String>): String = urut.value
private fun pecahHistoryListUrutNaik(urutNaik: MutableState<Boolean>): Boolean = urutNaik.value

/** Isi daftar riwayat: judul, cari/urut/tampilkan yang dihapus, lalu grid desktop atau daftar baris. */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun pecahHistoryListContent(
    historyList: List<PecahStockHeadModel>,
    historyDetails: Map<String, List<PecahStockDetailModel>>,
    onExpand: (String) -> Unit,
    onDelete: (PecahStockHeadModel) -> Unit,
    onUndelete: (PecahStockHeadModel) -> Unit,
    listTampil: List<PecahStockHeadModel>,
    semuaTerbuka: Boolean,
    expandedIds: MutableState<Set<String>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    gayaDesktop: Boolean,
    tampilkanYangDihapus: Boolean,
    onTampilkanYangDihapusChange: (Boolean) -> Unit,
    urut: MutableState<String>,
    urutNaik: MutableState<Boolean>,
) {
    // Search field, sort control and deleted-items switch share one row above the list.
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Text("Riwayat Pecah Stok", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            CustomInput(value = searchQuery, onValueChange = onSearchQueryChange, label = "Cari No. Trx / Lokasi / User", modifier = Modifier.weight(1f))
            // The sort control shows only in the non-desktop style. It writes straight into the
            // urut and urutNaik states owned by PecahHistoryList, which re-sorts on the next
            // recomposition.
            if (!gayaDesktop) {
                RiwayatSortControl(OPSI_URUT_PECAH, urut.value, { urut.value = it }, urutNaik.value, { urutNaik.value = it }, Modifier.width(240.dp))
            }
            // The switch state lives in the view model; this only forwards the new value.
            CommonCompactSwitch(tampilkanYangDihapus, onTampilkanYangDihapusChange, label = "Tampilkan yang dihapus")
        }
        HorizontalDivider()
        if (gayaDesktop) {
            // Desktop style hands the sorted heads, the details map and the callbacks to
            // PecahStockDesktopGrid; expandedIds is not passed there.
            PecahStockDesktopGrid(listTampil, historyDetails, onExpand, onDelete, onUndelete, Modifier.fillMaxSize())
        } else {
            // PecahHistoryItemContent returns a function that the LazyColumn calls with its item
            // scope and index for each head. Expansion is requested by noTrx through onExpand,
            // while the all-expanded check in PecahHistoryList tests head ids in expandedIds.
            val isi = PecahHistoryItemContent(listTampil, historyDetails, expandedIds, { onExpand(it.noTrx) }, onUndelete, onDelete)
            // Items are addressed by position in listTampil, so after a sort change, each slot
            // shows a different head.
            LazyColumn(Modifier.fillMaxSize()) { items(listTampil.size) { i -> isi(this, i) } }
        }
    }
}
