/*
 * Builds the cashier screen for sales and sales orders on top of a PenjualanViewModel. A
 * remembered factory creates the view model, SalesOrderScreen wraps the screen in ORDER mode and
 * links its cart to a document tab, and PenjualanScreen holds the UI-only state: dialogs, sheets,
 * focus requesters and the close request. That state passes through a Scaffold assembled from
 * small top bar, footer and snackbar helpers. Effects watch fields of the view model's state, such
 * as the toast message, the focus target and pending cash navigation, and write back through view
 * model calls or a state copy. Closing always goes through one shared boolean: it closes at once
 * when the cart is empty, and otherwise asks for confirmation and cancels the transaction before
 * calling the close callback.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.ppob.AlurAktivasiPpob
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanFooterBar
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanLandscapeActions
import snr.keikopos.global.CommonTopBarAdaptive
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.hardware.ReceiptService
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.cancel
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.hardware.PeripheralManager

/**
 * Factory untuk [PenjualanViewModel].
 *
 *  - `remember` di-key oleh `(rs, sm)` serta mode/nomor order. Saat repository atau session
 *    berganti, key baru → VM dibuat ulang sehingga tidak memakai repository lama.
 *
 * Pakai ini sebagai satu-satunya jalur pembuatan [PenjualanViewModel] dari layar mana pun.
 */
@Composable
fun rememberPenjualanViewModel(
    mode: PenjualanState.TrxMode = PenjualanState.TrxMode.TRX,
    sourceNoOrder: String? = null,
    orderNo: String? = null
): PenjualanViewModel {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    return remember(rs, sm, mode, sourceNoOrder, orderNo) {
        // The ReceiptService and the view model are built only when the remember block runs, so
        // once for each key set and not on every recomposition.
        PenjualanViewModel(rs, sm, ReceiptService(), mode, sourceNoOrder, orderNo)
    }
}

/**
 * Sales Order: [PenjualanScreen] dalam mode ORDER.
 */
@Composable
fun SalesOrderScreen(onBack: () -> Unit, orderNo: String? = null, onCreateFaktur: (() -> Unit)? = null, tabId: String? = null) {
    // Only orderNo is forwarded and sourceNoOrder stays null, so the view model gets ORDER mode
    // without a source order.
    val viewModel = rememberPenjualanViewModel(PenjualanState.TrxMode.ORDER, null, orderNo)
    
    // Penanda "belum disimpan" (keranjang tidak kosong) di-mirror ke tab
    // supaya tab tahu punya pekerjaan aktif yang akan hilang.
    val hasUnsavedItems = viewModel.state.cartItems.isNotEmpty()
    // Both effects are composed only when the screen lives in a tab; outside a tab, no dirty flag
    // and no close interceptor are registered.
    if (tabId != null) {
        // Keyed on the boolean, so the flag is sent again each time the cart switches between
        // empty and non-empty, not on every item change.
        LaunchedEffect(tabId, hasUnsavedItems) { DocTabs.setDirty(tabId, hasUnsavedItems) }
        // Saat user close tab yang masih punya item: aktifkan tab itu lalu
        // jembatani ke requestLeaveSalesOrder.
        LaunchedEffect(tabId, hasUnsavedItems) {
            // The interceptor lambda captures hasUnsavedItems at registration, so it is registered
            // again whenever that value changes; this keeps the empty or non-empty decision
            // current for the close check.
            DocTabs.setCloseInterceptor(tabId) { proceed ->
                if (!hasUnsavedItems) proceed()
                else {
                    // proceed is not called on this branch, so the tab stays open until the leave
                    // flow decides. The tab is made active first so the leave prompt belongs to
                    // the tab being closed.
                    if (DocTabs.activeTabId != tabId) {
                        DocTabs.activate(tabId)
                    }
                    requestLeaveSalesOrder(viewModel)
                }
            }
        }
    }

    // mode ORDER → khusus Sales Order.
    // onCreateFaktur diteruskan ke layar penjualan; tabIsOrderBookmark=true ketika layar ini
    // dibuka di dalam tab (tabId ada).
    PenjualanScreen(
        onBack = onBack,
        viewModel = viewModel,
        onCreateFaktur = onCreateFaktur,
        tabIsOrderBookmark = tabId != null,
    )
}

/**
 * Calls the given shortcut strip inside the app bar's RowScope without adding any layout of its
 * own.
 */
@Composable
private fun RowScope.PenjualanTopBarStrip(stripPintasan: @Composable () -> Unit) {
    stripPintasan()
}
@Composable
private fun PenjualanTopBarActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    showPpobPanel: Boolean,
    navigator: Navigator?,
    bukaCashDrawer: () -> Unit,
    showAktifkanPpobPpob: MutableState<Boolean>,
    showOrderPicker: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The kas callbacks are remembered on state, viewModel and navigator, so they are rebuilt
        // whenever the state object changes and always read the current cart.
        PenjualanLandscapeActions(
            state = state,
            viewModel = viewModel,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            showPpobPanel = showPpobPanel,
            onNavigateToKasKeluar = remember(state, viewModel, navigator) {
                {
                    // With items in the cart, the push is deferred: the view model records a
                    // pending "kas_keluar" request, and PenjualanScreen's pendingKasNavigation
                    // effect pushes the screen later. With an empty cart, the screen is pushed at
                    // once, and nothing happens if navigator is null.
                    if (state.cartItems.isNotEmpty())
                        viewModel.requestKasNavigation("kas_keluar")
                    else
                        navigator?.push(KasKeluarFullScreenBinding())
                }
            },
            onNavigateToKasMasuk = remember(state, viewModel, navigator) {
                {
                    // Same rule as for kas keluar; the "kas_masuk" key is the one the screen's
                    // effect maps to KasMasukFullScreenBinding.
                    if (state.cartItems.isNotEmpty())
                        viewModel.requestKasNavigation("kas_masuk")
                    else
                        navigator?.push(KasMasukFullScreenBinding())
                }
            },
            onBukaCashDrawer = bukaCashDrawer,
            onAktifkanPpob = remember {
                { setShowAktifkanPpobPpob(showAktifkanPpobPpob, true) }
            },
            onCreateFromOrder = remember {
                { setShowOrderPicker(showOrderPicker, true) }
            },
        )
    }
}

/**
 * Mobile app bar with a transparent container, so the screen background shows through. Title,
 * navigation icon and actions are each built by helpers, and actions receive the bar's RowScope.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun PenjualanTopAppBar(
    isDesktop: Boolean,
    judulDokumen: String,
    state: PenjualanState,
   	handleBack: () -> Unit,
    stripPintasan: @Composable (RowScope) -> Unit
) {
    TopAppBar(
        title = { topBarTitle(isDesktop, judulDokumen, state) },
        navigationIcon = { topBarNavigation(handleBack) },
        actions = { topBarActions(this, stripPintasan) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
    )
}

@Composable
private fun PenjualanCommonTopBar(
    isDesktop: Boolean,
    state: PenjualanState,
    handleBack: () -> Unit,
    stripPintasan: @Composable (RowScope) -> Unit
) {
    // The title follows the view model state: "Sales Order" in order mode, otherwise "Penjualan".
    // The same title, back handler and strip go both to the adaptive bar and to the mobile bar it
    // is given.
    val judulDokumen = if (state.isOrderMode()) "Sales Order" else "Penjualan"

    CommonTopBarAdaptive(
        judulLayar = judulDokumen,
        handleBack = handleBack,
        actions = { rowScope -> commonTopBarActions(stripPintasan, rowScope) },
        mobileTopBar = {
            PenjualanTopAppBar(isDesktop, judulDokumen, state, handleBack, stripPintasan)
        }
    )
}

/**
 * PenjualanScreen always passes isDesktop = true, so from that screen the footer depends only on
 * whether it is shown as a tab bookmark.
 */
@Composable
private fun PenjualanFooterSection(
    isDesktop: Boolean,
    inDocumentTab: Boolean,
    state: PenjualanState
) {
    // The footer bar is only shown on desktop outside the document tab
    if (isDesktop && !inDocumentTab) {
        PenjualanFooterBar(
            state = state
        )
    }
}

/**
 * The toast level is read from the current state when the snackbar draws, not stored together with
 * the message.
 */
@Composable
private fun PenjualanSnackbarContent(
    state: PenjualanState,
    data: SnackbarData
) {
    CustomToastSnackbar(
        snackbarData = data,
        toastLevel = state.toastLevel
    )
}

@Composable
private fun PenjualanSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState
) {
    // Every snackbar shown on this host is rendered through CustomToastSnackbar.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { data -> PenjualanSnackbarContent(state, data) }
    )
}

/**
 * Stores the full field value, including selection, in the shared state first, then forwards only
 * its text to onServiceSelect.
 */
internal fun onServiceSelected(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    serviceTFV.value = value
    onServiceSelect(viewModel, value.text)
}

/**
 * Pushes a full-screen sales binding built from the given order number onto the navigator.
 */
private fun openOrderFullScreen(nav: Navigator, noOrder: String) {
    nav.push(PenjualanFromOrderFullScreenBinding(noOrder))
}

/**
 * Pure routing: every argument is handed unchanged to the top bar, footer, snackbar host or
 * content. The content also receives the Scaffold's paddingValues, so it is laid out clear of the
 * bars.
 */
@Composable
private fun PenjualanScaffold(
    state: PenjualanState,
    handleBack: () -> Unit,
    stripPintasan: @Composable () -> Unit,
    isDesktop: Boolean,
    inDocumentTab: Boolean,
    snackbarHostState: SnackbarHostState,
    viewModel: PenjualanViewModel,
    isBrowsingHistory: Boolean,
    showPpobPanel: Boolean,
    currentTipeUsaha: String,
    bukaCashDrawer: () -> Unit,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    showOrderPicker: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    metodeBayarFocusRequester: FocusRequester,
    chargeFocusRequester: FocusRequester,
    onOrderCreateFaktur: () -> Unit,
    navigator: Navigator,
    serviceTFV: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
) {
    Scaffold(
        topBar = {
            PenjualanTopBar(
                state = state,
                handleBack = handleBack,
                stripPintasan = stripPintasan,
                isDesktop = isDesktop,
            )
        },
        bottomBar = {
            PenjualanBottomBar(
                isDesktop = isDesktop,
                inDocumentTab = inDocumentTab,
                state = state,
            )
        },
        snackbarHost = {
            PenjualanSnackbarHost(snackbarHostState = snackbarHostState, state = state)
        },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        PenjualanContent(
            viewModel = viewModel,
            isBrowsingHistory = isBrowsingHistory,
            showPpobPanel = showPpobPanel,
            currentTipeUsaha = currentTipeUsaha,
            state = state,
            bukaCashDrawer = bukaCashDrawer,
            requestClose = requestClose,
            onBack = onBack,
            noHpFocusRequester = noHpFocusRequester,
            customerFocusRequester = customerFocusRequester,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester,
            satuanFocusRequester = satuanFocusRequester,
            hargaFocusRequester = hargaFocusRequester,
            discFocusRequester = discFocusRequester,
            showResepSheet = showResepSheet,
            showOrderPicker = showOrderPicker,
            historyFocusRequester = historyFocusRequester,
            isDesktop = isDesktop,
            kodeFocusRequester = kodeFocusRequester,
            qtyFocusRequester = qtyFocusRequester,
            cardFocusRequester = cardFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            metodeBayarFocusRequester = metodeBayarFocusRequester,
            chargeFocusRequester = chargeFocusRequester,
            onOrderCreateFaktur = onOrderCreateFaktur,
            navigator = navigator,
            serviceTFV = serviceTFV,
            showScanner = showScanner,
            showCustomerScanner = showCustomerScanner,
            paddingValues = paddingValues,
        )
    }
}

/**
 * Activation flow for PPOB, shown inside the responsive sheet. It is placed in a padded,
 * vertically scrolling column, so a long flow stays reachable on short windows.
 */
@Composable
private fun ColumnScope.PenjualanPpobContent(
    sessionManager: SessionManager,
    showAktifkanPpob: MutableState<Boolean>,
    iakCredVersion: MutableState<Int>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd)
            .verticalScroll(rememberScrollState()),
    ) {
        // Each missing session value becomes an empty string before it is passed to the activation
        // flow.
        val userEmail = sessionManager.getMuEmail() ?: ""
        val namaPerusahaan = sessionManager.getCurrentPerusahaan()?.naPer ?: ""
        val userNama = sessionManager.getMuNama() ?: ""
        // sudahAktif is fixed to false, so the flow always starts as a fresh activation. Dismiss
        // and success both close the sheet through the shared flag.
        AlurAktivasiPpob(
            userEmail = userEmail,
            namaPerusahaan = namaPerusahaan,
            userNama = userNama,
            sudahAktif = false,
            onDismiss = { showAktifkanPpob.value = false },
            onSuccess = {
                showAktifkanPpob.value = false
                // Bumping the version makes the saved server credentials get read again
                iakCredVersion.value = iakCredVersion.value + 1
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Bentuk lain [rememberPenjualanViewModel]: [noOrder] = SO sumber faktur (mode TRX). */
@Composable
fun rememberPenjualanViewModel(trxMode: PenjualanState.TrxMode, noOrder: String?): PenjualanViewModel =
    rememberPenjualanViewModel(mode = trxMode, sourceNoOrder = noOrder)

/** Bentuk lain [SalesOrderScreen] dengan nama argumen layar penuh. */
@Composable
fun SalesOrderScreen(onBackClick: () -> Unit, bayarOrderNo: String?, onCreateFaktur: (() -> Unit)?) =
    SalesOrderScreen(onBack = onBackClick, orderNo = bayarOrderNo, onCreateFaktur = onCreateFaktur)

/**
 * Adapts a plain composable strip to the RowScope-taking signature by ignoring the scope.
 */
@Composable
internal fun PenjualanTopBar(state: PenjualanState, handleBack: () -> Unit, stripPintasan: @Composable () -> Unit, isDesktop: Boolean) =
    PenjualanCommonTopBar(isDesktop, state, handleBack) { stripPintasan() }

/**
 * Thin wrapper that keeps the footer's show or hide rule in PenjualanFooterSection.
 */
@Composable
internal fun PenjualanBottomBar(isDesktop: Boolean, inDocumentTab: Boolean, state: PenjualanState) =
    PenjualanFooterSection(isDesktop, inDocumentTab, state)

/**
 * Layar kasir (penjualan / Sales Order): isian barang, keranjang, pelanggan dan pembayaran, dengan
 * pintasan keyboard. Menutup layar (Esc, tombol kembali atau [requestClose] dari jendela) saat
 * keranjang berisi meminta konfirmasi dulu; [onCloseCompleted] dipanggil bila layar benar-benar
 * ditutup (selain itu [onNavigateBack] / [onBack]). [onCartChanged] dikabari saat keranjang
 * berganti antara kosong dan berisi.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PenjualanScreen(
    onBack: (() -> Unit)? = null,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCreateFaktur: (() -> Unit)? = null,
    tabIsOrderBookmark: Boolean = false,
    onNavigateBack: (() -> Unit)? = null,
    onCartChanged: (Boolean) -> Unit = {},
    requestClose: MutableState<Boolean>? = null,
    onCloseCompleted: (() -> Unit)? = null,
) {
    // The state is read once per recomposition; the effects and lambdas below capture this
    // snapshot.
    val state = viewModel.state
    val sessionManager = LocalSessionManager.current
    // currentOrThrow fails if the screen is composed outside a Voyager Navigator.
    val navigator = LocalNavigator.currentOrThrow
    // ViewModel biasa: scope-nya dihentikan saat layar ditinggalkan.
    DisposableEffect(viewModel) { onDispose { viewModel.scope.cancel() } }
    // This flag drives both the close rules and the onCartChanged notice.
    val adaItem = state.cartItems.isNotEmpty()
    // Keyed on a Boolean, so the callback fires on first composition and then only on empty or
    // non-empty flips. For example, going from 1 to 2 items does not fire it.
    LaunchedEffect(adaItem) { onCartChanged(adaItem) }

    // A caller-supplied requestClose lets an outer window ask the screen to close; without one, a
    // local flag serves the back button.
    val mintaTutup = requestClose ?: remember { mutableStateOf(false) }
    // Picks the first non-null callback in the order onCloseCompleted, onNavigateBack, onBack;
    // with none given, closing does nothing.
    val tutup: () -> Unit = { (onCloseCompleted ?: onNavigateBack ?: onBack ?: {}).invoke() }
    // One FocusRequester for every FocusTarget entry, created once, so the view model can move
    // focus just by naming an enum value.
    val focus = remember { PenjualanState.FocusTarget.entries.associateWith { FocusRequester() } }
    val snackbarHostState = remember { SnackbarHostState() }
    val showScanner = remember { mutableStateOf(false) }
    val showCustomerScanner = remember { mutableStateOf(false) }
    val showResepSheet = remember { mutableStateOf(false) }
    val showOrderPicker = remember { mutableStateOf(false) }
    val showAktifkanPpob = remember { mutableStateOf(false) }
    val serviceTFV = remember { mutableStateOf(false) }
    val tipeUsaha = sessionManager.getCurrentPerusahaan()?.tipeUsaha.orEmpty()
    // The PPOB panel shows only when the company type equals "PPOB", ignoring case. With no
    // current company the type is empty and the panel is hidden.
    val showPpobPanel = tipeUsaha.equals("PPOB", ignoreCase = true)
    // Remembered on sessionManager, so a new session gets a new drawer action.
    val bukaCashDrawer: () -> Unit = remember(sessionManager) { { PeripheralManager.openCashDrawer(sessionManager) } }

    // An older snackbar is dismissed so the new text replaces it at once. showSnackbar suspends
    // until the snackbar goes away, and only then is toastMessage cleared. Setting the same text
    // again while it shows does not change the key, so nothing new appears.
    LaunchedEffect(state.toastMessage) {
        val pesan = state.toastMessage ?: return@LaunchedEffect
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(pesan)
        viewModel.state = viewModel.state.copy(toastMessage = null)
    }
    // Also keyed on kodeInputRefresh, so bumping it moves focus again even when the target is
    // unchanged. runCatching absorbs the failure if the requester is not attached to any field
    // that is currently shown.
    LaunchedEffect(state.focusRequesterTarget, state.kodeInputRefresh) {
        withFrameNanos { }   // isian sasaran sudah tersusun sebelum fokus diminta
        focus[state.focusRequesterTarget]?.let { runCatching { it.requestFocus() } }
    }
    // Any value above zero counts as a request. Each new value restarts the effect and sends focus
    // to the code field, while the initial zero does nothing.
    LaunchedEffect(FokusBarcodePenjualan.permintaan.value) {
        if (FokusBarcodePenjualan.permintaan.value > 0) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
    }
    // The view model hands over and clears the pending key. Any other value, including null, leads
    // to no navigation.
    LaunchedEffect(state.pendingKasNavigation) {
        when (viewModel.consumePendingKasNavigation()) {
            "kas_keluar" -> navigator.push(KasKeluarFullScreenBinding())
            "kas_masuk" -> navigator.push(KasMasukFullScreenBinding())
        }
    }
    // With an empty cart, a close request is reset and carried out at once. With items, the flag
    // stays set so the dialog below appears.
    LaunchedEffect(mintaTutup.value) {
        if (mintaTutup.value && !adaItem) { mintaTutup.value = false; tutup() }
    }
    // Confirming resets the flag, cancels the transaction and then closes. Cancelling only resets
    // the flag, leaving the cart untouched.
    if (mintaTutup.value && adaItem) {
        CustomDialog(
            title = "Tutup Kasir?", message = "Item di keranjang akan terhapus.", type = DialogType.WARNING,
            confirmText = "Tutup", onConfirm = { mintaTutup.value = false; viewModel.batalkanTransaksi(); tutup() },
            dismissText = "Urungkan", onDismiss = { mintaTutup.value = false },
        )
    }

    // getValue always finds a requester here, because the map holds one for every FocusTarget
    // entry.
    val f = { t: PenjualanState.FocusTarget -> focus.getValue(t) }
    // In order mode with items, back goes to the view model's leave-sales-order flow. Every other
    // back press raises the same close request as a window close, so the empty-cart or confirm
    // rule applies.
    PenjualanScaffold(
        state = state,
        handleBack = { if (state.isOrderMode && adaItem) viewModel.requestLeaveSalesOrder() else mintaTutup.value = true },
        stripPintasan = {
            PenjualanTopBarActions(
                state, viewModel, f(PenjualanState.FocusTarget.DiscAkhir), f(PenjualanState.FocusTarget.Cash),
                f(PenjualanState.FocusTarget.NoHp), showPpobPanel, navigator, bukaCashDrawer, showAktifkanPpob, showOrderPicker,
            )
        },
        isDesktop = true,
        inDocumentTab = tabIsOrderBookmark,
        snackbarHostState = snackbarHostState,
        viewModel = viewModel,
        isBrowsingHistory = state.showHistory,
        showPpobPanel = showPpobPanel,
        currentTipeUsaha = tipeUsaha,
        bukaCashDrawer = bukaCashDrawer,
        requestClose = mintaTutup,
        onBack = tutup,
        noHpFocusRequester = f(PenjualanState.FocusTarget.NoHp),
        customerFocusRequester = f(PenjualanState.FocusTarget.Customer),
        discAkhirFocusRequester = f(PenjualanState.FocusTarget.DiscAkhir),
        cashFocusRequester = f(PenjualanState.FocusTarget.Cash),
        simpanFocusRequester = f(PenjualanState.FocusTarget.Simpan),
        cetakFocusRequester = f(PenjualanState.FocusTarget.Cetak),
        pendingFocusRequester = f(PenjualanState.FocusTarget.Pending),
        satuanFocusRequester = f(PenjualanState.FocusTarget.Satuan),
        hargaFocusRequester = f(PenjualanState.FocusTarget.Harga),
        discFocusRequester = f(PenjualanState.FocusTarget.Disc),
        showResepSheet = showResepSheet,
        showOrderPicker = showOrderPicker,
        historyFocusRequester = f(PenjualanState.FocusTarget.History),
        kodeFocusRequester = f(PenjualanState.FocusTarget.Kode),
        qtyFocusRequester = f(PenjualanState.FocusTarget.Qty),
        cardFocusRequester = f(PenjualanState.FocusTarget.Card),
        bankFocusRequester = f(PenjualanState.FocusTarget.Bank),
        noKartuFocusRequester = f(PenjualanState.FocusTarget.NoKartu),
        metodeBayarFocusRequester = f(PenjualanState.FocusTarget.MetodeBayar),
        chargeFocusRequester = f(PenjualanState.FocusTarget.Charge),
        onOrderCreateFaktur = onCreateFaktur ?: {},
        navigator = navigator,
        serviceTFV = serviceTFV,
        showScanner = showScanner,
        showCustomerScanner = showCustomerScanner,
    )
    // Dialogs are composed after the scaffold, so they draw over it. Leaving from a dialog closes
    // through the same tutup callback.
    PenjualanDialogs(state, viewModel, showOrderPicker, onLeave = tutup)
    // The sheet is composed only while the flag is true; dismissing it or finishing activation
    // clears the flag and removes the sheet.
    if (showAktifkanPpob.value) {
        CommonResponsiveSheet(visible = true, onDismissRequest = { showAktifkanPpob.value = false }) {
            PenjualanPpobContent(sessionManager, showAktifkanPpob, remember { mutableStateOf(0) })
        }
    }
}
