/*
 * Composes the sales cashier screen for one terminal session. It obtains the sale view model,
 * collects its state and summary flows, and lays out a top bar, keyboard shortcut handling, and
 * either the sale form or the sales history, with overlays and dialogs on top. Data flows down
 * from the view model's state into child composables, and user actions flow back up through view
 * model method references. Local UI flags for the close request, scanners, recipe sheet and order
 * picker live in saveable state and are shared between the key handler, top bar, content and
 * dialogs. Focus requesters are created once and handed both to the key handler and to the form,
 * so shortcuts can move focus into form fields.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanLandscapeContent
import snr.keikopos.feature.transaksi.penjualan.ui.SalesOrderHistoryPanel

/**
 * isDesktop is only forwarded to the top bar and the landscape content. onBack may be null; in
 * that case closing still resets or confirms in the view model, but nothing navigates away, and
 * children receive an empty lambda instead of null.
 */
@Composable
fun PenjualanScreen(
    isDesktop: Boolean = false,
    terminalSession: TerminalSession = TerminalSession.merchant("unknown"),
    onBack: (() -> Unit)? = null,
) {
    // Everything below reads the active terminal session from this provider, so the view model and
    // all child dialogs see the same session passed in.
    LocalActiveTerminalSession.asProvider(terminalSession) {
    // The close-confirmation skip flag is passed as a construction parameter, so it is fixed for
    // the lifetime of this view model instance and is not re-read if the session changes.
    val viewModel = koinViewModel<PenjualanViewModel> {
        parametersOf(terminalSession.canSkipCloseConfirmation)
    }
    BindPlatformLifecycle(viewModel)
    // Both flows are collected only while the lifecycle is at least started, so updates pause in
    // the background. Because state is read at the top of this function, every emission recomposes
    // the whole screen body.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val summary by viewModel.summary.collectAsStateWithLifecycle()

    // These composition locals come from the surrounding tree. They feed the PPOB decision below
    // and are forwarded to the top bar and the key handler.
    val currentScreen = LocalScreen.current
    val currentTipeUsaha = LocalTipeUsaha.current
    // The PPOB panel shows either when the screen is opened as the PPOB digital screen or when the
    // business type itself is a PPOB type; either condition is enough.
    val showPpobPanel = currentScreen == ScreenRegistry.PPOBDigital || snr.keikopos.core.domain.TipeUsaha.isPpobJenis(currentTipeUsaha)
    // This copy of the history flag is used as a remember key, so the key handler is rebuilt when
    // history mode flips.
    val isBrowsingHistory = state.showHistory
    // Each requester is remembered once, so the key handler and the form hold the same instances.
    // A shortcut can only move focus to a field the form has attached its requester to. Card,
    // bank, card number, payment method, charge, code and quantity requesters go only to the form,
    // and the history requester only to the history list.
    val noHpFocusRequester = remember { FocusRequester() }
    val customerFocusRequester = remember { FocusRequester() }
    val discAkhirFocusRequester = remember { FocusRequester() }
    val cashFocusRequester = remember { FocusRequester() }
    val simpanFocusRequester = remember { FocusRequester() }
    val cetakFocusRequester = remember { FocusRequester() }
    val pendingFocusRequester = remember { FocusRequester() }
    val satuanFocusRequester = remember { FocusRequester() }
    val hargaFocusRequester = remember { FocusRequester() }
    val discFocusRequester = remember { FocusRequester() }
    val cardFocusRequester = remember { FocusRequester() }
    val bankFocusRequester = remember { FocusRequester() }
    val noKartuFocusRequester = remember { FocusRequester() }
    val metodeBayarFocusRequester = remember { FocusRequester() }
    val chargeFocusRequester = remember { FocusRequester() }
    val historyFocusRequester = remember { FocusRequester() }
    val kodeFocusRequester = remember { FocusRequester() }
    val qtyFocusRequester = remember { FocusRequester() }
    // Seeded from the current item name on first composition; after that it is kept in sync
    // by onServiceTFVChange, and by state changes when the name differs from the field text.
    val serviceTFV = remember { mutableStateOf(TextFieldValue(state.currentItem.namaProduk)) }
    // The effect restarts whenever the item name changes and puts the cursor at the end; for
    // example, the name "Kopi" gives TextRange(4). The text comparison skips the overwrite when
    // the change came from typing, because onServiceTFVChange has already set the same text, so
    // the user's cursor and selection are kept.
    LaunchedEffect(state.currentItem.namaProduk) {
        val nama = state.currentItem.namaProduk
        if (serviceTFV.value.text != nama) serviceTFV.value = TextFieldValue(nama, TextRange(nama.length))
    }
    // The same MutableState instance is handed to the key handler, so a shortcut and the back
    // handler raise the same confirmation dialog.
    val requestClose = rememberSaveable { mutableStateOf(false) }


    // The scanner flags are set to true by the top bar and form callbacks and read by
    // PenjualanDialogs. Because they are saveable, an open scanner survives recreation. The recipe
    // sheet and order picker flags are only passed to the key handler here.
    val showScanner = rememberSaveable { mutableStateOf(false) }
    val showCustomerScanner = rememberSaveable { mutableStateOf(false) }
    val showResepSheet = rememberSaveable { mutableStateOf(false) }
    val showOrderPicker = rememberSaveable { mutableStateOf(false) }
    // The navigator is null when the screen is not hosted inside a Voyager navigator; the order
    // history panel then gets no online-order navigation callback.
    val navigator: Navigator? = LocalNavigator.current
    // Remembered per view model so the key handler's remember keys stay stable and the handler is
    // not rebuilt every recomposition.
    val bukaCashDrawer: () -> Unit = remember(viewModel) { { viewModel.bukaCashDrawer() } }
    // This is remembered per view model so the form receives a stable lambda and is not recomposed
    // just because a new lambda was created.
    val onOrderCreateFaktur: () -> Unit = remember(viewModel) { { viewModel.onBuatOrderKePesanan() } }

    // BackHandler returns true when it has consumed composition for this frame, so the screen
    // stops here and renders nothing else; it is disabled while history is shown so back there
    // goes to the history list's own onBack instead of closing the cashier.
    if (BackHandler(enabled = !state.showHistory) {
        // A non-empty cart never closes directly: it only raises the confirmation dialog, so items
        // are not lost by one back press. An empty cart closes at once and the auto draft is
        // cleared first so no stale draft is restored on the next open.
        if (state.cartItems.isNotEmpty()) {
            requestClose.value = true
        } else {
            viewModel.resetFormPenjualan(bersihkanAutoDraft = true)
            // When onBack is null, the form is reset and the auto draft cleared, but the screen
            // stays where it is.
            onBack?.invoke()
        }
    }) return

    // requestClose is saveable, so the confirmation survives rotation or process recreation and
    // reappears until the cashier confirms or dismisses it.
    if (requestClose.value) {
        // Either.catch wraps the dialog so a failure inside the backdrop capture does not crash
        // the screen; the dialog is simply not shown in that case.
        arrow.core.Either.catch {
            snr.keikopos.core.ui.safeLocalBackdropCapture {
                // Dismissing by tapping outside or pressing the cancel button only clears the
                // flag. Confirm clears the flag first, then asks the view model to close the
                // cashier, then navigates back, so the dialog does not reappear if onBack is null
                // and the screen stays.
                AlertDialog(
                    onDismissRequest = { requestClose.value = false },
                    containerColor = AppColors.bg,
                    title = { Text("Tutup Kasir?", color = AppColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) },
                    text = { Text("Item di keranjang akan terhapus otomatis.", color = AppColors.sub, fontSize = 13.sp) },
                    confirmButton = {
                        TextButton(onClick = {
                            requestClose.value = false
                            viewModel.confirmTutupKasir()
                            onBack?.invoke()
                        }) { Text("Tutup", color = AppColors.red, fontWeight = FontWeight.Bold) }
                    },
                    dismissButton = { TextButton(onClick = { requestClose.value = false }) { Text("Urungkan izin", color = AppColors.sub) } }
                )
            }
        }
    }

    // Whether the PIN dialog shows is decided inside it from the msgPerluPin event. A submitted
    // PIN goes to the item void path, and dismissing cancels the pending PIN request in the view
    // model.
    PenjualanPerluPinDialog(
        event   = state.msgPerluPin,
        onPin   = { pin -> viewModel.onVoidItemSubmitPin(pin) },
        onDismiss = { viewModel.onCancelPin() },
    )

    // Shift guards are composed on every pass regardless of history mode, so the closed-shift
    // state is enforced on both views.
    PenjualanShiftGuards(shiftTerbuka = state.shiftTerbuka)
    
    // The deposit monitor is only composed while the state flag is set; bypassing it goes through
    // the view model so the flag is cleared there.
    if (state.showSetoranMonitor) {
        PenjualanSetoranMonitor(
            nominalSetorEvent = state.nominalSetorById,
            statusSetorEvent  = state.statusSetor,
            onSubmit          = { nominal -> viewModel.submitSetorTunai(nominal) },
            onBypass          = { viewModel.dismissSetoranMonitor() }
        )
    }

    // The snackbar host uses the SnackbarHostState held in the view model state, so messages the
    // view model posts appear here without extra wiring.
    Scaffold(
        topBar = {
            Box(Modifier.fillMaxWidth().statusBarsPadding()) {
                // onBack falls back to an empty lambda. The name and code focus holders passed
                // here are their own remembered states starting at null, separate from the
                // requesters declared above.
                PenjualanTopBar(
                    state                  = state,
                    summary                = summary,
                    isDesktop              = isDesktop,
                    tipeUsaha              = currentTipeUsaha,
                    onBack                 = onBack ?: {},
                    onToggleHistory        = viewModel::onToggleHistory,
                    onRefreshHistory       = viewModel::onRefreshHistory,

                    onNamaChange           = viewModel::onNamaProdukChange,
                    onKodeChange           = viewModel::onKodeBarangChange,
                    onKategoriChange       = viewModel::onKategoriChange,
                    onSearch               = viewModel::onSearchProduk,
                    serviceTFV             = serviceTFV,
                    namaFocusRequester     = remember { mutableStateOf<FocusRequester?>(null) },
                    kodeFocusRequester     = remember { mutableStateOf<FocusRequester?>(null) },
                    onScan                 = { showScanner.value = true },
                    onScanCustomer         = { showCustomerScanner.value = true },
                    modifier               = Modifier.padding(end = 8.dp)
                )
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = state.snackbarHostState)
        },
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(remember(isBrowsingHistory, viewModel, showPpobPanel, currentTipeUsaha, state, bukaCashDrawer, requestClose, onBack) {
                // The remember keys include state, so the handler is rebuilt on every state
                // emission and always reads the current cart and flags. The focus requesters are
                // not keys because their instances never change. onBack is a key, but the handler
                // receives onBack ?: {}.
                previewKeyHandler(
                    isBrowsingHistory = isBrowsingHistory,
                    viewModel         = viewModel,
                    showPpobPanel     = showPpobPanel,
                    noHpRequester     = noHpFocusRequester,
                    tipeUsaha         = currentTipeUsaha,
                    state             = state,
                    customerRequester = customerFocusRequester,
                    bukaCashDrawer    = bukaCashDrawer,
                    discAkhirRequester = discAkhirFocusRequester,
                    cashRequester     = cashFocusRequester,
                    simpanRequester   = simpanFocusRequester,
                    cetakRequester    = cetakFocusRequester,
                    pendingRequester  = pendingFocusRequester,
                    satuanRequester   = satuanFocusRequester,
                    hargaRequester    = hargaFocusRequester,
                    discRequester     = discFocusRequester,
                    requestClose      = requestClose,
                    onBack            = onBack ?: {},
                    showResepSheet    = showResepSheet,
                    showOrderPicker   = showOrderPicker,
                )
            }),
        containerColor = AppColors.bg
    ) { innerPadding ->
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .onPreviewKeyEvent(remember(isBrowsingHistory, viewModel, showPpobPanel, currentTipeUsaha, state, bukaCashDrawer, requestClose, onBack) {
                // The inner Box builds a handler from the same arguments. Preview key events
                // travel from the root toward the focused node, so the Scaffold's handler sees a
                // key first, and this one sees it only if the outer handler returns false.
                previewKeyHandler(
                    isBrowsingHistory = isBrowsingHistory,
                    viewModel         = viewModel,
                    showPpobPanel     = showPpobPanel,
                    noHpRequester     = noHpFocusRequester,
                    tipeUsaha         = currentTipeUsaha,
                    state             = state,
                    customerRequester = customerFocusRequester,
                    bukaCashDrawer    = bukaCashDrawer,
                    discAkhirRequester = discAkhirFocusRequester,
                    cashRequester     = cashFocusRequester,
                    simpanRequester   = simpanFocusRequester,
                    cetakRequester    = cetakFocusRequester,
                    pendingRequester  = pendingFocusRequester,
                    satuanRequester   = satuanFocusRequester,
                    hargaRequester    = hargaFocusRequester,
                    discRequester     = discFocusRequester,
                    requestClose      = requestClose,
                    onBack            = onBack ?: {},
                    showResepSheet    = showResepSheet,
                    showOrderPicker   = showOrderPicker,
                )
            }),
        contentAlignment = Alignment.TopStart
    ) {
        // History and the cashier form are mutually exclusive; switching away from the form
        // discards its composition, while its data lives in the view model state.
        if (state.showHistory) {
            // The requester is placed before focusable so it attaches to that focus target, which
            // lets the history list itself take key focus when no field inside it is focused.
            val historyModifier = Modifier
                .fillMaxSize()
                .focusRequester(historyFocusRequester)
                .focusable()
            // All filter, date range, search, category, paging and deleted-item state lives in the
            // view model; the list only displays it and reports changes back. Both onBack and
            // onKeluarDeviceChange toggle history off, and onLogin is wired to the PIN cancel
            // path.
            PenjualanHistoryList(
                history                   = state.historyList,
                onLogin                   = viewModel::onCancelPin,
                onBack                    = viewModel::onToggleHistory,
                isServerMode              = state.historySourceIsServer,
                modifier                  = historyModifier,
                onKeluarDeviceChange      = { viewModel.onToggleHistory() },
                onRefresh                 = viewModel::onRefreshHistory,
                onPrint                   = { penjualan -> viewModel.onCetakUlang(penjualan) },
                onHapus                   = viewModel::onHapusHistory,
                dateFilter                = state.historyDateFilter,
                dateOptions               = state.historyDateOptions,
                onDateFilterChange        = viewModel::onHistoryDateFilterChange,
                customStartDate           = state.historyStartDate,
                customEndDate             = state.historyEndDate,
                onCustomStartDateChange   = viewModel::onHistoryStartDateChange,
                onCustomEndDateChange     = viewModel::onHistoryEndDateChange,
                onClearFilter             = viewModel::onClearDateFilter,
                searchQuery               = state.historySearchQuery,
                onSearchQueryChange       = viewModel::onSearchHistory,
                selectedCategory          = state.historySearchCategory,
                onCategorySelect          = viewModel::onHistorySearchCategorySelect,
                searchCategories          = state.historySearchCategories,
                historyDetails            = state.historyDetails,
                onFilterDetailChange      = viewModel::onHistoryFilterDetailChange,
                totalHistoryCount         = state.historyTotalCount,
                currentPage               = state.historyPage,
                pageSize                  = state.historyPageSize,
                onNextPage                = viewModel::onHistoryNextPage,
                onPrevPage                = viewModel::onHistoryPrevPage,
                showDeletedFilter         = state.tampilkanYangDihapus,
                onDeletedFilterChange     = viewModel::onHistoryShowDeletedChange,
            )
        } else {
            // The text field value is read here rather than inside the form, so this branch
            // recomposes whenever the service field changes.
            val serviceTextField = serviceTFV.value
            // onServiceTFVChange sets the local field first and then the view model name. When the
            // effect above restarts, it finds equal text and leaves the cursor alone. For example,
            // typing "Kop" to "Kopi" keeps the user's cursor at 4. The onScan lambdas are
            // remembered without keys because they only touch stable MutableState holders.
            PenjualanLandscapeContent(
                state              = state,
                viewModel          = viewModel,
                isDesktop          = isDesktop,
                showPpob           = showPpobPanel,
                serviceTextField   = serviceTextField,
                onServiceTFVChange = remember(viewModel) { { tfv: TextFieldValue -> serviceTFV.value = tfv; viewModel.onNamaProdukChange(tfv.text) } },
                kodeFocusRequester = kodeFocusRequester,
                qtyFocusRequester  = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester,
                discFocusRequester  = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester,
                customerFocusRequester = customerFocusRequester,
                discAkhirFocusRequester = discAkhirFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                cardFocusRequester = cardFocusRequester,
                bankFocusRequester = bankFocusRequester,
                noKartuFocusRequester = noKartuFocusRequester,
                cashFocusRequester = cashFocusRequester,
                simpanFocusRequester = simpanFocusRequester,
                cetakFocusRequester = cetakFocusRequester,
                pendingFocusRequester = pendingFocusRequester,
                metodeBayarFocusRequester = metodeBayarFocusRequester,
                chargeFocusRequester = chargeFocusRequester,
                onScan              = remember { { showScanner.value = true } },
                onScanCustomer      = remember { { showCustomerScanner.value = true } },
                onBuatOrderKePesanan = onOrderCreateFaktur,
            )
        }

        // Panel riwayat order (overlay UI, bukan layar tersendiri)
        if (!state.showHistory && state.showOrderHistory) {
            // The order panel overlays the form only while history is hidden. It receives the
            // current transaction number and whether the cart holds items. Loading a draft,
            // reprinting and dismissing all go to the view model. Online-order navigation is
            // offered only when a navigator exists, and its lambda is remembered per navigator.
            SalesOrderHistoryPanel(
                onSelectDraft    = viewModel::onLoadOrderKeKasir,
                onCetak        = viewModel::onCetakOrderUlang,
                onDismiss      = viewModel::onDismissOrderHistory,
                noTrx         = state.noTrx,
                cartTidakKosong = state.cartItems.isNotEmpty(),
                onNavigateToOrderOnline = navigator?.let { nav ->
                    remember(nav) { { noOrder: String ->
                        soplog("[OrderScr] lanjut ke layar Order online noTrx=$noOrder")
                        // Pushes onto the navigator stack, so going back returns to this cashier
                        // screen with its state intact.
                        nav.push(TransaksiOrderScreen(noOrder))
                    } }
                },
            )
        }
    }
    } // akhir Scaffold content

    // Dialogs are placed outside the Scaffold so they overlay the whole screen, including the top
    // bar; the scanner flags are shared with the top bar and content callbacks that set them to
    // true.
    PenjualanDialogs(
        terminalSession = terminalSession,
        state = state,
        viewModel = viewModel,
        showScanner = showScanner,
        showCustomerScanner = showCustomerScanner,
    )
    } // akhir LocalActiveTerminalSession provider
}
