/*
 * Builds a screen where the user picks a location, a source item with its quantity and a result
 * item, then submits them through the view model, or switches to a sortable, expandable history
 * list. All data comes from a single state flow on the view model. The composables only read that
 * state and forward user actions back as view-model calls. A little UI-only state stays local to
 * the screen: which search dialog is open, which input column last had focus, which history rows
 * are expanded and the current sort. The two search dialogs are drawn after the template so they
 * sit over the whole screen.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.window.core.layout.WindowWidthSizeClass
import kotlin.math.round
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel

// Format qty untuk field edit — dibulatkan 2 desimal, buang desimal nol supaya "10" bukan "10.0"
private fun formatQtyEdit(q: Double): String {
    // Rounds to two decimals by scaling by 100. For example, 10.004 becomes 1000.4, which rounds
    // to 1000 and divides back to 10.0.
    val r = round(q * 100.0) / 100.0
    // A rounded value equal to its own Long form has no fraction, so it prints as an integer
    // ("10"). Otherwise the Double text is kept, so 2.5 stays "2.5".
    return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
}

// ─────────────────────────────────────────────────────────────────────────────
// MAIN SCREEN
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun PecahStockScreen(
    onBack: () -> Unit
) {
    // The view model comes from Hilt and is scoped to the navigation entry, so it outlives
    // recompositions of this screen.
    val viewModel: PecahStockViewModel = hiltViewModel()
    // Every field of the state is read through this snapshot, so any state emission recomposes the
    // whole screen.
    val state by viewModel.state.collectAsState()
    // Any width class other than COMPACT (medium or expanded) counts as wide. The flag is passed
    // to the template, while the content uses the `wide` value the template hands back.
    val isWideScreen by rememberUpdatedState(
        currentWindowAdaptiveInfo().windowSizeClass.windowWidthSizeClass != WindowWidthSizeClass.COMPACT
    )
    // The list state is hoisted here so the scroll position survives switches between input and
    // history mode, since both live in the same single list item.
    val listState = rememberLazyListState()
    // The snackbar host state is remembered so a snackbar that is showing is not lost when the
    // screen recomposes.
    val snackbarHostState = remember { SnackbarHostState() }

    // ── State sumber / hasil ──────────────────────────────────────────────
    var showCariSumber by remember { mutableStateOf(false) }
    // The two dialog flags are independent, so each search dialog opens and closes on its own
    // flag.
    var showCariHasil  by remember { mutableStateOf(false) }

    // fokusKolom: kolom input yang sedang fokus
    var fokusKolom by remember { mutableStateOf("sumber") }

    // With Unit as the key, the effect starts once and calls the view model's onDispose only when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        // This cleanup runs on leaving composition, not when the view model is cleared. Work tied
        // to the screen being visible must be released here.
        onDispose { viewModel.onDispose() }
    }

    // The effect restarts only when the message value changes. The same text set twice in a row
    // shows once, and a new message cancels a snackbar that is still waiting.
    LaunchedEffect(state.toastMessage) {
        // A null message does nothing. showSnackbar suspends until the snackbar is dismissed or
        // times out.
        state.toastMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    // ── Scaffold ──────────────────────────────────────────────────────────
    snr.keikopos.feature.transaksi._components.TransactionTemplate(
        title = "Pecah Stock",
        onBack = if (state.showHistory) viewModel::toggleHistory else onBack,
        isWideScreen = isWideScreen,
        actionArea = {
            snr.keikopos.feature.help.HelpButton("Pecah Stok")
            snr.keikopos.global.CustomOutlinedButton(
                text = if (state.showHistory) "Input" else "Riwayat",
                onClick = { viewModel.toggleHistory() },
                icon = if (state.showHistory) Icons.Default.AddCircle else Icons.AutoMirrored.Filled.List,
                descIcon = "Beralih antara input dan riwayat"
            )
        },
        centerTitle = false,
        showCargo = true,
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                snr.keikopos.global.CustomToastSnackbar(data, state.toastLevel)
            }
        }
    ) { innerPadding, wide ->

        // searchState untuk loading per-scope
        val searchState = state.searchStates["search"]
        // The elvis operator binds tighter than `||`, so a missing "search" scope counts as not
        // loading. While historyLoadingMore is nonzero the pull indicator stays hidden, so paging
        // in more history does not look like a full refresh.
        androidx.compose.material3.pulltorefresh.PullToRefreshBox(
            isRefreshing = (state.historyLoading || searchState?.isLoading ?: false) && state.historyLoadingMore == 0,
            onRefresh = { viewModel.refresh() },
            modifier    = Modifier.fillMaxSize().padding(innerPadding)
            ) {
            // Branch order matters. The loading and error screens both need an empty "list" cache
            // and an empty header list, so once any data exists, the content list is shown
            // instead.
            when {
                // Initial loading: cache belum ada sama sekali
                (state.caches["list"] == null && state.headerList.isEmpty()) && state.listLoading ->
                    LoadingScreen()

                // The error screen replaces the content only on a first load with no data. Retry
                // calls loadInitialData rather than refresh.
                state.errorMessage != null && state.caches["list"] == null && state.headerList.isEmpty() ->
                    snr.keikopos.global.ErrorScreen(
                        errorMessage = state.errorMessage ?: "Terjadi kesalahan",
                        onRetry      = { viewModel.loadInitialData() },
                        onBack       = onBack
                    )

                else -> LazyColumn(
                    modifier             = Modifier.fillMaxSize(),
                    state                = listState,
                    contentPadding       = PaddingValues(bottom = pv(spacing.xl) + 40.dp),
                    verticalArrangement  = Arrangement.spacedBy(sp(spacing.md.value)*0.75f),
                    horizontalAlignment  = Alignment.CenterHorizontally
                ) {
                    // The whole screen body is one lazy item, so the LazyColumn here gives
                    // scrolling and bottom padding, not per-row recycling.
                    item {
                        // Going to history slides the new content in from the right and the old
                        // out to the left. Going back reverses both directions, so the motion
                        // matches the mode change.
                        AnimatedContent(
                            targetState = state.showHistory,
                            transitionSpec = {
                                if (targetState) {
                                    (slideInHorizontally { it } + fadeIn()) togetherWith (slideOutHorizontally { -it } + fadeOut())
                                } else {
                                    (slideInHorizontally { -it } + fadeIn()) togetherWith (slideOutHorizontally { it } + fadeOut())
                                }
                            },
                            label = "mode_transition"
                        ) { showHist ->
                            if (!showHist) {
                                // ── MODE INPUT ────────────────────────────────
                                Column(verticalArrangement = Arrangement.spacedBy(sp(spacing.md.value)*0.75f)) {

                                    // The form panel and the result card share fokusKolom through
                                    // these callbacks. The panel only ever sets it to "sumber",
                                    // while the card also reads it.
                                    PecahFormPanel(
                                        state = state,
                                        viewModel = viewModel,
                                        onFokusKolomChange = { fokusKolom = it },
                                        onCariSumber = { showCariSumber = true }
                                    )

                                    // The result card receives the current focus column and the
                                    // template's width flag, so its layout can depend on which
                                    // input is active and on the screen width.
                                    HasilCard(
                                        state = state,
                                        viewModel = viewModel,
                                        fokusKolom = fokusKolom,
                                        isWide = wide,
                                        onFokusKolomChange = { fokusKolom = it },
                                        onCariHasil = { showCariHasil = true }
                                    )

                                    // Tombol proses
                                    val infiniteTransition = rememberInfiniteTransition(label = "glow")
                                    // Alpha swings from 0.6 to 1 over 800 ms and back, forever. It
                                    // is used only for the border colour below.
                                    val alpha by infiniteTransition.animateFloat(
                                        initialValue = 0.6f, targetValue = 1f,
                                        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
                                        label = "glowAlpha"
                                    )

                                    // The button is enabled only when all of these hold: no submit
                                    // is in flight, the source is loaded, a result code is set,
                                    // and both qtySumber and hasil.detail parse to a number above
                                    // zero. Blank or non-numeric text parses as 0.0, so for
                                    // example "abc" keeps it disabled.
                                    snr.keikopos.global.CustomButton(
                                        text = if (state.loading) "Memproses..." else "PROSES PECAH STOCK",
                                        onClick = viewModel::prosesTrx,
                                        fillMaxWidth = true,
                                        containerBrush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                                            listOf(
                                                androidx.compose.ui.graphics.Color(0xFF122446), // Navy
                                                androidx.compose.ui.graphics.Color(0xFF1976D2)  // Blue
                                            )
                                        ),
                                        enabled = !state.loading && state.sumberLoaded &&
                                                (state.qtySumber.toDoubleOrNull() ?: 0.0) > 0 &&
                                                state.hasil.kode.isNotEmpty() &&
                                                (state.hasil.detail.toDoubleOrNull() ?: 0.0) > 0,
                                        leadingIcon = Icons.Default.BoltFilled,
                                        modifier = Modifier.then(
                                            if (!state.loading && state.sumberLoaded && state.hasil.kode.isNotEmpty()) {
                                                // The glowing border depends only on loading,
                                                // sumberLoaded and the result code, not on the
                                                // quantities, so it can glow while the button is
                                                // still disabled. The inner padding keeps the
                                                // button's fill off the border stroke.
                                                Modifier.border(
                                                    width = sdp(2.dp),
                                                    color = androidx.compose.ui.graphics.Color(0xFF4FC3F7).copy(alpha = alpha), // Biru muda
                                                    shape = androidx.compose.material3.MaterialTheme.shapes.extraSmall
                                                ).padding(sdp(1.dp)) // beri jarak sedikit dari border
                                            } else Modifier
                                        )
                                    )
                                }
                            } else {
                                // ── MODE RIWAYAT ──────────────────────────────
                                PecahHistoryList(
                                    state = state,
                                    viewModel = viewModel,
                                    historyDetails = state.historyDetails,
                                    onExpand = { noTrx -> viewModel.loadHistoryDetail(noTrx) },
                                    isWideScreen = wide
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Dialogs ───────────────────────────────────────────────────────────

    if (showCariSumber) {
        // Picking a source closes the dialog, writes the code into the input field and loads it
        // right away, so the user does not need to press the set-source button.
        snr.keikopos.feature.barang._components.CariBarangDialog(
            title = "Cari Barang Sumber",
            mode  = snr.keikopos.feature.barang._components.ProductSelectorMode.FullContext,
            onItemPicked = { item ->
                showCariSumber = false
                viewModel.onKodeSumberChange(item.kode)
                viewModel.loadSumber(item.kode)
            },
            onDismiss = { showCariSumber = false },
            viewModel = viewModel
        )
    }

    // The result dialog is a separate composable from the source dialog, so each keeps its own
    // title and pick handling.
    if (showCariHasil) {
        // Picking a result only calls commitKodeHasil with the chosen code. Unlike the source
        // dialog, it makes no separate load call.
        snr.keikopos.feature.barang._components.CariBarangDialog(
            title = "Cari Barang Hasil",
            mode  = snr.keikopos.feature.barang._components.ProductSelectorMode.FullContext,
            onItemPicked = { item ->
                showCariHasil = false
                viewModel.commitKodeHasil(item.kode)
            },
            onDismiss = { showCariHasil = false },
            viewModel = viewModel
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// FORM PANEL (lokasi + barang sumber)
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun PecahFormPanel(
    state: PecahStockState,
    viewModel: PecahStockViewModel,
    onFokusKolomChange: (String) -> Unit,
    onCariSumber: () -> Unit
) {
    // The card holds the location selector and the two source inputs. Both text fields report
    // focus as the "sumber" column.
    KeikoCard {
        // The spacing is three quarters of the medium spacing token, the same value the main list
        // uses.
        Column(verticalArrangement = Arrangement.spacedBy(sp(spacing.md.value)*0.75f)) {
            // SpaceBetween plus a weight of 1 on the dropdown lets the label keep its natural
            // width while the dropdown fills the rest.
            Row(
                modifier = Modifier.fillMaxWidth().padding(pv(spacing.md)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The font size comes from the bodyMedium size passed through sp, so the label
                // scales with the same helper as the rest of the screen.
                Text("Lokasi:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = sp(typography.bodyMedium.fontSize.value), modifier = Modifier.padding(end = pv(spacing.xs)))
                // The shown value falls back from selectedLokasi, to the first list entry, to
                // "Pusat" when both are empty. A pick is matched back to a model by nama, or by
                // kode when nama is null. The first match wins, and a label with no matching model
                // is ignored.
                snr.keikopos.global.KeikoDropdown(
                    selected = state.selectedLokasi.ifEmpty { state.lokasiList.firstOrNull() ?: "Pusat" },
                    options = state.lokasiList,
                    onSelect = { selected ->
                        state.lokasiModels.firstOrNull {
                            (it.nama ?: it.kode) == selected
                        }?.let { viewModel.onLokasiChange(it.kode) }
                    },
                    bgColor = MaterialTheme.colorScheme.primary,
                    fColor = androidx.compose.ui.graphics.Color.White,
                    modifier = Modifier.weight(1f),
                    height = sc(spacing.buttonHeight*0.6f)
                )
            }

            // Kode barang sumber, dengan tombol cari dari daftar produk
            OutlinedTextField(
                value = state.kodeSumberInput,
                onValueChange = { viewModel.onKodeSumberChange(it) },
                singleLine = true,
                trailingIcon = {
                    CustomIconButton(
                        icon = Icons.Default.Search,
                        onClick = onCariSumber,
                        contentDescription = "Cari barang sumber",
                        tint = MaterialTheme.colorScheme.primary,
                        tooltip = "Cari barang sumber dari daftar produk"
                    )
                },
                modifier = Modifier.fillMaxWidth().onFocusChanged { f ->
                    if (f.isFocused) onFokusKolomChange("sumber")
                }
            )

            // Qty sumber, dengan tombol untuk memuat kode yang diketik sebagai sumber
            OutlinedTextField(
                value = state.qtySumber,
                onValueChange = { viewModel.onQtySumberChange(it) },
                singleLine = true,
                trailingIcon = {
                    CustomIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = { viewModel.loadSumber(state.kodeSumberInput) },
                        contentDescription = "Set sumber",
                        tint = MaterialTheme.colorScheme.primary,
                        tooltip = "Pakai sebagai barang sumber"
                    )
                },
                modifier = Modifier.fillMaxWidth().onFocusChanged { f ->
                    if (f.isFocused) onFokusKolomChange("sumber")
                }
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// RIWAYAT
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun PecahHistoryList(
    state: PecahStockState,
    viewModel: PecahStockViewModel,
    historyDetails: Map<String, List<PecahStockDetailModel>>,
    onExpand: (String) -> Unit,
    isWideScreen: Boolean
) {
    // Id riwayat yang sedang dibuka
    var expandedIds  by remember { mutableStateOf(setOf<String>()) }
    // Sort
    var urut         by remember { mutableStateOf("tanggal") }
    // Sort state starts at "tanggal" with naik false, so history opens in descending date order.
    var urutNaik     by remember { mutableStateOf(false) }

    // toggle changes the local expanded set and also asks the caller to load details, so opening a
    // row and fetching its lines happen together.
    fun toggle(item: PecahStockHeadModel) {
        // The id is removed when it is already expanded or when details for that noTrx are already
        // cached. Otherwise it is added. Rows are tracked by id, while details are keyed by noTrx.
        expandedIds = if (item.id in expandedIds || historyDetails.containsKey(item.noTrx)) expandedIds - item.id
        else expandedIds + item.id
        // onExpand runs on every toggle, whether the row opens or closes, so loadHistoryDetail
        // must cope with repeated calls for the same noTrx.
        onExpand(item.noTrx)
    }

    // sortedWith returns a new list on each recomposition and leaves headerList unchanged. The
    // sort is stable, so rows with equal keys keep their original order. Tapping the current
    // column flips the direction, and a new column starts descending.
    PecahStockHistoryTab(
        state = state,
        items = state.headerList.sortedWith(pembandingPecah(urut, urutNaik)),
        urut = urut,
        urutNaik = urutNaik,
        expandedIds = expandedIds,
        onUrutChange = { col ->
            if (urut == col) urutNaik = !urutNaik else { urut = col; urutNaik = false }
        },
        onToggleExpand = { head -> toggle(head) },
        viewModel = viewModel,
        isWideScreen = isWideScreen
    )
}

// Urutan riwayat berdasarkan kolom yang dipilih
private fun pembandingPecah(urut: String, naik: Boolean): Comparator<PecahStockHeadModel> {
    // Any unknown column key falls back to tanggal. compareBy orders null values before non-null
    // ones in ascending order.
    val dasar: Comparator<PecahStockHeadModel> = when (urut) {
        "lokasi" -> compareBy { it.lokasi }
        "nilai"  -> compareBy { it.totalNilai }
        "user"   -> compareBy { it.userId }
        else     -> compareBy { it.tanggal }
    }
    // reversed flips the whole order, so in the default descending order rows with null keys
    // appear last.
    return if (naik) dasar else dasar.reversed()
}
