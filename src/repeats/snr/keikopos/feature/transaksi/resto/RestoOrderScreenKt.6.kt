/*
 * Builds the restaurant order screen as one composable that keeps all of its state in remembered
 * holders and hands those holders to smaller panel composables, which read and write them. The
 * cart key comes from the order type plus the chosen meja or order slot. The tax totals are
 * recomputed from the cart under that key on every recomposition. The layout changes with the
 * phone-landscape and wide-screen flags: in landscape the header, tabs and tax row collapse into
 * one row, and the cart sits inline on wide screens or in a sheet otherwise. Sheets and dialogs
 * appear while their flag or pending value is set, and closing them resets it.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.feature.transaksi.resto.ui.MejaBar
import snr.keikopos.feature.transaksi.resto.ui.OrderSlotBar
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DialogType
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.hardware.ReceiptService

/**
 * Opts in because the sheet states below come from rememberModalBottomSheetState, which Material 3
 * marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RestoOrderScreen(
    onBack: () -> Unit,
) {
    // Dependencies come from Koin through koinInject. The session manager feeds the tax config,
    // the void and PIN callbacks, and the reprint.
    val sessionManager: SessionManager = koinInject()
    // Passed only to the void reason and supervisor PIN callbacks.
    val mejaDao: MejaDao = koinInject()
    // The cart DAO goes to the cart panel, the cart column, the menu column, the bottom bar, slot
    // holding and both void callbacks.
    val restoCartDao: RestoCartDao = koinInject()
    // Its getAll flow is collected into the product list below.
    val barangDao: BarangDao = koinInject()
    // Used only by the reprint confirmation, through printRestoBill.
    val receiptService: ReceiptService = koinInject()
    // These keys are the exact strings compared against tipeOrder throughout this screen.
    val orderTypeOptions = remember {
        // Each item pairs a key with the label shown on its tab.
        listOf(
            ModernTabItem("DINE_IN", "Dine-In"),
            ModernTabItem("TAKE_AWAY", "Take-Away"),
            ModernTabItem("DELIVERY", "Delivery"),
        )
    }
    // Tied to this composition, so coroutines launched on it by the panels and callbacks are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A snapshot state map, so a change under one key recomposes readers. Keys are meja ids for
    // dine-in and slot ids for take-away and delivery.
    val cartPerMeja = remember { mutableStateMapOf<String, List<CartItem>>() }
    // Holds one of the orderTypeOptions keys and starts as dine-in.
    val tipeOrder = remember { mutableStateOf("DINE_IN") }
    // Set by the landscape history button and handed to the header and the cart sheet. Dismissing
    // the history sheet clears it.
    val showHistorySheet = remember { mutableStateOf(false) }
    // Starts at "Hari". The period, date range and search text are the filters that loadHistory
    // receives.
    val historyPeriod = remember { mutableStateOf("Hari") }
    // Start and end of the history date range, both empty at first.
    val historyDari = remember { mutableStateOf("") }
    val historySampai = remember { mutableStateOf("") }
    // Search text for history, kept apart from the product search further down.
    val historySearchQuery = remember { mutableStateOf("") }
    // Results of a history load, shown by the history sheet.
    val historyItems = remember { mutableStateOf<List<HistoryItem>>(emptyList()) }

    // Only the landscape overflow menu reads or sets this.
    val showPhoneMoreMenu = remember { mutableStateOf(false) }
    // Set by the tune button in the tax row or by the landscape overflow menu. The tax sheet
    // clears it on dismiss.
    val showTaxConfig = remember { mutableStateOf(false) }
    // Null until a meja is chosen, which leaves the dine-in cart key empty.
    val selectedMeja = remember { mutableStateOf<MejaEntity?>(null) }
    // A state holder whose value picks between the inline cart and the sheet-plus-bottom-bar
    // layout.
    val isWideScreen = rememberIsWideScreen()
    // Handed to the cart panel, the header and the bottom bar, which share one payment dialog
    // flag.
    val showPaymentDialog = remember { mutableStateOf(false) }
    // Waiter name shared by the cart panel, the header and the bottom bar.
    val namaPelayan = remember { mutableStateOf("") }
    // Passed to the header together with the merge flag on the next line.
    val showSplitDialog = remember { mutableStateOf(false) }
    val showGabungDialog = remember { mutableStateOf(false) }
    // Read through .value by the tax row, by the tax sheet for its starting inputs, and by
    // calculateTax.
    val taxConfig = rememberBusinessTaxConfig(sessionManager)
    // Tables for the meja bar and the landscape cart column. The void callbacks also receive this
    // list.
    val listMeja = remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    // Slots for take-away and delivery. Each slot carries its own order type, so one list serves
    // both types.
    val orderSlots = remember { mutableStateOf<List<OrderSlot>>(emptyList()) }
    // Null until a slot is selected or created.
    val selectedSlotId = remember { mutableStateOf<String?>(null) }
    // One counter serves take-away and delivery alike. It starts at 1 and only ever increases
    // while this screen stays in composition.
    val nextOrderNum = remember { mutableIntStateOf(1) }

    // Cart key: meja for dine-in, order slot for take-away/delivery
    val currentMejaId = if (tipeOrder.value == "DINE_IN") {
        // The meja id is turned into a string so tables and order slots can share one String-keyed
        // cart map. With no meja chosen the key is empty.
        selectedMeja.value?.id?.toString().orEmpty()
    } else {
        // With no slot chosen the key is empty, the same as dine-in with no meja.
        selectedSlotId.value.orEmpty()
    }

    // Products from the database, filtered by category and search text
    val barangList by barangDao.getAll().collectAsState(initial = emptyList())
    // The search text and category are written by the menu column and read by the product filter
    // below.
    val searchQuery = remember { mutableStateOf("") }
    val selectedKategori = remember { mutableStateOf<String?>(null) }
    // Categories keep the order of their first appearance in the product list, with each one
    // listed once.
    val kategoriList = barangList.map { it.kategori }.distinct()
    // A null category means all categories. An empty search matches every name, since any string
    // contains the empty string.
    val filteredBarang = barangList.filter { barang ->
        (selectedKategori.value == null || barang.kategori == selectedKategori.value) &&
            barang.nama.contains(searchQuery.value, ignoreCase = true)
    }

    // Starts empty and is passed only to the menu column.
    val gambarMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Recomputed on every recomposition from the cart under the current key. Switching meja, slot
    // or order type therefore changes the totals straight away.
    val tax = calculateTax(
        items = currentCart(cartPerMeja, currentMejaId),
        config = taxConfig.value,
    )
    // Only the bottom bar is handed this flag, so on narrow screens the cart sheet opens from that
    // bar.
    val showCartSheet = remember { mutableStateOf(false) }
    // Cleared together with showHistorySheet when the history sheet is dismissed.
    val showHistoryDetail = remember { mutableStateOf(false) }
    // Transaction number and lines for the history detail view, both passed to the history sheet.
    val historyDetailNoTrx = remember { mutableStateOf("") }
    val historyDetailItems = remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    // One host for the whole screen, remembered so queued snackbars survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts at "INFO". The void callbacks receive it, and the snackbar renderer reads it for each
    // message.
    val snackbarLevel = remember { mutableStateOf("INFO") }
    // Passed to the history sheet so it can show its date range picker.
    val showHistoryDateRangePicker = remember { mutableStateOf(false) }
    // Voiding uses two dialogs, a reason dialog and then a supervisor PIN dialog. Both confirm
    // callbacks receive both flags.
    val showVoidReasonDialog = remember { mutableStateOf(false) }
    // Typed reason. Dismissing the reason dialog keeps it, and the PIN callback receives it as
    // well.
    val voidReason = remember { mutableStateOf("") }
    // Transaction number the void applies to, passed to both confirm callbacks.
    val voidTargetNoTrx = remember { mutableStateOf("") }
    val showSupervisorPinDialog = remember { mutableStateOf(false) }
    val supervisorPinInput = remember { mutableStateOf("") }
    // Null means there is no PIN error to show.
    val supervisorPinError = remember { mutableStateOf<String?>(null) }
    // Total and item count shown inside the void reason dialog.
    val voidTotal = remember { mutableDoubleStateOf(0.0) }
    val voidItemCount = remember { mutableIntStateOf(0) }
    // A non-null id shows the reprint dialog. Both of its buttons reset this id along with the
    // pending items and tax.
    val pendingReprintId = remember { mutableStateOf<String?>(null) }
    // Cart lines held for a reprint.
    val pendingReprintItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // Null means there is nothing to reprint. The confirm action checks for this.
    val pendingReprintTax = remember { mutableStateOf<TaxResult?>(null) }
    // Passed to printRestoBill when a reprint is confirmed.
    val customerNama = remember { mutableStateOf("") }
    // Read as a plain Boolean, whereas isWideScreen is read through .value.
    val isPhoneLandscape = rememberIsPhoneLandscape()

    // The same panel lambda serves the inline wide-screen cart and the narrow-screen sheet, so
    // both show identical content.
    val cartPanel: @Composable () -> Unit = {
        RestoOrderScreenCartPanel(currentMejaId, scope, restoCartDao, cartPerMeja, tax, selectedMeja, tipeOrder, namaPelayan, snackbarHostState, showPaymentDialog)
    }

        // Root Box. The column, sheets, dialogs and snackbar host are all its children, and later
        // children draw above earlier ones.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Holds everything except the dialogs and the snackbar host, stacked from the top.
            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter)
            ) {
            // On a landscape phone a single compact row replaces the app bar, the tab row and the
            // tax row. Tax settings are then reached through the overflow menu.
            if (isPhoneLandscape) {
                // Status bar padding is applied here because in landscape this row takes the place
                // of the top app bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Back arrow that calls onBack, the same callback the portrait app bar
                    // receives.
                    CustomIconButton(icon = Icons.AutoMirrored.Outlined.ArrowBackIos, onClick = onBack, contentDescription = "Kembali", tint = MaterialTheme.colorScheme.primary, sizeIcon = 28.dp, padding = 2.dp)

                    // Weight 1 lets the tabs fill the space between the back arrow and the icons.
                    // Picking another type clears the slot but keeps the meja. For example, going
                    // from take-away slot "TAKE_AWAY-2" to DELIVERY leaves currentMejaId empty.
                    ModernTab(
                        items = orderTypeOptions,
                        selectedItem = tipeOrder.value,
                        onItemSelected = { if (it != tipeOrder.value) selectedSlotId.value = null; tipeOrder.value = it },
                        modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                        false,
                        scrollable = true,
                        applyWeight = true
                    )

                    // Opening history also loads it, using the current period, date range and
                    // search filters.
                    CustomIconButton(
                        icon = Icons.AutoMirrored.Filled.List,
                        onClick = {
                            showHistorySheet.value = true
                            loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                        },
                        contentDescription = "History",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        sizeIcon = 28.dp,
                        padding = 2.dp
                    )
                    // Help button given the screen name "Resto Order".
                    HelpButton("Resto Order")
                    // The Box anchors the dropdown to the menu button, so the menu opens next to
                    // it.
                    Box {
                        CustomIconButton(icon = Icons.Default.Menu, onClick = { showPhoneMoreMenu.value = true }, contentDescription = "Menu lainnya", tint = MaterialTheme.colorScheme.onSurfaceVariant, sizeIcon = 28.dp, padding = 2.dp)
                        // Open while showPhoneMoreMenu is set. A dismiss request clears the flag.
                        DropdownMenu(
                            expanded = showPhoneMoreMenu.value,
                            onDismissRequest = { showPhoneMoreMenu.value = false }
                        ) {
                            // The menu receives the tax flag because the tax row is hidden in
                            // landscape, which makes this its only route to the tax sheet.
                            RestoOrderScreenPhoneMoreMenu(showPhoneMoreMenu, showTaxConfig)
                        }
                    }
                }
            } else {
                // Take-away and delivery take priority over the selected meja. A meja can stay
                // selected after switching type without showing here.
                val headerSubtitle = when {
                    // Example: with meja nomor 5 selected, DINE_IN shows "Meja 5 - Dine-In", while
                    // the same meja under DELIVERY shows "Delivery".
                    tipeOrder.value == "TAKE_AWAY" -> "Take-Away"
                    tipeOrder.value == "DELIVERY" -> "Delivery"
                    selectedMeja.value != null -> "Meja ${selectedMeja.value?.nomor} - Dine-In"
                    else -> "Pilih Meja"
                }
                // The header actions receive the cart, payment, split, merge and history state, so
                // in portrait those actions sit in the app bar.
                CommonTopAppBar(
                    title = "ORDER",
                    subtitle = headerSubtitle,
                    onBack = onBack,
                    actions = {
                        RestoOrderScreenContentHeader(currentMejaId, scope, isWideScreen, showPaymentDialog, cartPerMeja, selectedMeja, tipeOrder, namaPelayan, snackbarHostState, showSplitDialog, showGabungDialog, showHistorySheet, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems)
                    }
                )
            }

            // There is no gap under the compact landscape row. Portrait gets the extra-small
            // spacing below the app bar.
            Spacer(modifier = Modifier.height(if (isPhoneLandscape) 0.dp else CommonUiDimens.spacingXs))

            // Order type tab
            if (!isPhoneLandscape) {
            // Same selection rule as the landscape tab: changing the type clears the slot, and
            // reselecting the current type keeps it.
            ModernTab(
                items = orderTypeOptions,
                selectedItem = tipeOrder.value,
                onItemSelected = { if (it != tipeOrder.value) selectedSlotId.value = null; tipeOrder.value = it },
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = CommonUiDimens.spacingMd,
                    vertical = 0.dp
                ),
                false,
                scrollable = true
            )
            // Small gap between the tabs and the tax row.
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingXs))
            }
            // Tax config row
            if (!isPhoneLandscape) {
            // Tax summary row, shown only in portrait.
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = CommonUiDimens.spacingMd,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes all free width, which pushes the summary text and the tune button to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))
                // Percentages are cut to whole numbers for display, so 11.5 shows as 11%.
                Text(
                    text = "Pajak ${taxConfig.value.pajakDaerahPersen.toInt()}% · " +
                        "Service ${taxConfig.value.servicePersen.toInt()}% · " +
                        "PPN ${taxConfig.value.ppnPersen.toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Opens the tax sheet, the portrait route to tax settings.
                CustomIconButton(
                    icon = Icons.Default.Tune,
                    onClick = { showTaxConfig.value = true },
                    contentDescription = "Pengaturan Pajak",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    sizeIcon = 28.dp,
                    padding = 4.dp,
                )
            }
            }

            // Tax config sheet
            if (showTaxConfig.value) {
                // These inputs are remembered inside the branch that shows the sheet. Closing the
                // sheet drops them, so every opening starts again from the saved config rather
                // than from the last unsaved text.
                val pdInput = remember {
                    // The inputs start from Double.toString, so a saved 10.0 appears as "10.0".
                    mutableStateOf(taxConfig.value.pajakDaerahPersen.toString())
                }
                val svcInput = remember {
                    mutableStateOf(taxConfig.value.servicePersen.toString())
                }
                val ppnInput = remember { mutableStateOf(taxConfig.value.ppnPersen.toString()) }
                // On a wide screen the sheet takes 0.35 of the width. On a narrow screen it takes
                // 0.9.
                CommonResponsiveSheet(
                    isVisible = true,
                    onDismiss = { showTaxConfig.value = false },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    isWideScreen = CommonUiDimens.isWideScreen(),
                    widthFraction = if (CommonUiDimens.isWideScreen()) 0.35f else 0.9f
                ) {
                    // The sheet gets both the config holder and its own flag, so it can apply the
                    // inputs and close itself.
                    RestoOrderScreenTaxSheet(pdInput, svcInput, ppnInput, taxConfig, showTaxConfig)
                }
            }

            // Main content row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(
                            horizontal = if (isPhoneLandscape) 6.dp else CommonUiDimens.spacingMd,
                            vertical = if (isPhoneLandscape) 6.dp else 0.dp,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(if (isPhoneLandscape) 6.dp else CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top,
                ) {

                    // Cart panel di landscape HP — sebelum menu (kiri), ukuran tanggung
                    if (isPhoneLandscape) {
                        // Cart column on the left at weight 0.28 against 1 for the menu, so about
                        // 22% of the row. It receives the meja and slot lists because the bottom
                        // meja bar is hidden in this layout.
                        CommonSurfaceCard(
                            modifier = Modifier.weight(0.28f).fillMaxHeight(),
                            content = {
                            RestoOrderScreenCartColumn(cartPerMeja, scope, restoCartDao, tipeOrder, listMeja, selectedMeja, orderSlots, selectedSlotId, nextOrderNum)
                        })
                    }

                    // Menu grid — tengah
                    CommonSurfaceCard(
                        modifier = Modifier.weight(if (isPhoneLandscape) 1f else 1f).fillMaxHeight(),
                        content = {
                        RestoOrderScreenMenuColumn(isPhoneLandscape, kategoriList, filteredBarang, currentMejaId, scope, restoCartDao, searchQuery, selectedKategori, isWideScreen, cartPerMeja, tipeOrder, selectedSlotId, nextOrderNum, orderSlots, gambarMap)
                    })

                    // Cart — kanan di layar lebar; selain itu = sheet
                    if (isWideScreen.value) {
                        // Weight 0.4 against 1 for the menu gives the cart about 29% of the row
                        // (0.4 / 1.4).
                        Box(
                            modifier = Modifier.weight(if (isPhoneLandscape) 0.52f else 0.4f).fillMaxHeight(),
                        ) {
                            // Calls the shared panel inline. On narrow screens the same lambda
                            // goes into the cart sheet instead.
                            cartPanel()
                        }
                    }
                }

            // Cart bottom sheet untuk layar sempit
            if (!isWideScreen.value && showCartSheet.value) {
                // The cart sheet exists only on narrow screens. On wide screens the cart is always
                // inline and the flag has no effect.
                CommonResponsiveSheet(
                    isVisible = showCartSheet.value,
                    onDismiss = { showCartSheet.value = false },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    isWideScreen = false,
                    widthFraction = 1f
                ) {
                    // The sheet also receives the history state and the scope, so history can be
                    // reached from the cart sheet.
                    RestoOrderScreenCartSheet(cartPanel, scope, cartPerMeja, currentMejaId, showHistorySheet, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                }
            }

            // Bottom bar: total + bayar (hanya layar sempit)
            if (!isWideScreen.value && currentCart(cartPerMeja, currentMejaId).isNotEmpty()) {
                // Shown only on narrow screens and only while the current cart has items. The
                // inset padding keeps it above the navigation bar.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 8.dp,
                ) {
                    // Gets the same cart, tax and payment state as the inline panel, plus
                    // showCartSheet.
                    RestoOrderScreenBottomBar(currentMejaId, scope, restoCartDao, showCartSheet, cartPerMeja, tax, selectedMeja, tipeOrder, namaPelayan, snackbarHostState, showPaymentDialog)
                }
            }

            // Meja bar di bawah semua konten (bukan fixed di header).
            if (!isPhoneLandscape) {
                // Dine-in picks a meja. The other types pick an order slot.
                if (tipeOrder.value == "DINE_IN") {
                    // Selecting a meja only sets selectedMeja. The cart key, totals and subtitle
                    // follow on the next recomposition.
                    MejaBar(
                        meja = listMeja.value,
                        selected = selectedMeja.value,
                        onSelect = { selectedMeja.value = it },
                        cartPerMeja = cartPerMeja,
                    )
                } else {
                    // Only slots of the current order type are listed. Slots of the other type
                    // remain in orderSlots and come back when the type is switched.
                    val filteredSlots = orderSlots.value.filter { it.tipe == tipeOrder.value }
                    // A new slot takes its id and label from the shared counter, which then goes
                    // up. With the counter at 3, take-away gives id "TAKE_AWAY-3" and label "TA
                    // #3", and the next delivery becomes "DEL #4". Numbers never restart per type,
                    // and any type other than TAKE_AWAY gets the DEL label.
                    OrderSlotBar(
                        slots = filteredSlots,
                        selectedSlotId = selectedSlotId.value,
                        cartPerMeja = cartPerMeja,
                        onSelect = { selectedSlotId.value = it },
                        onHold = { newSlotId -> createOrderSlot(cartPerMeja, scope, orderSlots, selectedSlotId, restoCartDao, newSlotId) },
                        onNew = {
                            val newSlotId = "${tipeOrder.value}-${nextOrderNum.intValue}"
                            val newLabel = when (tipeOrder.value) {
                                "TAKE_AWAY" -> "TA #${nextOrderNum.intValue}"
                                else -> "DEL #${nextOrderNum.intValue}"
                            }
                            orderSlots.value += OrderSlot(newSlotId, newLabel, tipeOrder.value)
                            selectedSlotId.value = newSlotId
                            nextOrderNum.intValue++
                        },
                    )
                }
            }
            }

            // Dismissing also leaves the detail view, so the next opening starts from the list.
            if (showHistorySheet.value) {
                // Wide screens show history at half the width, narrow screens at 0.95.
                CommonResponsiveSheet(
                    isVisible = true,
                    onDismiss = {
                        showHistorySheet.value = false
                        showHistoryDetail.value = false
                    },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    isWideScreen = CommonUiDimens.isWideScreen(),
                    widthFraction = if (CommonUiDimens.isWideScreen()) 0.5f else 0.95f
                ) {
                    // The sheet gets the detail state, the filter state, the results holder and
                    // the scope, so it can reload on its own.
                    RestoOrderScreenHistorySheet(scope, showHistoryDetail, historyDetailNoTrx, historyDetailItems, historyPeriod, showHistoryDateRangePicker, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                }
            }

            // Void alasan dialog
            if (showVoidReasonDialog.value) {
                // The callback is rebuilt only when one of these keys changes, currentMejaId
                // included. The other arguments are remembered state holders whose values are read
                // when the dialog is confirmed, so they need no key.
                val onVoidReasonConfirm = remember(scope, sessionManager, mejaDao, currentMejaId, restoCartDao) { { confirmVoidReason(scope, voidReason, snackbarHostState, voidTargetNoTrx, showVoidReasonDialog, showSupervisorPinDialog, supervisorPinInput, supervisorPinError, sessionManager, mejaDao, selectedMeja, snackbarLevel, tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao) } }
                // Confirming runs the remembered callback. Dismissing only hides the dialog and
                // keeps the typed reason.
                CustomDialog(
                    title = "Alasan Pembatalan",
                    confirmText = "Lanjut",
                    dismissText = "Kembali",
                    onConfirm = onVoidReasonConfirm,
                    onDismiss = { showVoidReasonDialog.value = false },
                    type = DialogType.WARNING,
                ) {
                    // Shows the void total and item count and edits voidReason.
                    RestoOrderScreenVoidContent(voidTotal, voidItemCount, voidReason)
                }
            }

            // Second void dialog, shown while its flag is set. Its confirm callback also receives
            // the reason dialog's flag and text.
            if (showSupervisorPinDialog.value) {
                // Same keying as the void reason callback: the key list includes currentMejaId,
                // and state holders are read when the dialog is confirmed.
                val onSupervisorPinConfirm = remember(scope, sessionManager, mejaDao, currentMejaId, restoCartDao) { { confirmSupervisorPin(scope, supervisorPinInput, supervisorPinError, showSupervisorPinDialog, voidReason, showVoidReasonDialog, sessionManager, mejaDao, voidTargetNoTrx, selectedMeja, snackbarHostState, snackbarLevel, tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao) } }
                // Dismissing clears the typed PIN so it does not reappear the next time the dialog
                // opens. Any error message is left as it is.
                CustomDialog(
                    title = "Verifikasi Supervisor",
                    confirmText = "Verifikasi",
                    dismissText = "Batal",
                    onConfirm = onSupervisorPinConfirm,
                    onDismiss = {
                        showSupervisorPinDialog.value = false
                        supervisorPinInput.value = ""
                    },
                    type = DialogType.CRITICAL,
                ) {
                    // Edits the PIN text and receives supervisorPinError, which may be null.
                    RestoOrderScreenPinContent(supervisorPinInput, supervisorPinError)
                }
            }

            // Reprint resto dialog
            if (pendingReprintId.value != null) {
                // The pending items and tax are copied before the state is cleared, because
                // clearing is what closes this dialog. If the tax is null the dialog still closes
                // but nothing prints.
                CustomDialog(
                    title = "Cetak Ulang?",
                    message = "Bill untuk order ini sudah dikirim. Cetak ulang?",
                    confirmText = "Ya, Cetak",
                    dismissText = "Tidak",
                    onConfirm = {
                        val reprintItems = pendingReprintItems.value
                        val reprintTax = pendingReprintTax.value
                        pendingReprintId.value = null
                        pendingReprintItems.value = emptyList()
                        pendingReprintTax.value = null
                        if (reprintTax != null) {
                            // reprint = true is passed to printRestoBill. The bill uses the copied
                            // items and tax, since the state was already cleared above.
                            printRestoBill(sessionManager, receiptService, customerNama, reprintItems, reprintTax, reprint = true)
                        }
                    },
                    onDismiss = {
                        pendingReprintId.value = null
                        pendingReprintItems.value = emptyList()
                        pendingReprintTax.value = null
                    },
                    type = DialogType.QUESTION,
                )
            }

            // Declared last in the Box and aligned to the bottom, so it draws on top of the
            // content.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(CommonUiDimens.spacingMd),
            ) { data ->
                RestoOrderScreenSnackbar(snackbarLevel, data)
            }
        }
}
