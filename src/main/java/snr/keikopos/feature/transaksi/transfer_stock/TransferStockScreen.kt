package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.PopupCariBarang
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.AppStandardSnackbar
import snr.keikopos.global.CommonIcons
import snr.keikopos.global.CommonRadaRecordAddToolbar
import snr.keikopos.global.CommonRadaRecordToolbar
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.isDarkTheme
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat

/** Opsi urutan untuk Riwayat (kolom fixed). */
private val OPSI_URUT_TRANSFER = listOf(
    "tanggal" to "Tanggal",
    "noTrx" to "No. Transaksi",
    "asal" to "Lokasi Asal",
    "tujuan" to "Lokasi Tujuan",
    "item" to "Total Item",
    "user" to "User"
)

/** Pembanding riwayat transfer per kunci urutan pada [OPSI_URUT_TRANSFER]. */
private fun pembandingTransfer(terminalId: String): Map<String, Comparator<TransferStockHeadModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noTrx" to Comparator { a, b -> bandingNomorTransaksi(a.noTrx, b.noTrx, terminalId) },
    "asal" to pembandingTeksRiwayat { it.lokasiAsal },
    "tujuan" to pembandingTeksRiwayat { it.lokasiTujuan },
    "item" to pembandingAngkaRiwayat { it.totalItem },
    "user" to pembandingTeksRiwayat { it.createdBy }
)

/**
 * Layar transfer stok antar lokasi: form input barang, keranjang, riwayat transfer
 * serta dialog konfirmasi dan pemilih barang/varian/satuan.
 */
@Composable
fun TransferStockScreen(
    onBack: () -> Unit
) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    // The view model is keyed on repositorySwitcher only. A new switcher builds a fresh instance,
    // while a change of sessionManager alone keeps the existing view model.
    val viewModel: TransferStockViewModel = remember(repositorySwitcher) {
        TransferStockViewModel(
            repositorySwitcher = repositorySwitcher,
            sessionManager = sessionManager
        )
    }

    val state = viewModel.state
    // The screen width decides three things: whether the cart sits in a right-hand panel or inside
    // the form card, the outer padding, and the width of the search sheet.
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Sheet & dialog visibility
    var showCariBarang by remember { mutableStateOf(false) }
    // The search sheet and scanner flags are local UI state, not view model state, so they reset
    // whenever this screen leaves composition.
    var showScanner by remember { mutableStateOf(false) }

    // With skipPartiallyExpanded set, the search sheet opens straight to full height with no
    // half-height stop.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    // Focus requesters
    val focusKodeRequester = remember { FocusRequester() }
    val focusQtyRequester = remember { FocusRequester() }
    val focusSatuanRequester = remember { FocusRequester() }
    val focusMainRequester = remember { FocusRequester() }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // Fires once, when the whole screen leaves composition, not on recompositions.
        onDispose { viewModel.onDispose() }
    }

    // BackHandler
    BackHandler { onBack() }

    // Key event handler: Escape menutup layar
    val onKeyEvent = remember(onBack) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                // Escape leaves the screen the same way as the system back and the app bar arrow.
                onBack()
                // Returning true consumes the key, so focused children never receive Escape. All
                // other keys return false and pass through.
                true
            } else {
                false
            }
        }
    }

    // Focus management
    LaunchedEffect(state.focusRequesterTarget) {
        // None means no focus request is pending.
        if (state.focusRequesterTarget != FocusTarget.None) {
            // The short delay lets the target field be composed and attached before focus is
            // requested.
            kotlinx.coroutines.delay(100.milliseconds)
            // requestFocus throws when its requester is not attached to a composed node, for
            // example while the history list replaces the form. That failure is ignored.
            try {
                when (state.focusRequesterTarget) {
                    FocusTarget.Kode -> focusKodeRequester.requestFocus()
                    FocusTarget.Satuan -> focusSatuanRequester.requestFocus()
                    FocusTarget.Qty -> focusQtyRequester.requestFocus()
                    // Unreachable because of the guard above, but needed for an exhaustive when.
                    FocusTarget.None -> {}
                }
            } catch (_: Exception) {}
            // Runs whether or not the focus request succeeded, so the pending target is always
            // handed back to the view model.
            viewModel.resetFocus()
        }
    }

    // Initial focus
    LaunchedEffect(Unit) {
        // Initial focus waits 200 ms and then one frame, so the code field exists before focus
        // moves to it.
        kotlinx.coroutines.delay(200.milliseconds)
        try {
            androidx.compose.runtime.withFrameNanos {}
            focusKodeRequester.requestFocus()
        } catch (_: Exception) {}
    }

    // Show toast
    LaunchedEffect(state.toastMessage) {
        // A null message shows nothing. showSnackbar suspends until the snackbar is dismissed. If
        // toastMessage changes meanwhile, this effect is cancelled and the old message is never
        // consumed here.
        state.toastMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            // Consumed only after the snackbar has closed. Until then, the same message cannot
            // retrigger this effect.
            viewModel.consumeToast()
        }
    }

    // =========================================================================
    // UI
    // =========================================================================
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusMainRequester)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // The root Box is focusable and uses onPreviewKeyEvent, so it sees Escape before any child
        // field handles the key.
        Column(modifier = Modifier.fillMaxSize()) {

            CommonTopAppBar(
                title = "Transfer Stock",
                subtitle = "Mutasi stok antar gudang/cabang",
                onBackClick = onBack,
                actions = {
                    IconButton(onClick = { viewModel.openHistory() }) {
                        Icon(
                            CommonIcons.History,
                            contentDescription = "Riwayat",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                    IconButton(onClick = { viewModel.toggleTheme() }) {
                        Icon(
                            if (isDarkTheme()) CommonIcons.LightMode else CommonIcons.DarkMode,
                            contentDescription = "Toggle Theme",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            )

            // History replaces the whole form rather than overlaying it, so the form's focus
            // requesters are detached while history is open.
            if (state.showHistory) {
                // ── RIWAYAT TRANSFER ──
                TransferStockHistoryList(
                    historyList = state.historyList,
                    historyDetails = state.historyDetails,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = viewModel::onHistorySearchQueryChange,
                    dateFilter = state.historyDateFilter,
                    onDateFilterChange = viewModel::onHistoryDateFilterChange,
                    onExpand = viewModel::onHistoryExpand,
                    onEdit = viewModel::editHistory,
                    onConfirmDelete = viewModel::confirmDeleteHistory,
                    onUndelete = viewModel::undeleteHistory,
                    onReprint = viewModel::reprintHistory,
                    showDeleted = state.tampilkanYangDihapus,
                    onShowDeletedChange = viewModel::onTampilkanYangDihapusChange,
                    modifier = Modifier.weight(1f)
                )
            } else {
                // ── FORM TRANSFER ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(if (isWideScreen) CommonUiDimens.spacingMd else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top
                ) {
                    // ── PANEL KIRI: Form Transfer (Lokasi + Input + Cart) ──
                    CommonSurfaceCard(
                        modifier = Modifier
                            .weight(if (isWideScreen) 0.4f else 1f)
                            .then(if (isWideScreen) Modifier.fillMaxHeight() else Modifier.wrapContentHeight())
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {

                            // Row 0: Header lokasi (asal → tujuan)
                            LocationHeader(
                                lokasiAsalList = state.lokasiAsalList,
                                lokasiTujuanList = state.lokasiTujuanList,
                                selectedAsal = state.selectedLokasiAsal,
                                selectedTujuan = state.selectedLokasiTujuan,
                                lokasiAsalText = state.lokasiAsal,
                                lokasiTujuanText = state.lokasiTujuan,
                                onAsalChange = viewModel::onLokasiAsalChange,
                                onTujuanChange = viewModel::onLokasiTujuanChange
                            )

                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp
                            )

                            // Row 1a: Toolbar atas (Kode + Enter, scan, cari, Enter)
                            CommonRadaRecordToolbar(
                                inputValue = state.kodeBarang,
                                onInputChange = viewModel::onKodeBarangKeyPress,
                                onEnter = { viewModel.tambahSatuPerSatu(state.kodeBarang) },
                                placeholder = "Ketikkan barcode lalu Enter...",
                                onSearchClick = { showCariBarang = true },
                                onScanClick = { showScanner = true },
                                sessionManager = sessionManager,
                                focusRequester = focusKodeRequester
                            )

                            // Row 1b: Toolbar bawah (Varian + Satuan + pembatas | Qty + ENTER)
                            CommonRadaRecordAddToolbar(
                                varianDisplay = state.namaVarianDisplay.ifBlank { state.selectedVarianId },
                                showVarianDropdown = state.namaVarianDisplay.isNotBlank(),
                                hasVarianOptions = state.varianOptions.isNotEmpty(),
                                hasAnyVarian = state.namaVarianDisplay.isNotBlank() || state.varianOptions.isNotEmpty() || state.selectedVarianId.isNotBlank(),
                                canOpenVarianPicker = state.activeBarang != null,
                                onVarianClick = viewModel::showVarianSelector,
                                satuanValue = state.satuanList.getOrElse(state.selectedSatuanIndex) { "" },
                                satuanList = state.satuanList,
                                selectedSatuanIndex = state.selectedSatuanIndex,
                                onSatuanSelected = viewModel::onSatuanChange,
                                qtyValue = state.qty,
                                onQtyChange = viewModel::onQtyChange,
                                onEnter = viewModel::tambahItem,
                                focusQty = focusQtyRequester,
                                focusSatuan = focusSatuanRequester,
                                focusVarian = null, // Varian tidak memerlukan focus requester eksternal di TransferStockScreen
                                onSatuanClick = { showCariBarang = true },
                                showQtyControls = true
                            )

                            HorizontalDivider(thickness = 1.dp)

                            // Row 2: Keranjang barang (layar sempit; layar lebar di panel kanan)
                            if (!isWideScreen) {
                                // Only one cart is ever composed. The narrow layout shows it
                                // inside the form card, and the wide layout shows it in the right
                                // panel.
                                CartSection(
                                    state = state,
                                    onQtyChange = { index -> viewModel.updateItemQty(index) },
                                    onSatuanChange = { index -> viewModel.updateItemSatuanIndex(index) },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }

                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp
                            )

                            // Row 3: Total + Tombol Transfer
                            TransferFooter(state = state, onTransfer = viewModel::transferStock)
                        }
                    }

                    // ── PANEL KANAN: Keranjang Visual (khusus layar lebar) ──
                    if (isWideScreen) {
                        // Weight 0.6 here against 0.4 on the form card splits the row 40/60.
                        CartSection(
                            state = state,
                            onQtyChange = { index -> viewModel.updateItemQty(index) },
                            onSatuanChange = { index -> viewModel.updateItemSatuanIndex(index) },
                            modifier = Modifier
                                .weight(0.6f)
                                .fillMaxHeight()
                        )
                    }
                }
            }
        }

        // Snackbar
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = CommonUiDimens.spacingMd)
        ) {
            // The success style is read from the current state on each recomposition, not captured
            // when the message was queued.
            AppStandardSnackbar(data = it, isSuccess = state.isToastSuccess)
        }

        // Dialog konfirmasi hapus item
        if (state.showConfirmDelete) {
            // onDismiss is a no-op. The dialog disappears only when executeDelete or cancelDelete
            // clears showConfirmDelete in the view model.
            CustomDialog(
                title = "Hapus Barang",
                message = "Yakin ingin menghapus barang dari daftar?",
                onConfirm = viewModel::executeDelete,
                onDismiss = { },
                onCancel = viewModel::cancelDelete,
                confirmText = "HAPUS",
                cancelText = "Batal",
                dialogType = DialogType.QUESTION
            )
        }

        // Dialog konfirmasi hapus riwayat transfer
        if (state.showConfirmDeleteHistory) {
            // A null deleteHistoryTarget leaves the transaction number blank in the message.
            CustomDialog(
                title = "Hapus Transaksi",
                message = "Yakin ingin menghapus transaksi ${state.deleteHistoryTarget?.noTrx ?: ""}?",
                onConfirm = viewModel::executeDeleteHistory,
                onDismiss = { },
                onCancel = viewModel::cancelDeleteHistory,
                confirmText = "HAPUS",
                cancelText = "Batal",
                dialogType = DialogType.QUESTION
            )
        }

        // Modal: Berhasil Transfer – pilih transaksi baru atau tutup
        if (state.showSuccessModal) {
            // The item count and locations come from the current state, so the cart must still
            // hold the transferred items while this modal is visible. The confirm action starts a
            // new transaction, the dismiss action leaves the screen, and the cancel action does
            // nothing.
            CustomDialog(
                title = "Transfer Berhasil",
                message = "No. Trx: ${state.noTrx}\n" +
                        "${state.cartItems.size} item ditransfer dari ${state.lokasiAsal} ke ${state.lokasiTujuan}",
                onConfirm = viewModel::newTransaction,
                confirmText = "TRANSFER LAGI",
                onDismiss = onBack,
                onCancel = { },
                dismissText = "TUTUP"
            )
        }

        // Dialog: Scanner
        if (showScanner) {
            // The scanner flag is cleared before the scan is handed on, so the dialog closes even
            // if handling the scan opens other UI.
            ScannerDialog(
                onDismiss = { showScanner = false },
                onScan = { data ->
                    showScanner = false
                    viewModel.onBarcodeScanned(data)
                }
            )
        }

        // Bottom Sheet: Varian Selector
        if (state.showVarianSelector) {
            // isVisible is always true because composition itself is gated by showVarianSelector.
            // Closing goes through dismissVarian.
            VarianListSheet(
                isVisible = true,
                onDismiss = viewModel::dismissVarian,
                varianList = state.varianOptions,
                onSelect = { varian -> viewModel.selectVarian(varian) },
                namaBarang = state.activeBarang?.nama ?: ""
            )
        }

        // Bottom Sheet: Unit/Satuan Selector
        if (state.showUnitSelector) {
            // With no active item, the name falls back to an empty string and the price to 0.0.
            UnitListSheet(
                isVisible = true,
                onDismiss = viewModel::dismissUnit,
                unitList = state.unitOptions,
                onSelect = { unit -> viewModel.selectUnit(unit) },
                namaBarang = state.activeBarang?.nama ?: "",
                hargaBarang = state.activeBarang?.harga ?: 0.0
            )
        }

        // Bottom Sheet: Cari Barang
        if (showCariBarang) {
            // The search sheet takes 60% of the width on wide screens and 90% otherwise.
            val sheetWidthFraction = if (isWideScreen) 0.6f else 0.9f
            CommonResponsiveSheet(
                isVisible = true,
                onDismiss = { showCariBarang = false },
                sheetState = sheetState,
                isWideScreen = isWideScreen,
                widthFraction = sheetWidthFraction,
            ) {
                // The sheet closes only after the chosen item has been passed to the view model.
                PopupCariBarang(
                    onSelectGriya = { barang ->
                        viewModel.selectBarang(barang)
                        showCariBarang = false
                    },
                    priceListName = state.priceListName
                )
            }
        }
    }
}
