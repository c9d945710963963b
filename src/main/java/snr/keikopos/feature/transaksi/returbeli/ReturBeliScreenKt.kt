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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturBeliScreen(
    onBack: () -> Unit
) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is rebuilt only when the repository switcher changes; a new session manager
    // alone keeps the existing instance and its state.
    val viewModel = remember(repositorySwitcher) { ReturBeliViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()
    val profile by AppState.responsiveProfileState
    val useTwoPane = profile.supportsDenseLandscape

    // Back behaves like Escape: it closes the history list first and leaves the screen only when
    // the list is hidden.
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
    var showScanner by remember { mutableStateOf(false) }
    var showCariSupplier by remember { mutableStateOf(false) }
    var showSupplierScanner by remember { mutableStateOf(false) }
    var fokusSupplier by remember { mutableStateOf(false) }

    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            ReturBeliState.FocusTarget.Barcode -> {
                // Focus moves only when a hardware keyboard is reported, so on touch-only devices
                // no field takes focus by itself.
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
        // Clears the request after handling it, so the same target can be requested again later.
        // Skipping None and null keeps the reset from re-running the effect endlessly.
        if (state.focusRequesterTarget != ReturBeliState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Only KeyDown is handled, so one press acts once. Key-up and unlisted keys return false and
    // pass through.
    val onKeyEvent = { event: KeyEvent ->
        if (event.type != KeyEventType.KeyDown) false else {
            when (event.key) {
                Key.Escape -> {
                    if (state.showList) viewModel.toggleView() else onBack()
                    true
                }
                Key.F5 -> {
                    // F5 is consumed while the history list is shown but does nothing there.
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
                    if (state.showList) viewModel.toggleView() else viewModel.newTransaction()
                    true
                }
                Key.B -> {
                    // Ctrl+B opens the batch dialog for the last cart item. The non-empty check
                    // keeps the index at zero or above. A missing company or any other business
                    // type returns false, so the key is not consumed.
                    if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                        val tipeUsaha = sessionManager.getCurrentPerusahaan()?.tipeUsaha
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

    // showSnackbar suspends until the snackbar closes, so the message is consumed only afterwards.
    // The same text set again while still unconsumed does not restart the effect.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeToast()
        }
    }

    LaunchedEffect(state.showList) {
        if (!state.showList) {
            // The 300 ms wait gives the layout switched in by showList time to attach its
            // FocusRequester before focus is requested.
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // The history appears as a separate sheet only in the single-pane layout.
    if (!useTwoPane && state.showList) {
        ReturBeliHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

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

    FindBarangModal(
        state.showFindBarangModal,
        state.selectedLokasi,
        { viewModel.closeFindBarang() },
        {
            // Single picks go through tambahBarang. The trailing lambda receives the multi-select
            // result.
            viewModel.tambahBarang(it)
        },
        true) {
        viewModel.tambahBarangMulti(it)
    }

    AuthorizationDialog(
        state.authState,
        viewModel::onAuthUserSelected,
        viewModel::onAuthPasswordChange,
        viewModel::confirmAuth,
        viewModel::closeAuth
    )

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

    if (showCariSupplier) {
        // skipPartiallyExpanded makes the sheet open fully expanded, never half height.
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

    if (state.showPilihFaktur) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // On wide screens the invoice picker is capped at 60% width. Otherwise it spans the full
        // width.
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

    if (showSupplierScanner) {
        ScannerDialog(
            onDismiss = { showSupplierScanner = false },
            onCodeScanned = { barcode ->
                showSupplierScanner = false
                viewModel.filterSupplier(barcode) { showSupplierScanner = true }
            }
        )
    }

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
        // This excludes units used by any cart line, not just lines of the selected product. Lines
        // without a unitId exclude nothing.
        val unitsAlreadyInCart = state.cartItems.mapNotNull { it.unitId }.toSet()
        val availableUnits = state.unitOptions.filter { it.id !in unitsAlreadyInCart }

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

@Composable
private fun RBToast(snackbarData: SnackbarData, state: ReturBeliState) {
    // The full-size box with BottomEnd alignment pins the snackbar to the bottom-right corner.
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
            dismissAction = {
                IconButton(onClick = { snackbarData.dismiss() }) {
                    Icon(Icons.Default.Close, "Tutup")
                }
            }
        )
    }
}
