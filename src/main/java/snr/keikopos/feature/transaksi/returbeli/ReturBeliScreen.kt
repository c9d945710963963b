/*
 * Builds the retur beli screen in Compose. ReturBeliScreen creates a ReturBeliViewModel, reads its
 * state on each composition, and routes clicks, keys and sheet results back to view model methods.
 * A few flags stay local to the screen and are handed down as callbacks: the two scanners, the
 * supplier search and supplier focus. Focus targets, toasts, sheets and dialogs are driven by
 * state fields that the view model changes. The layout follows the responsive profile and switches
 * between two panes and a single column, and the history list takes the place of the input form
 * when showList is set. Focus requests and snackbars are one-shot: the screen acts on a state
 * field and then calls back to clear it.
 */
@file:JvmName("ReturBeliScreenKt")

package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.outlined.Description
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import snr.keikopos.global.CommonUiDimens
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.portrait.StrukTokens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.QrCode
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.feature.shared.PilihFakturSheet
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.data.MultiLokasiSetting
import snr.keikopos.global.CustomButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.ingatTeksAngka
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Surface
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.global.style.glassBorderColor
import snr.keikopos.global.style.isGlassDark
import snr.keikopos.theme.isianTegas

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturBeliScreen(
    onBack: () -> Unit = {}
) {
    // The view model is created inside remember keyed on repositorySwitcher. It survives
    // recomposition, but a new one with fresh state is built whenever the switcher instance
    // changes. sessionManager is not a key, so a different session manager alone keeps the old
    // view model.
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    val viewModel = remember(repositorySwitcher) { ReturBeliViewModel(repositorySwitcher, sessionManager) }
    // Every branch below reads this snapshot. The key handler lambda is rebuilt on each
    // composition, so it always checks the current showList and cart contents.
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()
    val profile by AppState.responsiveProfileState
    // Two-pane mode follows the profile's supportsDenseLandscape flag, not isWideScreen. In this
    // function isWideScreen only sets sheet widths and is passed on to RBContent.
    val useTwoPane = profile.supportsDenseLandscape

    // Back first returns from the history view to the input view. Only from the input view does it
    // leave the screen through onBack. Escape and ReturBeliBackButton follow the same rule.
    BackHandler(enabled = true) {
        if (state.showList) viewModel.toggleView() else onBack()
    }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }
    // These flags live only in this composable, not in ReturBeliState, so they fall back to false
    // if the screen leaves composition. fokusSupplier is set by the supplier field's focus
    // callback and decides what F5 does.
    var showScanner by remember { mutableStateOf(false) }
    var showCariSupplier by remember { mutableStateOf(false) }
    var showSupplierScanner by remember { mutableStateOf(false) }
    var fokusSupplier by remember { mutableStateOf(false) }

    // The effect restarts only when focusRequesterTarget changes value. Each served request is
    // reset afterwards, so asking for the same field twice in a row still produces a new focus
    // request.
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            ReturBeliState.FocusTarget.Barcode -> {
                // Focus is moved only when a hardware keyboard is present. On touch-only devices
                // the target is still cleared below, but no field gets focus.
                if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            }
            ReturBeliState.FocusTarget.Qty -> {
                if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            }
            ReturBeliState.FocusTarget.Harga -> {
                if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            }
            ReturBeliState.FocusTarget.Satuan -> {
                if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            }
            else -> {}
        }
        // Only a real target is cleared. None and null already mean there is no pending request.
        if (state.focusRequesterTarget != ReturBeliState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Screen-wide shortcut handler, installed with onPreviewKeyEvent on the root box so it sees
    // keys before the focused field does. Returning true consumes the key. Only key-down events
    // are handled, so each press acts once and key-up events pass through untouched.
    val onKeyEvent = { event: KeyEvent ->
        if (event.type != KeyEventType.KeyDown) false else {
            when (event.key) {
                Key.Escape -> {
                    if (state.showList) viewModel.toggleView() else onBack()
                    true
                }
                Key.F5 -> {
                    // In the history view F5 is consumed without opening any search.
                    if (state.showList) true
                    else if (fokusSupplier) {
                        showCariSupplier = true
                        true
                    } else {
                        viewModel.openFindBarang()
                        true
                    }
                }
                Key.Insert -> {
                    // Insert leaves the history view if it is showing; otherwise it starts a new
                    // transaction.
                    if (state.showList) viewModel.toggleView() else viewModel.newTransaction()
                    true
                }
                Key.B -> {
                    // Ctrl+B opens the batch dialog for the last cart row. It requires a non-empty
                    // cart, which keeps size - 1 from becoming -1. For example, with three items
                    // in the cart it opens batch for index 2.
                    if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                        val tipeUsaha = sessionManager.getCurrentPerusahaan()?.tipeUsaha
                        // Batch entry is offered only for these three tipeUsaha values. A null
                        // company or null tipeUsaha is not in the list, so the key returns false
                        // and passes on.
                        if (tipeUsaha in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            true
                        } else false
                    } else false
                }
                else -> false
            }
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs after it has
    // been shown. Clearing the message lets the same text appear again later, because the effect
    // restarts only when toastMessage changes.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeToast()
        }
    }

    // Each switch between the history and input views waits 300 ms before moving focus, again only
    // when a hardware keyboard is present. The input view focuses the barcode field. The history
    // view focuses the root box that carries the shortcut handler.
    LaunchedEffect(state.showList) {
        if (!state.showList) {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // Without two panes, the history appears as a sheet over the screen, and dismissing it toggles
    // back to the input view. In two-pane mode ReturBeliScreenContent draws the history inside the
    // content area instead.
    if (!useTwoPane && state.showList) {
        ReturBeliHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

    // The scaffold container is transparent, so whatever is drawn behind the screen shows through.
    // Snackbars are drawn by RBToast so they can take their colors from the toast type.
    Scaffold(
        topBar = {
            RBTopBar(state, viewModel, onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) { snackbarData -> RBToast(snackbarData, state) } },
        containerColor = Color.Transparent
    ) { paddingValues ->
        RBContent(
            paddingValues = paddingValues,
            useTwoPane = useTwoPane,
            state = state,
            viewModel = viewModel,
            scope = scope,
            isWideScreen = isWideScreen,
            barcodeFocus = barcodeFocus,
            qtyFocus = qtyFocus,
            hargaFocus = hargaFocus,
            satuanFocus = satuanFocus,
            mainFocus = mainFocus,
            onKeyEvent = onKeyEvent,
            onScanBarcode = { showScanner = true },
            onOpenSupplier = { showCariSupplier = true },
            onScanSupplier = { showSupplierScanner = true },
            onSupplierFocusChange = { fokusSupplier = it },
        )
    }

    // Called on every composition with showFindBarangModal and the selected location. A single
    // pick goes to tambahBarang, and the trailing lambda hands a multi-item result to
    // tambahBarangMulti.
    FindBarangModal(
        state.showFindBarangModal,
        state.selectedLokasi,
        { viewModel.closeFindBarang() },
        {
            viewModel.tambahBarang(it)
        },
        true) {
        viewModel.tambahBarangMulti(it)
    }

    // The dialog is driven by state.authState. It reports the user choice, password edits, confirm
    // and close back to the view model.
    AuthorizationDialog(
        state.authState,
        viewModel::onAuthUserSelected,
        viewModel::onAuthPasswordChange,
        viewModel::confirmAuth,
        viewModel::closeAuth
    )

    // The scanner flag is cleared before the code is processed, so the dialog closes whatever the
    // lookup finds. proccesBarcode calls back with the found product and the scanned code, and the
    // code is passed to tambahBarang as barcode.
    if (showScanner) {
        ScannerDialog(
            onDismiss = { showScanner = false },
            onCodeScanned = { barcode ->
                showScanner = false
                viewModel.proccesBarcode(barcode) { barang, scannedBarcode ->
                    viewModel.tambahBarang(barang, barcode = scannedBarcode)
                }
            }
        )
    }

    // The supplier sheet always gets maxWidth 0.6. The faktur sheet below uses 1 on narrow
    // screens.
    if (showCariSupplier) {
        // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open
        // stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            showCariSupplier,
            onDismissRequest = { showCariSupplier = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            maxWidth = 0.6f,
            content = {
                ReturBeliSupplierSheet(
                    viewModel = viewModel,
                    onDismiss = { showCariSupplier = false }
                )
            }
        )
    }

    // Unlike the supplier sheet, this sheet is opened and closed by the view model.
    // showPilihFaktur is part of state, and both dismiss paths call tutupPilihFaktur. Options, the
    // loading flag and the search text also come from state, so the sheet redraws as cariFaktur
    // updates them.
    if (state.showPilihFaktur) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            state.showPilihFaktur,
            onDismissRequest = viewModel::tutupPilihFaktur,
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            maxWidth = if (isWideScreen) 0.6f else 1f,
            content = {
                PilihFakturReturContent(
                    fakturModels = state.fakturOptions,
                    isLoading = state.isLoadingFaktur,
                    isMobile = state.isMobile,
                    searchQuery = state.fakturSearchQuery,
                    onSearch = viewModel::cariFaktur,
                    onSelect = viewModel::pilihFakturRetur,
                    onDismiss = viewModel::tutupPilihFaktur
                )
            }
        )
    }

    // The dialog hides before filterSupplier runs. The callback given to filterSupplier sets the
    // flag again, so whenever the view model invokes it the scanner reopens for another attempt.
    if (showSupplierScanner) {
        ScannerDialog(
            onDismiss = { showSupplierScanner = false },
            onCodeScanned = { barcode ->
                showSupplierScanner = false
                viewModel.filterSupplier(barcode) { showSupplierScanner = true }
            }
        )
    }

    // productName falls back to an empty string when no product is selected.
    if (state.showVarianSelector) {
        VarianListSheet(
            isVisible = true,
            onDismiss = { viewModel.dismissVarian() },
            varians = state.varianOptions,
            onSelect = { viewModel.selectVarian(it) },
            productName = state.selectedBarang?.nama ?: ""
        )
    }

    // Unit Selector Bottom Sheet
    if (state.showUnitSelector) {
        // Units already used by a cart row are left out, so the same unit cannot be picked twice.
        // Rows with a null unitId are dropped by mapNotNull and block nothing. For example, cart
        // unitIds {4, null} with options 4 and 5 leave only unit 5. If every unit is already in
        // the cart, the sheet gets an empty list.
        val unitsAlreadyInCart = state.cartItems.mapNotNull { it.unitId }.toSet()
        val availableUnits = state.unitOptions.filter { it.id !in unitsAlreadyInCart }

        // productHpp falls back to 0.0 when no product is selected.
        UnitListSheet(
            isVisible = true,
            onDismiss = { viewModel.dismissUnit() },
            units = availableUnits,
            onSelect = { unit -> viewModel.selectUnit(unit) },
            productName = state.selectedBarang?.nama ?: "",
            productHpp = state.selectedBarang?.hpp ?: 0.0,
        )
    }

    // Batch Dialog
    BatchDialog(
        isVisible = state.showBatchDialog,
        isOutExpMax = false,
        noBatch = state.batchDialogNoBatch,
        tglExpired = state.batchDialogTglExpired,
        batchList = state.batchDialogAvailable,
        onSelectBatch = { noBatch, tglExp -> viewModel.selectBatch(noBatch, tglExp) },
        onDismiss = { viewModel.closeBatchDialog() }
    )
}

/**
 * Draws the snackbar in the bottom-right corner: the box fills the host area and aligns the
 * snackbar to BottomEnd. Error toasts use the error container and error colors, and every other
 * toastType uses the surface variant pair. The type is read from the current state, not from the
 * snackbar data.
 */
@Composable
private fun RBToast(snackbarData: SnackbarData, state: ReturBeliState) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        Snackbar(
            snackbarData = snackbarData,
            containerColor = if (state.toastType == ReturBeliState.ToastType.Error)
                MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (state.toastType == ReturBeliState.ToastType.Error)
                MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
            shape = RoundedCornerShape(12.dp),
        )
    }
}

/**
 * Wraps the input content in a surface card. isWide and onPickerRequest default to isWideScreen
 * and onShowScanner, and only those two are passed on, so callers may use either name. When both
 * are given, isWide and onPickerRequest win. For example, isWideScreen = false with isWide = true
 * lays out the wide form.
 */
@Composable
fun ReturBeliInputSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    isWideScreen: Boolean = false,
    onShowScanner: () -> Unit = {},
    isWide: Boolean = isWideScreen,
    onPickerRequest: () -> Unit = onShowScanner,
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        InputSectionContent(
            state = state, // parameter fungsi, bukan property
            isWideScreen = isWide, // parameter fungsi, bukan property
            viewModel = viewModel,
            barcodeFocus = barcodeFocus,
            onShowScanner = onPickerRequest,
            satuanFocus = satuanFocus,
            qtyFocus = qtyFocus,
            hargaFocus = hargaFocus
        )
    }
}

/**
 * Wraps the cart in a surface card. The caller's modifier comes first, so a parent's weight still
 * applies before fillMaxWidth. onBatch and onQtyChange are passed through as given, null included.
 */
@Composable
fun ReturBeliCartSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    onQtyChange: ((Int, Double) -> Unit)? = null,
) {
    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        CartSectionContent(
            state = state,
            viewModel = viewModel,
            onBatch = onBatch,
            onQtyChange = onQtyChange
        )
    }
}

/**
 * Puts the summary content in a full-width surface card and adds no logic of its own.
 */
@Composable
fun ReturBeliSummarySection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        SummarySectionContent(
            state = state,
            viewModel = viewModel
        )
    }
}

// Read and write access to the screen's delegated state holders.

internal var MutableState<Boolean>.showCariSupplier: Boolean
    get() = value
    set(value) {
        // Each accessor reads or writes value directly, so a MutableState<Boolean> can be used
        // through this property name. A write here is an ordinary state write, so composables
        // reading the value recompose.
        this.value = value
    }


internal var MutableState<Boolean>.showSupplierScanner: Boolean
    get() = value
    set(value) {
        this.value = value
    }


internal var MutableState<Boolean>.fokusSupplier: Boolean
    get() = value
    set(value) {
        this.value = value
    }


/**
 * The type is a read-only Set, so changes come from assigning a new set. That assignment is what
 * notifies readers.
 */
internal var MutableState<Set<String>>.kodeDenganBatch: Set<String>
    get() = value
    set(value) {
        this.value = value
    }

/**
 * In the history view this shows an outlined INPUT BARU button; otherwise it shows a RIWAYAT icon
 * button. Both call toggleView, so the action always switches to the other view.
 */
@Composable
internal fun RowScope.ReturBeliTopBarAction(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {

    // Help tooltip for this page
    HelpButton(pageTitle = "Retur Pembelian")

    if (state.showList) {
        CustomOutlinedButton(
            text = "INPUT BARU",
            icon = Icons.Default.AddCircle,
            onClick = { viewModel.toggleView() },
            helpText = "Buat retur beli baru"
        )
    } else {
        CustomIconButton(
            icon = Icons.AutoMirrored.Filled.List,
            label = "RIWAYAT",
            onClick = { viewModel.toggleView() },
            helpText = "Lihat riwayat retur beli"
        )
    }
}

/**
 * The history view shows its own title. The input view shows the retur beli title with the current
 * noTrx underneath in the primary color.
 */
@Composable
internal fun ReturBeliTitle(state: ReturBeliState) {
    Column {
        Text(
            if (state.showList) "Riwayat Retur Beli" else "Retur Beli",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        if (!state.showList) {
            Text(
                state.returHead.noTrx,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Follows the same rule as BackHandler and Escape: from history it returns to the input view,
 * otherwise it calls onBack.
 */
@Composable
internal fun ReturBeliBackButton(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBack: () -> Unit
) {
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = { if (state.showList) viewModel.toggleView() else onBack() },
        label = "Kembali",
        iconTint = MaterialTheme.colorScheme.primary,
        helpText = "Kembali"
    )
}

/**
 * Card with the transaction number, supplier and PPN type. Each onRequest parameter defaults to
 * the matching on parameter, for example onRequestCariSupplier to onSearchSupplier. Only the
 * onRequest ones are used in the body, so passing either name works.
 */
@Composable
fun ReturBeliInfoSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onSearchSupplier: () -> Unit = {},
    onScanSupplier: () -> Unit = {},
    onFokusSupplierChange: (Boolean) -> Unit = {},
    onRequestCariSupplier: () -> Unit = onSearchSupplier,
    onRequestScannerSupplier: () -> Unit = onScanSupplier,
    onRequestFokusSupplier: (Boolean) -> Unit = onFokusSupplierChange,
) {
    ReturBeliSurfaceCard(title = "Informasi Transaksi", icon = Icons.Outlined.Description, accent = snr.keikopos.global.BlueAccent) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ── No. Transaksi — read-only ───────────────────────────────
            CustomInput(
                value = state.returHead.noTrx,
                label = "No. Transaksi",
                onValueChange = { },
                readOnly = true,
                supportingText = "Nomor transaksi retur beli",
                modifier = Modifier.fillMaxWidth()
            )

            // ── Supplier ────────────────────────────────────────────────
            val supplier = state.returHead.supplier ?: "000"
            // A missing supplier code shows as 000 and a missing name as empty text, so the field
            // reads "000 — " before a supplier is chosen. The potong nota section treats 000 as no
            // supplier.
            val namaSupplier = state.returHead.namaSupplier ?: ""
            // The field cannot be typed into. Clicking it opens the supplier search. Its focus
            // changes are reported upward so that F5 opens the supplier search while it has focus.
            CustomInput(
                value = "$supplier — $namaSupplier",
                label = "Supplier (F5)",
                onValueChange = { },
                readOnly = true,
                supportingText = "Pilih atau cari supplier — F5 saat field ini fokus",
                trailingContent = {
                    ReturBeliSupplierTrailing(
                        onScanSupplier = onRequestScannerSupplier,
                        onSearchSupplier = onRequestCariSupplier,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onRequestCariSupplier() },
                onFocusChanged = { onRequestFokusSupplier(it.isFocused) }
            )

            // ── Tipe PPN ────────────────────────────────────────────────
            val tipePpnDisplay = mapOf(
                "EXCLUDED" to "PPN Excl (harga + PPN)",
                "INCLUDED" to "PPN Incl (harga sudah termasuk PPN)",
                "NON_PPN" to "Non PPN",
            )
            // Labels and values are matched by position, so these two lists must stay in the same
            // order. Choosing "Non PPN" gives index 2 and sends NON_PPN.
            val tipePpnLabels = listOf(
                "PPN Excl (harga + PPN)",
                "PPN Incl (harga sudah termasuk PPN)",
                "Non PPN",
            )
            val tipePpnValues = listOf("EXCLUDED", "INCLUDED", "NON_PPN")
            // The displayed label is looked up from the current inputTipePpn. A null or unknown
            // value displays as the Excl label.
            CustomExposedDropdown(
                value = tipePpnDisplay[state.inputTipePpn] ?: "PPN Excl (harga + PPN)",
                label = "Tipe PPN",
                options = tipePpnLabels,
                onOptionSelected = { label ->
                    val idx = tipePpnLabels.indexOf(label)
                    if (idx >= 0) {
                        // idx is -1 when the chosen label is not in the list, and then nothing is
                        // sent.
                        viewModel.onTipePpnChange(tipePpnValues[idx])
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                supportingText = "Included = harga sudah termasuk PPN. Excluded = harga + PPN terpisah.",
            )

        }
    }
}

// Summary row with the faktur actions, and the handlers that pass the BG and
// bank field changes to the view model.
@Composable
internal fun ReturBeliSummaryRowContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    supplierTerpilih: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap)
    ) {
        // The cancel button appears only while a faktur is chosen, and it clears the choice by
        // passing null.
        if (state.fakturPotong != null) {
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { viewModel.onFakturPotongSelected(null) },
                contentDescription = "Batalkan pilihan faktur",
                iconSize = 28.dp,
                tooltip = "Batalkan pilihan faktur"
            )
        }
        // Opening the faktur picker only makes sense once a supplier is chosen
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = {
                if (supplierTerpilih) {
                    // Without a supplier the search button stays visible, but clicking it does
                    // nothing.
                    viewModel.bukaPilihFaktur()
                }
            },
            contentDescription = "Cari faktur",
            tint = MaterialTheme.colorScheme.primary,
            tooltip = "Cari faktur belum lunas"
        )
    }
}

/**
 * These handlers pass the BG and bank text straight to the matching view model setters, unchanged.
 */
internal fun noBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onNoBGChange(text)
}

internal fun bankBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onBankBGChange(text)
}

internal fun tglBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onTglBGChange(text)
}

internal fun jatuhTempoBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onJatuhTempoBGChange(text)
}

internal fun bankChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onBankChange(text)
}

// Main body of the retur beli screen. It lays out the history list or the input, cart,
// info and summary sections, depending on the two-pane setting and the history toggle.
@Composable
internal fun ReturBeliScreenContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    padding: PaddingValues,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    useTwoPane: Boolean,
    isWideScreenState: State<Boolean>,
    showScanner: MutableState<Boolean>,
    showCariSupplier: MutableState<Boolean>,
    showSupplierScanner: MutableState<Boolean>,
    fokusSupplier: MutableState<Boolean>,
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    scope: CoroutineScope
) {
    // Reading the State by delegation subscribes this composable, so a change in screen width
    // recomposes it.
    val isWideScreen by isWideScreenState
    // The root box owns mainFocus and the shortcut handler. focusRequester comes before focusable
    // so that requestFocus reaches this box. onPreviewKeyEvent runs on the way down to the focused
    // child, so screen shortcuts are checked before any field sees the key.
    Box(
        modifier = Modifier.padding(padding).fillMaxSize().focusRequester(mainFocus).onPreviewKeyEvent(onKeyEvent).focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        if (useTwoPane) {
            // In two-pane mode the history list replaces the whole content area.
            if (state.showList) {
                // A missing historyResult shows as an empty list with a total count of 0. Filters,
                // search, paging and row actions map straight onto view model methods. onToggle
                // and onRestore pass showRiwayat = true. Refresh launches muatRiwayatAkhirny in
                // the given scope, outside the click handler.
                ReturBeliHistoryList(
                    items = state.historyResult?.items ?: emptyList(),
                    expandedNoTrx = state.expandedNoTrx,
                    expandedDetails = state.expandedDetails,
                    historyDateFilter = state.historyDateFilter,
                    historyDateOptions = state.historyDateOptions,
                    onDateFilterChange = viewModel::AksiReturBeliLimaPuluhSembilan,
                    historyStartDate = state.historyStartDate,
                    historyEndDate = state.historyEndDate,
                    onDateRangeChange = viewModel::AksiReturBeliEmpatPuluhEnamRampung,
                    onSupplierChange = viewModel::AksiReturBeliEmpatPuluhEnam,
                    searchTerm = state.searchTerm,
                    onSearch = viewModel::AksiReturBeliTigaPuluhEmpat,
                    onRefresh = { scope.launch { viewModel.muatRiwayatAkhirny() } },
                    tampilkanYangDihapus = state.tampilkanYangDihapus,
                    onTampilkanDihapusChange = viewModel::AksiReturBeliEmpatPuluhTujuh,
                    onToggle = { head -> viewModel.AksiReturBeliEmpatPuluhSembilan(head, showRiwayat = true) },
                    onRestore = { head -> viewModel.AksiRestoreHeadById(head, showRiwayat = true) },
                    onExpand = viewModel::AksiReturBeliTujuhPuluhSatu,
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    totalSum = state.totalSum,
                    totalCount = state.historyResult?.totalCount ?: 0,
                    currentPage = state.currentPage,
                    pageSize = state.historyPageSize,
                    onPageChange = viewModel::AksiReturBeliTigaPuluhTiga,
                    onPageSizeChange = viewModel::AksiReturBeliPuluhSatu
                )
            } else {
                // Input view in two panes: the left column has weight 2 and the right has weight
                // 1, so they take two thirds and one third of the width. Outer padding is added
                // only on wide screens.
                Row(
                    modifier = Modifier.fillMaxSize().padding(if (isWideScreen) CommonUiDimens.spacingMd else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top
                ) {
                    // Left column: the input form on top and the cart below. The input section is
                    // forced to its wide layout here, whatever isWideScreen says.
                    Column(modifier = Modifier.weight(2f), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), horizontalAlignment = Alignment.Start) {
                        ReturBeliInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            isWide = true,
                            onPickerRequest = { showScanner.value = true }
                        )
                        // weight(1f) gives the cart the height the input card leaves free in the
                        // column. Quantity edits go to AksiReturBeliDuaPuluhDuaKeduaBelas.
                        ReturBeliCartSection(
                            state = state,
                            viewModel = viewModel,
                            onQtyChange = viewModel::AksiReturBeliDuaPuluhDuaKeduaBelas,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Right column: transaction info and summary. The supplier callbacks write
                    // into the screen's MutableState flags.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), horizontalAlignment = Alignment.Start) {
                        ReturBeliInfoSection(
                            state = state,
                            viewModel = viewModel,
                            onRequestCariSupplier = { showCariSupplier.value = true },
                            onRequestScannerSupplier = { showSupplierScanner.value = true },
                            onRequestFokusSupplier = { fokusSupplier.value = it }
                        )
                        ReturBeliSummarySection(state = state, viewModel = viewModel)
                    }
                }
            }
        } else {
            // Single-column order is info, input, cart, summary. Horizontal padding uses the
            // spacing token on wide screens and the StrukTokens gutter otherwise.
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = if (isWideScreen) CommonUiDimens.spacingMd else StrukTokens.gutter),
                verticalArrangement = Arrangement.spacedBy(StrukTokens.gap),
                horizontalAlignment = Alignment.Start
            ) {
                ReturBeliInfoSection(
                    state = state,
                    viewModel = viewModel,
                    onRequestCariSupplier = { showCariSupplier.value = true },
                    onRequestScannerSupplier = { showSupplierScanner.value = true },
                    onRequestFokusSupplier = { fokusSupplier.value = it }
                )
                // In this branch the input layout follows isWideScreen instead of being forced
                // wide.
                ReturBeliInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWide = isWideScreen,
                    onPickerRequest = { showScanner.value = true }
                )
                // The cart's weight lets it stretch into the height left over between the
                // fixed-size cards.
                ReturBeliCartSection(
                    state = state,
                    viewModel = viewModel,
                    onQtyChange = viewModel::AksiReturBeliDuaPuluhDuaKeduaBelas,
                    modifier = Modifier.weight(1f)
                )
                ReturBeliSummarySection(state = state, viewModel = viewModel)
            }
        }
    }
}

/**
 * Each of these private helpers passes one UI event to a single view model method without changing
 * it.
 */
private fun selectBarang(viewModel: ReturBeliViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

private fun addMultipleBarangs(viewModel: ReturBeliViewModel, items: Map<BarangEntity, Int>) {
    viewModel.addMultipleBarangs(items)
}

/**
 * Handles a scanned product code. The code is written into the input before checkBarang is called,
 * and the scanner is hidden last.
 */
private fun onScannedKode(
    viewModel: ReturBeliViewModel,
    setShowScanner: (Boolean) -> Unit,
    barcode: String
) {
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    setShowScanner(false)
}

/**
 * Supplier search content for a sheet column. Picking a supplier stores its kode through
 * onSupplierChange and then closes the sheet. Dismissing only closes it.
 */
@Composable
internal fun ColumnScope.cariSupplierContent(
    viewModel: ReturBeliViewModel,
    setShowCariSupplier: (Boolean) -> Unit,
) {
    CariSupplier(
        onDismiss = { setShowCariSupplier(false) },
        onSelect = { selectedSupplier ->
            viewModel.onSupplierChange(selectedSupplier.kode)
            setShowCariSupplier(false)
        }
    )
}

/**
 * Unpaid faktur picker. On select, the faktur is looked up by id in listFakturBelumLunas and the
 * list entry is used; if no entry matches, the object from the sheet is used as it is.
 */
@Composable
internal fun ColumnScope.fakturBelumLunasContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    // The empty hint is given only when the list is empty and loading has finished. While
    // memuatFaktur is true the hint is null and the sheet shows its refresh state.
    PilihFakturSheet(
        title = "Faktur Pembelian Belum Lunas",
        items = state.listFakturBelumLunas,
        onSelect = { faktur ->
            val kas = state.listFakturBelumLunas.firstOrNull { it.id == faktur.id }
                ?: faktur
            viewModel.onFakturPotongSelected(kas)
        },
        onDismiss = { viewModel.tutupPilihFaktur() },
        isRefresh = state.memuatFaktur,
        emptyHint = if (state.listFakturBelumLunas.isEmpty() && !state.memuatFaktur) {
            "Tidak ada faktur belum lunas untuk supplier ini."
        } else null
    )
}

/**
 * A scanned supplier barcode is used directly as the supplier code, and then the scanner closes.
 */
private fun onSupplierBarcodeScanned(
    viewModel: ReturBeliViewModel,
    setShowSupplierScanner: (Boolean) -> Unit,
    barcode: String
) {
    viewModel.onSupplierChange(barcode)
    setShowSupplierScanner(false)
}

private fun selectVarian(viewModel: ReturBeliViewModel, varian: BarangVarianEntity) {
    viewModel.selectVarian(varian)
}

private fun selectUnit(viewModel: ReturBeliViewModel, unit: BarangUnitEntity) {
    viewModel.selectUnit(unit)
}

/**
 * Passes the batch number and expiry date on to onBatchDialogSelect.
 */
private fun onBatchSelect(viewModel: ReturBeliViewModel, noBatch: String, tglExpired: String) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}

private fun ignoreChecked(checked: Boolean) {}

/**
 * The checked value is ignored. Each call flips the section with toggleSupplierInfo, so the result
 * depends on the current state, not on the checkbox value.
 */
private fun toggleInfoSection(viewModel: ReturBeliViewModel, checked: Boolean) {
    viewModel.toggleSupplierInfo()
}

private fun onInfoTextIgnored(text: String) {}

private fun onInfoTextIgnoredSecond(text: String) {}

/**
 * Two trailing buttons for the supplier field, scan on the left and search on the right, spaced by
 * trailingIconGap.
 */
@Composable
internal fun infoSectionIconButtons(
    onScanSupplier: () -> Unit,
    onSearchSupplier: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CustomIconButton(
            imageVector = Icons.Default.QrCode,
            onClick = onScanSupplier,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode supplier"
        )
        CustomIconButton(
            imageVector = Icons.Default.Search,
            onClick = onSearchSupplier,
            contentDescription = "Cari",
            tooltip = "Cari supplier"
        )
    }
}

/**
 * Scan and search buttons for products. The search click is wrapped in remember keyed on
 * viewModel, so the same lambda instance is reused across recompositions and replaced only when
 * the view model changes.
 */
@Composable
private fun ReturBeliScanSearchRow(
  viewModel: ReturBeliViewModel,
  onShowScanner: () -> Unit,
) {
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                  CustomIconButton(
                    onClick = onShowScanner,
                    imageVector = Icons.Default.QrCode,
                    contentDescription = "Scan barcode",
                    tooltip = "Scan barcode barang"
                  )
                  Spacer(modifier = Modifier.width(4.dp))
                  val onSearchClick = remember(viewModel) { { viewModel.openFindBarang() } }
                  CustomIconButton(
                    onClick = onSearchClick,
                    tint = MaterialTheme.colorScheme.primary,
                    imageVector = Icons.Default.Search,
                    contentDescription = "Cari",
                    tooltip = "Cari barang"
                  )
  }
}

/**
 * Same pair as ReturBeliScanSearchRow, except the search button keeps the default tint and is
 * described as Cari Barang.
 */
@Composable
private fun ReturBeliScanSearchRowLabeled(
  viewModel: ReturBeliViewModel,
  onShowScanner: () -> Unit,
) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                  CustomIconButton(
                    onClick = onShowScanner,
                    imageVector = Icons.Default.QrCode,
                    contentDescription = "Scan barcode",
                    tooltip = "Scan barcode barang"
                  )
                  Spacer(modifier = Modifier.width(4.dp))
                  val onSearchClick = remember(viewModel) { { viewModel.openFindBarang() } }
                  CustomIconButton(
                    onClick = onSearchClick,
                    imageVector = Icons.Default.Search,
                    contentDescription = "Cari Barang",
                    tooltip = "Cari barang",
                  )
                }
}

/**
 * These helpers ignore the text or keyboard scope they receive. The text-change helpers request
 * Qty focus, the done helpers request Harga focus or call addItem, and checkBarangOnDone runs
 * checkBarang.
 */
private fun focusQtyOnTextChange(viewModel: ReturBeliViewModel, _value: String) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
}

private fun focusHargaOnTextDone(viewModel: ReturBeliViewModel, keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun addItemOnDone(viewModel: ReturBeliViewModel, keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.addItem()
}

private fun ignoreBarcodeChange(_value: String) {}

private fun checkBarangOnDone(viewModel: ReturBeliViewModel, keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.checkBarang()
}

private fun focusQtyOnImeChange(viewModel: ReturBeliViewModel, _value: String) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
}

private fun focusHargaOnImeDone(viewModel: ReturBeliViewModel, @Suppress("UNUSED_PARAMETER") keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun addItemOnImeDone(viewModel: ReturBeliViewModel, @Suppress("UNUSED_PARAMETER") keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.addItem()
}

// Body of the input section composable: the location dropdown, barcode and
// name fields, and the unit, quantity, price and add-item controls, in wide
// and narrow layouts.
@Composable
internal fun ReturBeliInputSectionBody(
    state: ReturBeliState,
    isWideScreen: Boolean,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester
) {
    // tampilLokasi decides whether the location dropdown appears. It passes the session's
    // multiLokasi setting, and whether there is more than one location, to
    // MultiLokasiSetting.inputTampil.
    val sessionManager = LocalSessionManager.current
    val tampilLokasi = MultiLokasiSetting.inputTampil(sessionManager.multiLokasi, state.listLokasi.size > 1)
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The wide layout puts location, code and the read-only name in one row with weights 0.2,
        // 0.6 and 1.4. Without the location, code and name share the row 0.6 to 1.4.
        if (isWideScreen) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (tampilLokasi) {
                    // The options are location codes, the selection is state.selectedLokasi, and a
                    // pick goes to updateLokasi.
                    CustomExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        label = "Lok",
                        options = state.listLokasi.map { it.kode },
                        onValueChange = remember(viewModel) { { viewModel.updateLokasi(it) } },
                        modifier = Modifier.weight(0.2f),
                        fontSize = 14,
                        assistiveText = "Pilih lokasi"
                    )
                }
                // The code field drives the suggestion list. Down autocompletes and moves the
                // highlight, Up only moves it, and both consume the key. The IME Next action picks
                // the item through selectItemBarang.
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = remember(viewModel) { { viewModel.updateInputKodeBrg(it) } },
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                when (keyEvent.key) {
                                    Key.DirectionDown -> {
                                        // The autocomplete runs before the move, so it uses the
                                        // highlight as it was before this key press.
                                        viewModel.autoCompleteWithHighlighted()
                                        viewModel.moveHighlightDown(); true
                                    }
                                    Key.DirectionUp -> {
                                        viewModel.moveHighlightUp(); true
                                    }
                                    else -> false
                                }
                            } else false
                        } }),
                    trailingIcon = {
                        CustomIconButton(
                            icon = Icons.Default.QrCodeScanner,
                            onClick = onShowScanner,
                            contentColor = MaterialTheme.colorScheme.primary,
                            contentDescription = "Scan barcode secara fisik"
                        )
                    },
                    keyboardActions = KeyboardActions(onNext = { viewModel.selectItemBarang() }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    assistiveText = "Scan atau ketik barcode/nama barang"
                )
                // Read-only copy of the selected product's name, empty when nothing is selected.
                // Only the wide layout has this field; the narrow one prints the name as text
                // below.
                CustomInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = {},
                    label = "Nama Barang",
                    modifier = Modifier.weight(1.4f),
                    readOnly = true,
                    assistiveText = "Nama barang terpilih"
                )
            }
        } else {
            // Narrow layout: location at weight 0.35 and the code field at 1, with the same key
            // handling as the wide row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (tampilLokasi) {
                    CustomExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        label = "Lok",
                        options = state.listLokasi.map { it.kode },
                        onValueChange = remember(viewModel) { { viewModel.updateLokasi(it) } },
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14,
                        assistiveText = "Pilih lokasi"
                    )
                }
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = remember(viewModel) { { viewModel.updateInputKodeBrg(it) } },
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                when (keyEvent.key) {
                                    Key.DirectionDown -> {
                                        viewModel.autoCompleteWithHighlighted()
                                        viewModel.moveHighlightDown(); true
                                    }
                                    Key.DirectionUp -> {
                                        viewModel.moveHighlightUp(); true
                                    }
                                    else -> false
                                }
                            } else false
                        } }),
                    trailingIcon = {
                        CustomIconButton(
                            icon = Icons.Default.QrCodeScanner,
                            onClick = onShowScanner,
                            contentColor = MaterialTheme.colorScheme.primary,
                            contentDescription = "Scan barcode secara fisik"
                        )
                    },
                    keyboardActions = KeyboardActions(onNext = { viewModel.selectItemBarang() }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    assistiveText = "Scan atau ketik barcode/nama barang"
                )
            }
        }
        // Unit, quantity and price inputs appear only once a product is selected. The unit options
        // are built from the product's base satuan and listMultiPrice and come back as a pair:
        // display labels and the matching values.
        if (state.selectedBarang != null) {
            val (satuanOptions, satuanValues) = buildSatuanDropdownOptions(
                baseSatuan = state.selectedBarang.satuan,
                listMultiPrice = state.listMultiPrice
            )
            // The narrow layout has no name field, so the selected name is printed here in bold.
            if (!isWideScreen) {
                Text(
                    text = state.selectedBarang.nama ?: "",
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A unit choice is stored through updateSatuan2. Done and Tab both move the
                    // focus target to Qty.
                    CustomExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        label = "Satuan",
                        options = satuanOptions,
                        optionValues = satuanValues,
                        onValueChange = remember(viewModel) { { viewModel.updateSatuan2(it) } },
                        modifier = Modifier.weight(0.4f),
                        focusRequester = satuanFocus,
                        onDone = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        onTabNext = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        assistiveText = "Pilih satuan barang"
                    )

                    // ingatTeksAngka takes the state's quantity text and the update callback, and
                    // returns the text to show together with its change handler. The field
                    // displays it with thousand separators, aligned right.
                    val (qtyText, onQtyChange) = ingatTeksAngka(
                        state.inputQty,
                        remember(viewModel) { { valCode ->
                            viewModel.updateInputQty(valCode)
                        } }
                    )
                    // Tab on Qty is intercepted and moves the focus target to Harga, the same as
                    // the IME Next action. Both paths go through the view model's focus state
                    // instead of the default focus order.
                    CustomInput(
                        value = qtyText, onValueChange = onQtyChange,
                        label = "Qty",
                        modifier = Modifier.weight(0.3f).focusRequester(qtyFocus)
                            .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Tab) {
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
                                    true
                                } else false
                            } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End, assistiveText = "Jumlah barang retur"
                    )

                    val (hargaText, onHargaChange) = ingatTeksAngka(
                        state.inputHarga,
                        remember(viewModel) { { viewModel.updateInputHarga(it) } }
                    )

                    // Tab on the price field jumps back to Qty, so Tab cycles between quantity and
                    // price. Done calls handleEnterOnHarga.
                    CustomInput(
                        value = hargaText, onValueChange = onHargaChange,
                        label = "Harga Retur",
                        modifier = Modifier.weight(0.5f).focusRequester(hargaFocus).onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                if (keyEvent.key == Key.DirectionDown) {
                                    // Down autocompletes only when a suggestion is highlighted and
                                    // at least one suggestion has a positive second value that
                                    // isKodeBarangDuplicate does not flag. The highlight moves
                                    // down either way.
                                    if (viewModel.highlightedSuggestionIndex >= 0 && viewModel.listSuggest.any { it.second > 0 && !viewModel.isKodeBarangDuplicate(it.second) }) {
                                        viewModel.autoCompleteWithHighlighted()
                                    }
                                    viewModel.moveHighlightDown()
                                    true
                                } else if (keyEvent.key == Key.Tab) {
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
                                    true
                                } else false
                            } else false
                        } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.handleEnterOnHarga() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        assistiveText = "Harga retur per satuan"
                    )
                    // TAMBAH adds the current entry to the cart through addItem. In the narrow
                    // layout an icon button does the same.
                    CustomButton(
                        text = "TAMBAH", onClick = remember(viewModel) { { viewModel.addItem() } }, modifier = Modifier,
                        leadingIcon = Icons.Default.AddCircle,
                        contentDescription = "Tambah item ke keranjang",
                    )
                }
            } else {
                // The narrow layout splits the form into two rows: unit and quantity at weights 1
                // and 0.7, then price with an add icon.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CustomExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        label = "Satuan",
                        options = satuanOptions,
                        optionValues = satuanValues,
                        onValueChange = remember(viewModel) { { viewModel.updateSatuan2(it) } },
                        modifier = Modifier.weight(1f),
                        focusRequester = satuanFocus,
                        onDone = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        onTabNext = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        assistiveText = "Pilih satuan barang"
                    )
                    val (qtyText, onQtyChange) = ingatTeksAngka(
                        state.inputQty,
                        remember(viewModel) { { valCode ->
                            viewModel.updateInputQty(valCode)
                        } }
                    )
                    CustomInput(
                        value = qtyText, onValueChange = onQtyChange, label = "Qty",
                        modifier = Modifier.weight(0.7f).focusRequester(qtyFocus)
                            .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Tab) {
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
                                    true
                                } else false
                            } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End, assistiveText = "Jumlah barang retur"
                    )
                }

                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val (hargaText, onHargaChange) = ingatTeksAngka(
                        state.inputHarga,
                        remember(viewModel) { { viewModel.updateInputHarga(it) } }
                    )
                    // Same key handling as the wide price field: Down may autocomplete and then
                    // moves the highlight, Tab returns to Qty, and Done calls handleEnterOnHarga.
                    CustomInput(
                        value = hargaText, onValueChange = onHargaChange, label = "Harga Retur",
                        modifier = Modifier.weight(1f).focusRequester(hargaFocus).onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                if (keyEvent.key == Key.DirectionDown) {
                                    if (viewModel.highlightedSuggestionIndex >= 0 && viewModel.listSuggest.any { it.second > 0 && !viewModel.isKodeBarangDuplicate(it.second) }) {
                                        viewModel.autoCompleteWithHighlighted()
                                    }
                                    viewModel.moveHighlightDown()
                                    true
                                } else if (keyEvent.key == Key.Tab) {
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
                                    true
                                } else false
                            } else false
                        } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.handleEnterOnHarga() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        assistiveText = "Harga retur per satuan"
                    )
                    CustomIconButton(
                        icon = Icons.Default.AddCircle, onClick = remember(viewModel) { { viewModel.addItem() } },
                        tooltip = "Tambah",
                        contentColor = MaterialTheme.colorScheme.primary,
                        contentDescription = "Tambah item ke keranjang"
                    )
                }
            }
        }
    }
}

// Body of the summary section: the summary surface, tax rows, payment method tabs,
// the invoice deduction picker, the BG fields, the EDC bank and the save button.
@Composable
internal fun ReturBeliSummaryBody(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    Column(
        modifier = Modifier.padding(StrukTokens.gap),
        verticalArrangement = Arrangement.spacedBy(StrukTokens.gap),
        horizontalAlignment = Alignment.Start
    ) {
        // The summary surface uses isianTegas on the primary container color. It gets a 1 dp glass
        // border only when the glass dark style is on.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(StrukTokens.cornerSm),
            color = isianTegas(MaterialTheme.colorScheme.primaryContainer),
            border = if (isGlassDark()) {
                androidx.compose.foundation.BorderStroke(1.dp, glassBorderColor)
            } else {
                null
            }
        ) {
            SummarySurfaceContent(state = state)
        }

        // The DPP and PPN rows appear only for a positive ppnRate. The rate label truncates with
        // toInt, so 11.0 shows as 11% and 11.5 also shows as 11%.
        if (state.ppnRate > 0.0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "PPN (${state.ppnRate.toInt()}%)",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    formatCurrency(state.ppnAmount),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        // Three payment tabs. With no metodeBayar set, the Tunai tab is shown as selected. The tab
        // weights 0.9 : 1.5 : 1.3 make Non-Tunai and Potong Nota wider than Tunai.
        val metodePembelianTabs = listOf(
            ModernTabItem(
                id = "tunai",
                label = "Tunai",
                icon = Icons.Default.Payments
            ),
            ModernTabItem(
                id = "non_tunai",
                label = "Non-Tunai",
                icon = Icons.Default.CreditCard
            ),
            ModernTabItem(
                id = "potong_nota",
                label = "Potong Nota"
            )
        )

        // Tab picks go through ReturBeliTabSelected with the chosen tab id.
        ModernTab(
            items = metodePembelianTabs,
            selectedId = state.metodeBayar ?: "tunai",
            onSelected = { ReturBeliTabSelected(viewModel, it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            false,
            false,
            tabWeights = mapOf("tunai" to 0.9f, "non_tunai" to 1.5f, "potong_nota" to 1.3f)
        )

        // In potong nota mode the user picks a source faktur of the current supplier and sees how
        // much of it remains after this return.
        if (state.metodeBayar == "potong_nota") {
            // A supplier counts as chosen only when its code is non-blank and not 000, the value
            // the info section shows when no supplier is set.
            val supplierTerpilih = !state.returHead.supplier.isNullOrBlank() &&
                state.returHead.supplier != "000"
            // Empty until a faktur has been picked.
            val fakturAsalLabel = state.fakturPotong?.noTrx.orEmpty()
            // The field cannot be typed into. The click and FakturKeyEventHandler open the picker,
            // and the click is disabled until a supplier is chosen. The placeholder checks for a
            // supplier first, then for loading.
            CustomInput(
                value = fakturAsalLabel,
                onValueChange = { FakturAsalChanged(it) },
                label = "Faktur Asal (Potong Nota)",
                isReadOnly = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent(FakturKeyEventHandler(supplierTerpilih, viewModel))
                    .clickable(enabled = supplierTerpilih) { viewModel.bukaPilihFaktur() },
                placeholder = when {
                    !supplierTerpilih -> "Pilih supplier dulu"
                    state.memuatFaktur -> "Memuat faktur…"
                    else -> "Ketuk untuk memilih faktur"
                },
                supportingText = "Pilih faktur pembelian supplier ini yang hutangnya dipotong — " +
                    "daftar faktur belum lunas",
                trailingIcon = { FakturAsalTrailingContent(state, viewModel, supplierTerpilih) }
            )
            // Informasi Sisa Faktur (tampil setelah faktur dipilih)
            state.fakturPotong?.let { faktur ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both dates are shortened with tanggalFakturRingkas before display.
                        Text(
                            "Tanggal: ${snr.keikopos.feature.shared.tanggalFakturRingkas(faktur.tanggal)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            "Jatuh Tempo: ${snr.keikopos.feature.shared.tanggalFakturRingkas(faktur.jatuhTempo)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "Total: ${formatThousandSeparator(faktur.total)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            "Sisa Faktur: ${formatThousandSeparator(faktur.sisa)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("Sisa Setelah Potong:", style = MaterialTheme.typography.labelSmall)
                        // Remaining balance after this return, clamped at zero. Sisa 500,000 with
                        // totalBayar 200,000 shows 300,000; with totalBayar 650,000 it shows 0
                        // instead of a negative amount.
                        Text(
                            formatThousandSeparator((faktur.sisa - state.totalBayar).coerceAtLeast(0.0)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Field BG muncul saat metode bayar = BG
        if (state.metodeBayar == "bg") {
            // BG number and bank sit on one row, the two dates on the next. Each edit goes
            // straight to its view model setter.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CustomInput(
                    value = state.noBG ?: "",
                    onValueChange = { BgNoChanged(viewModel, it) },
                    label = "No. BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Nomor Bilyet Giro"
                )

                CustomInput(
                    value = state.bankBG ?: "",
                    onValueChange = { BgBankChanged(viewModel, it) },
                    label = "Bank BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Nama bank penerbit BG"
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CustomInput(
                    value = state.tglBG ?: "",
                    onValueChange = { TanggalBgChanged(viewModel, it) },
                    label = "Tanggal BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Tanggal BG (yyyy-MM-dd)"
                )

                CustomInput(
                    value = state.jatuhTempoBG ?: "",
                    onValueChange = { JatuhTempoBgChanged(viewModel, it) },
                    label = "Jatuh Tempo BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Jatuh tempo BG (yyyy-MM-dd)"
                )
            }
        }

        // The bank dropdown appears only when isCardPayment is true. Its options come from
        // viewModel.availableBanks, and the current choice is read from returHead.bank.
        val isCardPayment = state.isCardPayment
        if (isCardPayment) {
            val availableBanks = viewModel.availableBanks

            CustomExposedDropdown(
                value = state.returHead.bank ?: "",
                label = "Bank (EDC)",
                options = availableBanks,
                onOptionSelected = { BankEdcChanged(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                supportingText = "Pilih bank untuk pembayaran non-tunai"
            )
        }

        // Save is disabled while the cart is empty and shows a loading state while isSaving is
        // true.
        val isSaving = state.isSaving
        val hasCartItems = state.cartItems.isNotEmpty()

        CustomButton(
            text = "SIMPAN TRANSAKSI",
            onClick = { viewModel.saveTransaction() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            isLoading = isSaving,
            enabled = hasCartItems,
            containerColor = StrukPalette.primaryAction,
            contentColor = StrukPalette.onPrimaryAction
        )
    }
}
