/*
 * Builds the stock-transfer screen in Compose: a top bar, then either the transfer history list or
 * the entry form, with a snackbar host and the dialogs and sheets the form opens layered on top.
 * All data comes from a TransferStockViewModel created for the current repository switcher. The
 * screen reads that view model's state on each composition and sends every user action back as a
 * view-model call, while the scanner and item-search visibility stay as local flags. Focus moves
 * follow a target field in the state: the screen requests focus after a short delay and then asks
 * the view model to reset the target, and toast messages follow the same show-then-consume order.
 * Cart rows report their position, so deletes are resolved against the same cart list the rows
 * were drawn from.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Save
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CommonScrollableList
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.util.urutkanRiwayat
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.LokasiModel
import snr.keikopos.global.formatThousandSeparator
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.SnackbarData
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import snr.keikopos.theme.garisTegas
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn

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
    onBack: () -> Unit = {}
) {
    // Read from composition locals so the screen uses whatever session and repository switcher the
    // host provides; both go into the view model, and the session manager also goes to the code
    // toolbar.
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    // The view model is remembered with repositorySwitcher as its only key, so a new instance is
    // built only when a different switcher instance is provided; a changed sessionManager alone
    // keeps the existing view model.
    val viewModel: TransferStockViewModel = remember(repositorySwitcher) {
        TransferStockViewModel(
            repositorySwitcher = repositorySwitcher,
            sessionManager = sessionManager
        )
    }

    // Every branch below reads from this one state value, so the top bar, form, history and
    // dialogs all describe the same snapshot during a composition.
    val state = viewModel.state
    // Decides the layout: on wide screens the form card takes 40% of the row and the cart gets its
    // own 60% panel, while narrow screens stack the cart inside the form card.
    val isWideScreen by AppState.isWideScreenState()
    // Remembered so queued snackbars and the one currently shown survive recomposition; the toast
    // effect below is the only place that shows messages on it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Sheet & dialog visibility
    var showCariBarang by remember { mutableStateOf(false) }
    // Local UI flag, not part of the view model: set by the toolbar's scan action, and cleared
    // when the scanner is dismissed or returns a code.
    var showScanner by remember { mutableStateOf(false) }

    // skipPartiallyExpanded = true makes the item-search sheet open straight to full height with
    // no half-open stop; this sheet state is only used by the Cari Barang sheet.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    // Focus requesters
    val focusKodeRequester = remember { FocusRequester() }
    // The Kode, Qty and Satuan requesters match the FocusTarget values in the state and are handed
    // to the toolbars, which attach them to their fields; a request only succeeds while the form
    // branch is composed.
    val focusQtyRequester = remember { FocusRequester() }
    val focusSatuanRequester = remember { FocusRequester() }
    val focusMainRequester = remember { FocusRequester() }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // Keyed on Unit, so the effect is set up once and viewModel.onDispose runs exactly once,
        // when the screen leaves composition, not on recomposition.
        onDispose { viewModel.onDispose() }
    }

    // BackHandler
    BackHandler { onBack() }

    // Key event handler: Escape menutup layar
    val onKeyEvent = remember(onBack) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                // Runs in onPreviewKeyEvent, so it sees keys before the focused child does;
                // returning true on an Escape key-down consumes it, while key-ups and every other
                // key return false and reach the text fields unchanged.
                onBack()
                true
            } else {
                false
            }
        }
    }

    // Focus management
    LaunchedEffect(state.focusRequesterTarget) {
        // The effect restarts whenever the target changes, including when resetFocus sets it back
        // to None; this guard makes that restart do nothing instead of looping.
        if (state.focusRequesterTarget != FocusTarget.None) {
            // The short delay gives a field that just appeared (for example after leaving the
            // history view) time to attach its requester; requesting focus on an unattached
            // FocusRequester throws, which the catch below swallows.
            kotlinx.coroutines.delay(100.milliseconds)
            try {
                when (state.focusRequesterTarget) {
                    FocusTarget.Kode -> focusKodeRequester.requestFocus()
                    FocusTarget.Satuan -> focusSatuanRequester.requestFocus()
                    FocusTarget.Qty -> focusQtyRequester.requestFocus()
                    FocusTarget.None -> {}
                }
            } catch (_: Exception) {}
            // Reset runs even when the request failed, because the effect only reruns when the key
            // changes: without it, asking for the same target twice in a row would not move focus
            // the second time.
            viewModel.resetFocus()
        }
    }

    // Initial focus
    LaunchedEffect(Unit) {
        // On first composition the barcode field gets focus after 200 ms and one more frame, so
        // typing or a keyboard-style scanner goes straight into the code field.
        kotlinx.coroutines.delay(200.milliseconds)
        try {
            // Waiting for a frame lets layout finish so the Kode requester is attached before
            // focus is requested.
            androidx.compose.runtime.withFrameNanos {}
            focusKodeRequester.requestFocus()
        } catch (_: Exception) {}
    }

    // Show toast
    LaunchedEffect(state.toastMessage) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so consumeToast only
        // runs after the message has been shown; if toastMessage changes while one is showing,
        // this effect is cancelled and restarted with the new value before consumeToast is
        // reached.
        state.toastMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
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
        // The body below the top bar uses weight(1f) in both branches, so history or form fills
        // all remaining height.
        Column(modifier = Modifier.fillMaxSize()) {

            // Top bar actions are the history button and the theme toggle; back goes straight to
            // onBack.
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
                        // The icon shows the theme that a tap would switch to: the light-mode icon
                        // while dark theme is active and the dark-mode icon otherwise.
                        Icon(
                            if (isDarkTheme()) CommonIcons.LightMode else CommonIcons.DarkMode,
                            contentDescription = "Toggle Theme",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            )

            // Only one of history or form is composed at a time; while history is shown the form's
            // fields, and so their focus requesters, do not exist.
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
                    onDelete = viewModel::confirmDeleteHistory,
                    onUndelete = viewModel::undeleteHistory,
                    onReprint = viewModel::reprintHistory,
                    tampilkanYangDihapus = state.tampilkanYangDihapus,
                    onTampilkanYangDihapusChange = viewModel::onTampilkanYangDihapusChange,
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
                        // Left card order: location header, code toolbar, variant/unit/qty
                        // toolbar, the cart on narrow screens only, then totals and the transfer
                        // button.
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
                                // Exactly one CartSection exists at a time: here on narrow
                                // screens, or in the right panel on wide ones. Both pass
                                // onConfirmDelete with the row position.
                                CartSection(
                                    state = state,
                                    onDelete = { index -> onConfirmDelete(viewModel, index) },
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
                        // Wide-screen only; its 0.6 weight pairs with the left card's 0.4 to split
                        // the row.
                        CartSection(
                            state = state,
                            onDelete = { index -> onConfirmDelete(viewModel, index) },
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
            // isSuccess is read from the current state when the snackbar draws, not from the state
            // at the moment the message was queued.
            AppStandardSnackbar(data = it, isSuccess = state.isToastSuccess)
        }

        // Dialog konfirmasi hapus item
        if (state.showConfirmDelete) {
            // onDismiss does nothing, so tapping outside or pressing back leaves the dialog open;
            // it stays shown while state.showConfirmDelete is true, and only view-model calls can
            // change that.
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
            // When deleteHistoryTarget is null the message shows an empty transaction number
            // instead of failing.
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
            // The message is built from the current state, so it shows the cart size and locations
            // as they stand while the modal is open; TRANSFER LAGI calls newTransaction, TUTUP
            // leaves the screen through onBack, and cancel does nothing.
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
            // On a scan the dialog is hidden first and then the data is passed to the view model.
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
            // isVisible is always true here because the flag already gates composition; with no
            // active barang the sheet gets an empty name.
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
            // With no active barang the unit sheet gets an empty name and a price of 0.0.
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
            // The search sheet takes 60% of the width on wide screens and 90% on narrow ones.
            val sheetWidthFraction = if (isWideScreen) 0.6f else 0.9f
            CommonResponsiveSheet(
                isVisible = true,
                onDismiss = { showCariBarang = false },
                sheetState = sheetState,
                isWideScreen = isWideScreen,
                widthFraction = sheetWidthFraction,
            ) {
                // A picked barang goes to selectBarang and the sheet is then closed locally;
                // priceListName comes from the state.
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

/**
 * Cart card: a title, a note when the state holds a locked list, then either an empty-state card
 * or a scrollable list of rows. onBatch is optional and rows show a batch button only when it is
 * given; both calls in TransferStockScreen leave it null.
 */
@Composable
private fun CartSection(
    state: TransferStockState,
    onDelete: (Int) -> Unit,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    CommonSurfaceCard(
        modifier = modifier
    ) {
        // The list state lives inside this CartSection, so the scroll position survives
        // recomposition but resets when the layout switches between narrow and wide, because each
        // layout uses a different call site.
        val listState = rememberLazyListState()
        Text(
            text = "Daftar barang yang akan ditransfer",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(CommonUiDimens.Space8))
        // Shown only when lockedList is non-null; it displays that list's namaList.
        state.lockedList?.let { lock ->
            Text(
                text = "List terkunci untuk posting: ${lock.namaList}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(Modifier.height(CommonUiDimens.Space12))
        val items = state.cartItems
        if (items.isEmpty()) {
            // Empty-cart text; the list below is not composed at all in this case.
            CommonEmptyStateCard(message = "Belum ada barang yang ditransfer. Klik \"Cari Barang\" untuk menambahkan.")
        } else {
            CommonScrollableList(
                modifier = Modifier
                    .fillMaxWidth(),
                listState = listState
            ) {
                // Rows are keyed by position (the default), so two cart rows with the same code stay
                // apart. Callbacks report the row's position at composition time, not its code, so
                // the caller must resolve the index against the same cartItems list.
                itemsIndexed(items) { index, item ->
                    TransferStockCartRowItem(
                        item = item,
                        onDelete = { onDelete(index) },
                        onShowBatchInfo = onBatch?.let { cb -> { cb(index) } }
                    )
                }
            }
        }
    }
}

/**
 * Transfer history card: a title, a search field, date-range buttons, a show-deleted checkbox and
 * a sort-direction toggle. The sort key and direction are local remembered state starting at
 * "tanggal" ascending, so they reset whenever the history view leaves composition. Search text,
 * date filter and the deleted flag come from the caller and go back through callbacks.
 */
@Composable
private fun TransferStockHistoryList(
    historyList: List<TransferStockHeadModel>,
    historyDetails: Map<String, List<TransferStockDetailModel>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    dateFilter: String,
    onDateFilterChange: (String) -> Unit,
    onExpand: (String) -> Unit,
    onEdit: (TransferStockHeadModel) -> Unit,
    onDelete: (TransferStockHeadModel) -> Unit,
    onUndelete: (TransferStockHeadModel) -> Unit,
    onReprint: (TransferStockHeadModel) -> Unit,
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The active range is the one whose label equals dateFilter exactly, so dateFilter must hold
    // one of these four strings for any button to appear bold.
    val dateOptions = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Semua")
    var expandedItemId by remember { mutableStateOf<String?>(null) }
    var urut by remember { mutableStateOf("tanggal") }
    var urutNaik by remember { mutableStateOf(true) }
    // The terminal id is read from the SessionManager singleton on each composition and passed to
    // the transaction-number comparator.
    val terminalIdUrut = SessionManager.getInstance().getTerminalId()
    val gayaDesktop = CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()
    // Sorts with the comparator chosen by the urut key and direction; the comparator map is
    // rebuilt on every composition. Example: with urut = "item", rows are ordered by
    // pembandingAngkaRiwayat on totalItem.
    val listTampil = urutkanRiwayat(historyList, urut, urutNaik, pembandingTransfer(terminalIdUrut))
    CommonSurfaceCard(
        modifier = modifier
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.Space12)) {
            Text(
                text = "Riwayat Transfer Stock (Upload Dropdown)",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            // Each keystroke goes to onSearchQueryChange and the field shows the value passed back
            // in, so any filtering happens outside this composable.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // Pilihan rentang tanggal; yang aktif ditebalkan.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.Space8)) {
                // Each button sends its own label as the new date filter.
                dateOptions.forEach { option ->
                    TextButton(onClick = { onDateFilterChange(option) }) {
                        Text(
                            text = option,
                            fontWeight = if (option == dateFilter) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox shows tampilkanYangDihapus and reports the new boolean through
                // onTampilkanYangDihapusChange.
                Checkbox(checked = tampilkanYangDihapus, onCheckedChange = onTampilkanYangDihapusChange)
                // Flips only the direction; the label shows the raw sort key with an up arrow for
                // ascending and a down arrow for descending, e.g. "tanggal ↑".
                TextButton(onClick = { urutNaik = !urutNaik }) {
                    Text(text = if (urutNaik) "$urut \u2191" else "$urut \u2193")
                }
            }
        }
    }

}

/**
 * Writes z into the given direction state holder, which triggers recomposition of any reader.
 */
private fun transferStockHistoryListLambda9(urutNaik: MutableState<Boolean>, z: Boolean) {
    urutNaik.value = z
}

/**
 * Key extractor returning the transaction date string.
 */
private fun pembandingTransferLambda0(it: TransferStockHeadModel): String {
    return it.tanggal
}

/**
 * Key extractor returning the origin location text.
 */
private fun pembandingTransferLambda2(it: TransferStockHeadModel): String {
    return it.lokasiAsal
}

/**
 * Key extractor returning the destination location text.
 */
private fun pembandingTransferLambda3(it: TransferStockHeadModel): String {
    return it.lokasiTujuan
}

/**
 * totalItem is widened to Double and a null count stays null.
 */
private fun pembandingTransferLambda4(it: TransferStockHeadModel): Double? {
    return it.totalItem?.toDouble()
}

/**
 * Key extractor returning userId.
 */
private fun pembandingTransferLambda5(it: TransferStockHeadModel): String {
    return it.userId
}

/**
 * Registers viewModel.onDispose as the dispose action of the given effect scope, so it runs when
 * that effect leaves composition.
 */
private fun transferStockScreenLambda13_0(
    viewModel: TransferStockViewModel,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    return disposableEffectScope.onDispose {
        viewModel.onDispose()
    }
}

/**
 * Action row content: a help button for this screen, then an outlined button that switches between
 * input and history through toggleHistory.
 */
@Composable
private fun transferStockScreenLambda19_0_0(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    rowScope: RowScope
) {
    HelpButton("Transfer Stock")
    // The label and icon name the mode a tap leads to: "Input" with an add icon while history is
    // shown, "Riwayat" with a list icon otherwise.
    val toggleLabel: String = if (state.showHistory) "Input" else "Riwayat"
    // Remembered per viewModel so the click handler keeps the same identity across recompositions.
    val onUiEvent = remember(viewModel) {
        { viewModel.toggleHistory() }
    }
    CustomOutlinedButton(
        text = toggleLabel,
        onClick = onUiEvent,
        leadingIcon = if (state.showHistory) Icons.Default.AddCircle else Icons.AutoMirrored.Filled.List,
        tooltip = "Beralih antara input dan riwayat transfer",
    )
}

/**
 * Turns a label picked for the origin location back into a location code before calling
 * onLokasiAsalChange.
 */
private fun transferStockScreenLambda19_0_9_0_0_4_0(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // The picker shows the location name, or its code when it has no name
    val model = state.lokasiModels.firstOrNull { it: LokasiModel ->
        val nama = it.nama
        // Example: a location with a null name and kode "G01" matches the label "G01". The first
        // match in lokasiModels wins, so two locations that share a name both resolve to the first
        // one.
        if (nama == null) it.kode == selected else nama == selected
    }
    // When no location matches the label, no call is made and the origin stays as it was.
    if (model != null) viewModel.onLokasiAsalChange(model.kode)
}

/**
 * Same label-to-code lookup as the origin picker, for the destination location.
 */
private fun transferStockScreenLambda19_0_9_0_0_8_0(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // The picker shows the location name, or its code when it has no name
    val model = state.lokasiModels.firstOrNull { it: LokasiModel ->
        val nama = it.nama
        if (nama == null) it.kode == selected else nama == selected
    }
    // When no location matches the label, the destination stays unchanged.
    if (model != null) viewModel.onLokasiTujuanChange(model.kode)
}

/**
 * Forwards the typed code text to onKodeChange unchanged.
 */
private fun transferStockScreenLambda19_0_9_0_0_10_0(viewModel: TransferStockViewModel, it: String) {
    viewModel.onKodeChange(it)
}

/**
 * Trailing icons for the code field: scan opens the scanner and search opens the item sheet, each
 * by setting its flag to true.
 */
@Composable
private fun transferStockScreenLambda19_0_9_0_0_11(
    showScanner: MutableState<Boolean>,
    showCariBarang: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val qrIcon = Icons.Default.QrCode
        // remember without keys keeps the handler built in the first composition, so it keeps
        // writing to the showScanner holder passed at that time.
        val onUiEvent = remember {
            { transferStockScreenLambda8(showScanner, true) }
        }
        CustomIconButton(
            imageVector = qrIcon,
            onClick = onUiEvent,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        val searchIcon = Icons.Default.Search
        // Same rule as the scan handler: the first showCariBarang holder passed is the one this
        // handler writes to.
        val onUiEvent2 = remember {
            { transferStockScreenLambda5(showCariBarang, true) }
        }
        CustomIconButton(
            imageVector = searchIcon,
            onClick = onUiEvent2,
            contentDescription = "Cari",
            tooltip = "Cari barang"
        )
    }
}

/**
 * Forwards the chosen unit text to onSatuanChange.
 */
private fun transferStockScreenLambda19_0_9_0_0_15_0(viewModel: TransferStockViewModel, it: String) {
    viewModel.onSatuanChange(it)
}

/**
 * The text argument is ignored; the call only moves focus to the qty field.
 */
private fun transferStockScreenLambda19_0_9_0_0_17_0(viewModel: TransferStockViewModel, it: String) {
    viewModel.focusQty()
}

/**
 * Info block for the active barang: name, code, stock and price, with null stock and price shown
 * as 0 through formatThousandSeparator.
 */
@Composable
private fun ActiveItemInfo(state: TransferStockState) {
    Column(Modifier.padding(10.dp)) {
        Text(
            state.activeBarang.nama ?: "",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Kode: ${state.activeBarang.kode}", style = MaterialTheme.typography.labelSmall)
            Text(
                "Stok: ${formatThousandSeparator(state.activeBarang.stok ?: 0.0)}",
                style = MaterialTheme.typography.labelSmall
            )
        }
        Text(
            "Harga: ${formatThousandSeparator(state.activeBarang.harga ?: 0.0)}",
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Forwards each qty edit to the view model unchanged.
 */
private fun onQtyChanged(viewModel: TransferStockViewModel, it: String) {
    viewModel.onQtyChange(it)
}

@Composable
private fun AddItemButton(viewModel: TransferStockViewModel) {
    // Adds the current input to the cart through addItemToCart.
    CustomIconButton(
        imageVector = Icons.Default.AddCircle,
        onClick = { viewModel.addItemToCart() },
        contentDesc = "Tambah barang",
        description = "Tambah",
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Forwards keterangan text to the view model unchanged.
 */
private fun onKeteranganChanged(viewModel: TransferStockViewModel, it: String) {
    viewModel.onKeteranganChange(it)
}

/**
 * Passes the row position from the cart; the delete dialog in the screen is driven by
 * state.showConfirmDelete.
 */
private fun onConfirmDelete(viewModel: TransferStockViewModel, index: Int) {
    viewModel.confirmDelete(index)
}

/**
 * Passes the row position for the batch dialog.
 */
private fun onOpenBatchDialog(viewModel: TransferStockViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}

@Composable
private fun TransferStockSnackbar(state: TransferStockState, data: SnackbarData) {
    // The snackbar style comes from state.toastLevel.
    CustomToastSnackbar(data, state.toastLevel)
}

/**
 * Passes the scanned barcode to the view model before hiding the scanner, the reverse of the order
 * used by the ScannerDialog call in the screen.
 */
private fun onScannerResult(
    viewModel: TransferStockViewModel,
    showScannerDelegate: MutableState<Boolean>,
    barcode: String
) {
    viewModel.onScannerResult(barcode)
    showScannerDelegate.value = false
}

private fun onVarianSelected(viewModel: TransferStockViewModel, varian: BarangVarianEntity) {
    viewModel.selectVarian(varian)
}

private fun onUnitSelected(viewModel: TransferStockViewModel, unit: BarangUnitEntity) {
    viewModel.selectUnit(unit)
}

/**
 * Passes the chosen barang to onBarangSelectedFromModal, then closes the search sheet.
 */
private fun onBarangSelected(
    viewModel: TransferStockViewModel,
    showCariBarangDelegate: MutableState<Boolean>,
    barang: v_BarangModel
) {
    viewModel.onBarangSelectedFromModal(barang)
    showCariBarangDelegate.value = false
}

/**
 * Passes the multi-selection map through as is, then closes the search sheet.
 */
private fun onBarangsAdded(
    viewModel: TransferStockViewModel,
    showCariBarangDelegate: MutableState<Boolean>,
    items: Map<*, *>
) {
    viewModel.addMultipleBarangs(items)
    showCariBarangDelegate.value = false
}

// Sheet content for picking barang from the origin location
@Composable
private fun ColumnScope.CariBarangSheet(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    showCariBarang: MutableState<Boolean>

) {
    // The search is scoped to the origin location, so listed items come from the location stock
    // leaves.
    val lokasiAsal = state.lokasiAsal

    // Keyless remember: closing always writes to the holder given in the first composition.
    val onDismiss = remember { { showCariBarang.value = false } }
    // Rebuilt only when viewModel changes, so the picker gets stable callbacks.
    val onBarangPicked = remember(viewModel) {
        { barang: v_BarangModel -> onBarangSelected(viewModel, showCariBarang, barang) }
    }
    val onItemsAdded = remember(viewModel) {
        { items: Map<*, *> -> onBarangsAdded(viewModel, showCariBarang, items) }
    }

    // canAddMultiple lets the picker return several items at once; either path closes the sheet
    // after handing the selection to the view model.
    CariBarang(
        id_lokasi = lokasiAsal,
        onDismiss = onDismiss,
        onBarangPicked = onBarangPicked,
        canAddMultiple = true,
        onItemsAdded = onItemsAdded
    )
}

/**
 * Delete icon for a row; the click handler is rebuilt only when onDelete or index changes. When a
 * caller passes a fresh lambda each composition, the remember key changes every time.
 */
@Composable
private fun DeleteItemButton(onDelete: (Int) -> Unit, index: Int) {
    val icon = Icons.Default.Delete
    val onClick = remember(onDelete, index) { { onDelete(index) } }
    CustomIconButton(
        icon = icon,
        onClick = onClick,
        size = 20.dp,
        color = MaterialTheme.colorScheme.error,
        desc = "Hapus",
        tooltip = "Hapus item (Del)"
    )
}

/**
 * Batch icon for a row; with a null onBatch the button still shows but a click does nothing.
 */
@Composable
private fun BatchButton(onBatch: ((Int) -> Unit)?, index: Int) {
    val icon = Icons.Default.Inventory
    val onClick = remember(onBatch, index) { { if (onBatch != null) onBatch(index) } }
    CustomIconButton(
        icon = icon,
        onClick = onClick,
        modifier = Modifier.size(20.dp),
        size = 20.dp,
        color = MaterialTheme.colorScheme.secondary,
        padding = 3.dp,
        desc = "Batch",
        tooltip = "Kelola batch unit"
    )
}

// Content of the cart list in CartSection: one row per cart item, or a placeholder when empty.
private fun LazyListScope.cartSectionItems(
    state: TransferStockState,
    onDelete: (Int) -> Unit,
    onBatch: (Int) -> Unit
) {
    // Rows are built from the count and keyed by position; the item is read back by index from the
    // same cartItems list.
    items(state.cartItems.size) { index ->
        val item = state.cartItems[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The visible number is one-based: the row at index 0 shows "1".
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.weight(0.3f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
            // A null code shows as empty.
            Text(
                text = item.kodeBarang ?: "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            // The name is cut to a single line with an ellipsis so long names keep the columns
            // aligned.
            Text(
                text = item.namaBarang ?: "",
                modifier = Modifier.weight(1.8f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null qty is shown as 0, formatted with thousand separators.
            Text(
                text = (item.qty ?: 0.0).formatThousandSeparator(),
                modifier = Modifier.weight(0.5f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End
            )
            // Delete button with a tooltip; it reports this row's index.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = {
                    PlainTooltip { Text("Batal item") }
                },
                state = rememberTooltipState(),
                content = {
                    IconButton(onClick = { onDelete(index) }) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            tint = MaterialTheme.colorScheme.error,
                            contentDescription = null
                        )
                    }
                }
            )
            // Batch selection is only offered for these business types
            val curTipeTS = LocalSessionManager.current.currentPerusahaan?.tipeUsaha
            // The match is exact and case-sensitive against the company's tipeUsaha; a null or any
            // other value hides the batch button.
            if (listOf("APOTEK", "MANUFAKTUR", "RETAIL").contains(curTipeTS)) {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                    tooltip = {
                        PlainTooltip { Text("Pilih batch") }
                    },
                    state = rememberTooltipState(),
                    content = {
                        IconButton(onClick = { onBatch(index) }) {
                            // The batch icon uses the error color, the same as the delete icon
                            // beside it.
                            Icon(
                                modifier = Modifier.size(20.dp),
                                imageVector = Icons.Default.Inventory,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                )
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.garisTegas())
    }
    // An empty cart gets one placeholder row, so the list never renders with zero items.
    if (state.cartItems.isEmpty()) {
        item {
            Text(
                text = "Belum ada item",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Content of the cart section: title, column headers, divider and the list of cart items.
@Composable
private fun cartSectionContent(
    state: TransferStockState,
    onDelete: (CartItem) -> Unit,
    onBatch: (CartItem) -> Unit
) {
    // Full-size column: a title with the item count, column headers, a divider, then the lazy list
    // of rows.
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), Arrangement.Top, Alignment.Start) {
        // Example: with three cart rows the title reads "Daftar Barang (3)".
        Text("Daftar Barang (${state.cartItems.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        // The header weights 0.3/1/1.8/0.5 match those of the row cells in cartSectionItems, so
        // headers line up with the No, Kode, Nama and Qty columns; Aksi has a fixed 40 dp width.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.spacedBy(4.dp), Alignment.Top) {
            // No is centered, Qty is end-aligned, and Kode and Nama get null, which leaves the
            // default alignment.
            listOf("No" to 0.3f, "Kode" to 1f, "Nama Barang" to 1.8f, "Qty" to 0.5f).forEach { (l, w) ->
                Text(l, fontWeight = FontWeight.Bold, modifier = Modifier.weight(w),
                    textAlign = when (l) {
                        "No" -> TextAlign.Center
                        "Qty" -> TextAlign.End
                        else -> null
                    },
                    style = MaterialTheme.typography.bodySmall)
            }
            Text("Aksi", fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        // The LazyColumn passes itself as the scope in which cartListContent builds the rows.
        LazyColumn(Modifier.fillMaxSize()) { cartListContent(state, onDelete, onBatch, this) }
    }
}

// ── Bagian yang dipanggil potongan di atas ──────────────────────────────────

private fun transferStockScreenLambda8(showScanner: MutableState<Boolean>, z: Boolean) { showScanner.value = z }

/**
 * Sets the item-search flag; the search icon handler passes true.
 */
private fun transferStockScreenLambda5(showCariBarang: MutableState<Boolean>, z: Boolean) { showCariBarang.value = z }

/** Pilihan lokasi asal → tujuan; label lokasi = nama (kode bila nama kosong), nilai = kode. */
@Composable
private fun LocationHeader(
    lokasiAsalList: List<LokasiModel>,
    lokasiTujuanList: List<LokasiModel>,
    selectedAsal: LokasiModel?,
    selectedTujuan: LokasiModel?,
    lokasiAsalText: String,
    lokasiTujuanText: String,
    onAsalChange: (String) -> Unit,
    onTujuanChange: (String) -> Unit,
) {
    // Origin dropdown, an arrow, then destination dropdown, each taking equal width.
    Row(
        Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field shows the selected location's name, or the raw text when there is no selection
        // or its name is blank. Labels and values are parallel lists from the same source, so
        // entry i pairs a label with its kode. Example: nama "" and kode "G02" gives the label
        // "G02".
        CustomExposedDropdown(
            value = selectedAsal?.nama?.ifBlank { null } ?: lokasiAsalText, label = "Dari",
            options = lokasiAsalList.map { it.nama.ifBlank { it.kode } }, optionValues = lokasiAsalList.map { it.kode },
            onValueChange = onAsalChange, modifier = Modifier.weight(1f), contentDescription = "Lokasi asal",
        )
        // Decorative arrow between the origin and destination pickers, so it has no content
        // description.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
        // Same label and value rules as the origin picker, applied to the destination list.
        CustomExposedDropdown(
            value = selectedTujuan?.nama?.ifBlank { null } ?: lokasiTujuanText, label = "Ke",
            options = lokasiTujuanList.map { it.nama.ifBlank { it.kode } }, optionValues = lokasiTujuanList.map { it.kode },
            onValueChange = onTujuanChange, modifier = Modifier.weight(1f), contentDescription = "Lokasi tujuan",
        )
    }
}

/** Jumlah baris dan qty keranjang, keterangan, lalu tombol simpan transfer. */
@Composable
private fun TransferFooter(state: TransferStockState, onTransfer: () -> Unit) {
    // Footer: a summary line above a full-width TRANSFER button.
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
        // Counts rows, not units, and sums qty across rows. Example: rows with qty 2 and 3.5 give
        // "2 item · Qty 5.5" in formatThousandSeparator style.
        Text(
            "${state.cartItems.size} item · Qty ${formatThousandSeparator(state.cartItems.sumOf { it.qty })}",
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
        )
        // Enabled only while the cart has rows and no save is running; isSaving also turns on the
        // loading indicator, so a second tap cannot start another transfer during a save.
        CustomButton(
            text = "TRANSFER", onClick = onTransfer, icon = Icons.Default.Save, modifier = Modifier.fillMaxWidth(),
            isLoading = state.isSaving, enabled = state.cartItems.isNotEmpty() && !state.isSaving,
        )
    }
}

/** Satu baris keranjang: kode, nama (varian), qty satuan, lalu tombol batch (bila ada) dan hapus. */
@Composable
private fun TransferStockCartRowItem(item: CartItem, onDelete: () -> Unit, onShowBatchInfo: (() -> Unit)?) {
    // Text column on the left, then qty with its unit, then the batch and delete icons.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A variant is appended after " - " when present. Example: "Kopi" with variant "Susu"
            // shows "Kopi - Susu"; a null variant shows the name alone.
            Text(item.namaBarang + (item.namaVarian?.let { " - $it" } ?: ""), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(item.kodeBarang, style = MaterialTheme.typography.labelSmall)
        }
        // A null unit shows as empty, e.g. "12" followed by a trailing space.
        Text("${formatThousandSeparator(item.qty)} ${item.satuan.orEmpty()}", style = MaterialTheme.typography.bodyMedium)
        // The 0 passed as index is ignored by the wrapper; the real row position is already
        // captured in onShowBatchInfo by CartSection.
        if (onShowBatchInfo != null) BatchButton({ onShowBatchInfo() }, 0)
        // Same as above: the row position lives in onDelete, so the 0 index is not used.
        DeleteItemButton({ onDelete() }, 0)
    }
    HorizontalDivider()
}

/** Baris keranjang untuk [cartSectionContent]; aksi menerima barisnya. */
private fun cartListContent(
    state: TransferStockState,
    onDelete: (CartItem) -> Unit,
    onBatch: (CartItem) -> Unit,
    scope: LazyListScope,
) {
    // Maps each position to the item in the same state.cartItems the rows were drawn from, so
    // position i reaches the callbacks as the item shown in row i.
    scope.cartSectionItems(state, { onDelete(state.cartItems[it]) }, { onBatch(state.cartItems[it]) })
}
