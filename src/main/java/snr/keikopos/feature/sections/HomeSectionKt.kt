/*
 * Builds the home screen: a composable that chooses between a desktop summary layout and a
 * shortcut-plus-notification layout, swaps in full sub-screens by label, and shows level-colored
 * snackbars. HomeSection injects repositories and a SyncManager through Koin and turns their flows
 * into Compose state. It also polls the user's access rights every five seconds on the IO
 * dispatcher. One nullable string in currentSubScreen drives navigation: setting it replaces the
 * home content with the matching screen inside AnimatedContent, and each screen's back callback
 * resets it to null. buildQuickShortcutItems filters three fixed shortcut options by permission
 * and wires their clicks to that same label, so option routes must match the labels HomeSection
 * handles.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.compose.koinInject
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.laporan.hitung_kas.HitungKasScreen
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.sections.home_desktop.DeskPerluDikerjakan
import snr.keikopos.feature.sections.home_desktop.DeskShortcutBagian
import snr.keikopos.feature.sections.home_desktop.HomeDesktopRangkuman
import snr.keikopos.feature.sync.TransaksiPendingScreen
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianScreen
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.style.isGlassStyle
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.shared.repository.DashboardRepository
import snr.keikopos.shared.repository.JualRepository

// Home screen sections (stand-alone transactions and notifications) and the
// handlers for its sub-screens and toast messages.
@Composable
private fun HomeSTAND_ALONETransactions(
    items: List<STAND_ALONETransaction>,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    onLihatSemua: () -> Unit
) {
    // Returns before drawing anything when the list is empty, so no empty card frame appears.
    // HomeSection also calls this only after its own non-empty check.
    if (items.isEmpty()) return
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        StandAloneTransactionsCardContent(isSyncing, onSyncNow, items, onLihatSemua)
    }
}

/**
 * Wraps the notification list in a full-width card. Unlike the transactions card, it has no empty
 * check, so the card is drawn even for an empty list.
 */
@Composable
private fun HomeNotificationList(
    items: List<NotificationItem>,
    onBuka: (String) -> Unit
) {

    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        NotificationListCardContent(items, onBuka)
    }
}

/**
 * Sets the shared level and then queues the snackbar on the given scope. The level is written at
 * call time, before the snackbar coroutine starts. HomeSection's onShowMessage works differently:
 * it waits for a mutex and writes the level only when its message's turn comes.
 */
private fun showHomeMessage(
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    message: String,
    level: ToastLevel
) {
    toastLevel.value = level
    scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}

// Opens the chosen menu as a tab when tabs are in use, otherwise as a sub-screen.
private fun openHomeMenu(currentSubScreen: MutableState<String>, label: String) {
    // Tab mode is read once here. When it is off, every branch just stores the label, which
    // HomeSection's AnimatedContent then maps to a screen.
    val useTabs = DocTabs.pakaiTab
    // Each known label opens a tab with its own fixed id and title; for example, "Setting" opens
    // the id "Settings". The "Transaksi Pending" tab passes DocTabs.closeActive as its back
    // action. Any other label, such as "Beli", falls back to the sub-screen state even in tab
    // mode.
    when (label) {
        "Barang" -> if (useTabs) DocTabs.openScreen("MasterBarang", "Master Barang", content = { MasterBarangScreen() })
        else currentSubScreen.value = label
        "Hitung Kas" -> if (useTabs) DocTabs.openScreen("HitungKas", "Hitung Kas", content = { HitungKasScreen() })
        else currentSubScreen.value = label
        "Operasional" -> if (useTabs) DocTabs.openScreen("BiayaOperasional", "Operasional", content = { BiayaOperasionalScreen() })
        else currentSubScreen.value = label
        "Stok Opname" -> if (useTabs) DocTabs.openScreen("StockOpname", "Stok Opname", content = { StockOpnameScreen() })
        else currentSubScreen.value = label
        "Setting" -> if (useTabs) DocTabs.openScreen("Settings", "Settings", content = { SettingsScreen() })
        else currentSubScreen.value = label
        "Transaksi Pending" -> if (useTabs) DocTabs.openScreen("TransaksiPending", "Transaksi Belum Terkirim", content = { TransaksiPendingScreen { DocTabs.closeActive() } })
        else currentSubScreen.value = label
        else -> currentSubScreen.value = label
    }
}

/**
 * These offset functions follow one sign pattern: numbers 0, 2 and 5 return their input unchanged,
 * and 1, 3 and 4 negate it. An input of 300 therefore gives 300 or -300.
 */
private val transitionOffset0: (Int) -> Int = { it }

private val transitionOffset1: (Int) -> Int = { -it }

private val transitionOffset2: (Int) -> Int = { it }

private val transitionOffset3: (Int) -> Int = { -it }

private val transitionOffset4: (Int) -> Int = { -it }

private val transitionOffset5: (Int) -> Int = { it }

/**
 * Collects all home state first: repositories, the toast queue, polled access rights, the offline,
 * pending and low-stock flows, the sub-screen label and the sync state. It then renders through
 * one AnimatedContent keyed on width mode and sub-screen. The tree below only reads this state and
 * calls the local callbacks, so navigation goes through currentSubScreen and messages through
 * onShowMessage.
 */
@Composable
fun HomeSection(
        sessionManager: SessionManager,
        onNavigate: (NavigationItem) -> Unit,
) {
    // Both repositories come from Koin and are also handed unchanged to the desktop summary below.
    val dashboardRepository = koinInject<DashboardRepository>()
    val jualRepository = koinInject<JualRepository>()
    // Remembered so the snackbar queue and the currently shown snackbar survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // A single level is shared by every message. onShowMessage sets it only when its message's
    // turn comes, and the snackbar reads it when drawn, so each message shows its own level.
    var homeToastLevel =
            androidx.compose.runtime.remember { mutableStateOf(TOAST_LEVEL_SUCCESS) }
    val scope = rememberCoroutineScope()
    // One mutex, remembered so every onShowMessage call shares the same lock. Without remember,
    // each recomposition would create a new lock and messages would no longer wait for each other.
    val homeToastMutex = remember { Mutex() }
    // Each call launches a coroutine on the composition's scope. Those coroutines are cancelled
    // when HomeSection leaves the composition, which drops any messages still waiting for the
    // lock.
    val onShowMessage: (String, String) -> Unit = { message, level ->
        scope.launch {
            // showSnackbar suspends until the snackbar is dismissed or times out, and the lock is
            // held throughout. Example: a success call followed at once by an error call shows the
            // success snackbar in primary colors first. The level becomes the error value only
            // after that snackbar is gone.
            homeToastMutex.withLock {
                homeToastLevel.value = level
                snackbarHostState.showSnackbar(message)
            }
        }
    }

    // This is a snapshot list, so additions or removals recompose the notification section. It
    // starts empty, and the section stays hidden while it is.
    val notifications = remember { mutableStateListOf<NotificationModel>() }
    // Remembered with no keys, so the flow is built once and keeps the sessionManager from the
    // first composition. collectAsState starts at null, which the checks below treat as no rights
    // loaded.
    val hak = remember {
        flow {
                    // Loops until the collector is cancelled when the section leaves composition.
                    // The delay is the suspension point where that cancellation takes effect.
                    while (true) {
                        val username = sessionManager.getUser()
                        // A blank username emits null and skips the getHakAkses lookup entirely.
                        emit(if (username.isBlank()) null else andPref.getHakAkses(username))
                        kotlinx.coroutines.delay(5000) // Polling setiap 5 detik
                    }
                }
                .flowOn(Dispatchers.IO)
    }.collectAsState(null).value

    // Resolve Offline Transactions
    val offlineResult =
            remember(sessionManager, jualRepository) {
                // Keyed on both inputs, so a new session manager or repository rebuilds the flow.
                // The collectAsState call below takes no initial value, which requires a StateFlow
                // whose current value becomes the first state.
                jualRepository.getOfflineTransactions(sessionManager)
            }
    val offlineTransactions by offlineResult.collectAsState()

    // Resolve Pending Vouchers Count
    val pendingCountResult =
            remember(jualRepository) { jualRepository.getKasbonBelumLunasCount() }
    // This is a plain flow, so the count shows 0 until its first emission; the low-stock count
    // below behaves the same way.
    val pendingCount by pendingCountResult.collectAsState(initial = 0)

    // Resolve Low Stock Items Count
    val lowStockResult =
            remember(jualRepository) { jualRepository.getLowStockItemsCount() }
    val lowStockItemsCount by lowStockResult.collectAsState(initial = 0)

    // Null shows the home layout, and any label replaces it with the matching screen in
    // AnimatedContent. A label with no branch there draws nothing.
    val currentSubScreen = remember { mutableStateOf<String?>(null) }
    val onOpenSubScreen: (String) -> Unit = { target -> currentSubScreen.value = target }
    val paletTerbuka by remember { mutableStateOf(false) }
    // The desktop flag feeds both the padding and the layout choice. It is also part of the
    // AnimatedContent key, so switching it animates like a screen change.
    val wide = globalIsDesktop()

    val syncManager = koinInject<SyncManager>()
    // Collected without an initial value, so isSyncing is a StateFlow and its current value shows
    // immediately.
    val isSyncing = syncManager.isSyncing.collectAsState()
    // Remembered per syncManager, so the same lambda instance is passed on every recomposition. It
    // keeps the sessionManager captured when it was first built.
    val onSyncNow = remember(syncManager) { { syncManager.syncNow(sessionManager) } }
    // Keyed on a Pair, so a change to either the width mode or the sub-screen label starts a
    // transition. The lambda receives the target pair and shadows the outer wide with it.
    AnimatedContent(
            targetState = Pair(wide, currentSubScreen.value),
            modifier = Modifier.fillMaxSize()
    ) { (wide, s) ->
        if (s != null) {
            // These labels must match the strings passed to onOpenSubScreen and the shortcut
            // routes; for example, the route "Beli" reaches PembelianScreen. Every back callback
            // sets the label to null to return home.
            when (s) {
                "Setting" -> {
                    // Settings is built as an object and shown through its ContentWithBack, while
                    // the other screens take the back callback directly as an argument.
                    SettingScreen()
                            .ContentWithBack(
                                    {
                                        currentSubScreen.value = null }
                            )
                }
                "Hitung Kas" -> {
                    HitungKasScreen(
                            {
                                currentSubScreen.value = null }
                    )
                }
                "Stok Opname" -> {
                    StockOpnameScreen(
                            {
                                currentSubScreen.value = null }
                    )
                }
                "Transaksi Pending" -> {
                    TransaksiPendingScreen(
                            {
                                currentSubScreen.value = null }
                    )
                }
                "Operasional" -> {
                    BiayaOperasionalScreen({ currentSubScreen.value = null })
                }
                "Barang" -> {
                    BarangScreen(
                            {
                                currentSubScreen.value = null }
                    )
                }
                "Beli" -> {
                    PembelianScreen(
                            {
                                currentSubScreen.value = null }
                    )
                }
            }
        } else {
            // Blur and dim the home content while the style palette is open in glass style
            val kabut = isGlassStyle() && paletTerbuka

            // When kabut is true, the whole home tree is blurred by 14 dp and covered with the
            // scrim color at 32 percent alpha. Otherwise an empty Modifier leaves it unchanged.
            Box(
                    modifier = Modifier
                            .fillMaxSize()
                            .then(
                                    if (kabut)
                                            Modifier.blur(14.dp)
                                                    .background(
                                                            MaterialTheme.colorScheme.scrim.copy(
                                                                    alpha = 0.32f
                                                            )
                                                    )
                                    else Modifier
                            )
            ) {
                // The inner Box lets the snackbar host be aligned to the bottom center on top of
                // the scrolling column.
                Box(modifier = Modifier.fillMaxSize()) {
                    // The column scrolls as one unit. Horizontal padding is spacingLg on wide
                    // layouts and spacingXXs otherwise, with spacingMd between children.
                    Column(
                            modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(
                                            horizontal =
                                                    if (wide) CommonUiDimens.spacingLg
                                                    else CommonUiDimens.spacingXXs,
                                            vertical = CommonUiDimens.spacingMd
                                    ),
                            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        val isPhoneLandscape = CommonUiDimens.isAndroidPhoneLandscapeState()
                        // A wide window in Android phone landscape still gets the phone layout,
                        // because the desktop summary needs both wide and not phone landscape.
                        val showDesktopLayout = wide && !isPhoneLandscape

                        val shortcutsContent: @Composable () -> Unit = {
                            Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.Start
                            ) {
                                // Handsets in landscape get the drawer trigger instead of the
                                // shortcut card; either condition alone is enough.
                                val showDrawer = (globalIsHandset() && globalIsLandscape()) || isPhoneLandscape
                                if (showDrawer) {
                                    // The drawer trigger receives the same sub-screen callback for
                                    // both routing parameters. Its homeToastLevel argument is its
                                    // own remembered state, separate from the one the snackbar
                                    // reads; messages still reach the snackbar through
                                    // onShowMessage.
                                    HomeScreenDrawerTrigger(
                                            sessionManager = sessionManager,
                                            onNavigate = onNavigate,
                                            barangList = emptyList(),
                                            isJualLoading = false,
                                            tokoTerbuka = false,
                                            colorProvider = AppIcons.Brands.Kasir::color,
                                            onSetSubScreenKasirRoot = { target ->
                                                onOpenSubScreen(target)
                                            },
                                            onOpenSubScreen = { target ->
                                                onOpenSubScreen(target)
                                            },
                                            onShowMessage = onShowMessage,
                                            homeToastLevel = androidx.compose.runtime.remember { mutableStateOf(TOAST_LEVEL_SUCCESS) }
                                    )
                                } else {
                                    Text(
                                            text = "PINTASAN CEPAT",
                                            fontSizeSp = CommonUiDimens.textLabelXs,
                                            fontWeight = FontWeight.Black,
                                            letterSpacing = 1.sp,
                                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                                            modifier = Modifier.padding(horizontal = 4.dp)
                                    )
                                    DekoCard(
                                            modifier = Modifier.fillMaxWidth(),
                                            containerColor =
                                                    MaterialTheme.colorScheme.surfaceContainerLow.copy(
                                                            alpha = 0.65f
                                                    ),
                                            borderColor =
                                                    MaterialTheme.colorScheme.outlineVariant.copy(
                                                            alpha = 0.3f
                                                    ),
                                            paddingXDp = 12.dp,
                                            paddingYDp = 10.dp
                                    ) {
                                        // The shortcut item list is rebuilt on each recomposition,
                                        // so it always reflects the session's current rights.
                                        // stabilCols and smartCompact are passed through to the
                                        // shortcut grid.
                                        QuickShortcutsSection(
                                                items =
                                                        buildQuickShortcutItems(
                                                                sessionManager = sessionManager,
                                                                onNavigate = onNavigate,
                                                                barangList = emptyList(),
                                                                isJualLoading = false,
                                                                showCountBadge = true,
                                                                tokoTerbuka = false,
                                                                onOpenBayar = {

                                                                },
                                                                onSetSubScreenKasirRoot = { target ->
                                                                    onOpenSubScreen(target)
                                                                },
                                                                onOpenSubScreen = { target ->
                                                                    onOpenSubScreen(target)
                                                                },
                                                                onShowMessage = onShowMessage,
                                                                homeToastLevel = androidx.compose.runtime.remember { mutableStateOf(TOAST_LEVEL_SUCCESS) }
                                                        ),
                                                stabilCols = true,
                                                smartCompact = true
                                        )
                                    }
                                }
                            }
                        }

                        val sideContentList: @Composable () -> Unit = {
                            Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                            ) {
                                // The whole notification block is skipped while the snapshot list
                                // is empty.
                                if (notifications.isNotEmpty()) {
                                    // Only the "Stok" section tag has an action, which opens the
                                    // Barang sub-screen. Other tags and dismissals do nothing
                                    // here.
                                    NotificationsSection(
                                            notifications = notifications,
                                            onDismiss = { },
                                            onAction = { notif ->
                                                when (notif.sectionTag) {
                                                    "Stok" ->
                                                            onOpenSubScreen(
                                                                    "Barang"
                                                            )
                                                }
                                            }
                                    )
                                }
                                // The header, counter card and list appear together only when at
                                // least one offline transaction exists. Each of them opens the
                                // Transaksi Pending sub-screen.
                                if (offlineTransactions.isNotEmpty()) {
                                    SectionHeader(
                                            icon = Icons.Rounded.CloudOff,
                                            title = "Riwayat Antrean Offline",
                                            subtitle = null,
                                            trailingActionLabel = "Riwayat",
                                            onTrailingAction = { onOpenSubScreen("Transaksi Pending") }
                                    )
                                    // The title counts the list directly; for example, three
                                    // queued transactions read "3 Antrean".
                                    StatsCard(
                                            title = "${offlineTransactions.size} Antrean",
                                            subtitle = "Menunggu sinkronisasi server",
                                            icon = Icons.Rounded.ReceiptLong,
                                            actionLabel = "Lihat",
                                            onAction = { onOpenSubScreen("Transaksi Pending") },
                                            modifier = Modifier.fillMaxWidth()
                                    )
                                    // isSyncing is read as a State value here, so the card
                                    // recomposes when syncing starts or stops.
                                    HomeSTAND_ALONETransactions(
                                            items = offlineTransactions,
                                            isSyncing = isSyncing.value,
                                            onSyncNow = onSyncNow,
                                            onLihatSemua = {
                                                onOpenSubScreen(
                                                        "Transaksi Pending"
                                                )
                                            }
                                    )
                                }
                            }
                        }

                        if (showDesktopLayout) {
                            // Null rights fail this check because null == true is false. Until the
                            // first poll emits, a desktop user therefore sees the
                            // task-and-shortcut layout rather than the summary.
                            val punyaDashboard = hak?.hasPermission("Dashboard") == true
                            if (punyaDashboard) {
                                // The summary gets the three counters and both repositories. Its
                                // task callbacks go through MenuRequest to other sections, while
                                // cash counting and pending transactions stay inside Home as
                                // sub-screens.
                                HomeDesktopRangkuman(
                                        dashboardRepository = dashboardRepository,
                                        jualRepository = jualRepository,
                                        belumSinkron = offlineTransactions.size,
                                        notaPending = pendingCount,
                                        stokMenipis = lowStockItemsCount,
                                        onBukaDashboard = { onNavigate(NavigationItem.Dashboard) },
                                        onTugasTools = {
                                            MenuRequest.bukaBagian(
                                                    NavigationItem.Tools
                                            )
                                        },
                                        onTugasPenjualan = {
                                            MenuRequest.open(
                                                    NavigationItem.Transaksi,
                                                    "Penjualan"
                                            )
                                        },
                                        onTugasBarang = {
                                            MenuRequest.open(
                                                    NavigationItem.MasterData,
                                                    "Barang"
                                            )
                                        },
                                        onNavigateBagian = onNavigate,
                                        onHitungKas = {
                                            onOpenSubScreen(
                                                    "Hitung Kas"
                                            )
                                        },
                                        onBukaPending = {
                                            onOpenSubScreen(
                                                    "Transaksi Pending"
                                            )
                                        }
                                )
                            } else {
                                // Without the Dashboard right, the same counters and task
                                // callbacks are shown here, followed by section shortcuts that
                                // also receive hak.
                                DeskPerluDikerjakan(
                                        belumSinkron = offlineTransactions.size,
                                        notaPending = pendingCount,
                                        stokMenipis = lowStockItemsCount,
                                        onTugasTools = {
                                            MenuRequest.bukaBagian(
                                                    NavigationItem.Tools
                                            )
                                        },
                                        onTugasPenjualan = {
                                            MenuRequest.open(
                                                    NavigationItem.Transaksi,
                                                    "Penjualan"
                                            )
                                        },
                                        onTugasBarang = {
                                            MenuRequest.open(
                                                    NavigationItem.MasterData,
                                                    "Barang"
                                            )
                                        },
                                        onTugasPending = {
                                            onOpenSubScreen(
                                                    "Transaksi Pending"
                                            )
                                        },
                                        modifier = Modifier.fillMaxWidth()
                                )
                                DeskShortcutBagian(
                                        onNavigate = onNavigate,
                                        onHitungKas = {
                                            onOpenSubScreen(
                                                    "Hitung Kas"
                                            )
                                        },
                                        hak = hak
                                )
                            }
                        } else {
                            // Phone and phone-landscape layouts stack the shortcuts above the
                            // notifications and offline transactions, in that order.
                            shortcutsContent()
                            sideContentList()
                        }
                        // Adds spacingLg of space after the last card in the scrolling column.
                        Spacer(Modifier.height(CommonUiDimens.spacingLg))
                    }

                    // A custom snackbar replaces the default one. It reads homeToastLevel while
                    // drawing, which is why onShowMessage sets the level just before each show.
                    SnackbarHost(
                            hostState = snackbarHostState,
                            modifier =
                                    Modifier.align(Alignment.BottomCenter)
                                            .padding(CommonUiDimens.spacingMd),
                            snackbar = { data ->

                                Box(
                                        modifier = Modifier.fillMaxWidth(),
                                        contentAlignment = Alignment.Center
                                ) {
                                    // Container and content colors come from the current level.
                                    // Success uses primary and onPrimary, error uses error and
                                    // onError, and info or any unknown level falls back to the
                                    // inverse surface pair. Width is capped at 560 dp and centered
                                    // by the surrounding Box.
                                    Surface(
                                            shape =
                                                    androidx.compose.foundation.shape.RoundedCornerShape(
                                                            CommonUiDimens.wizardRadius
                                                    ),
                                            color =
                                                    when (homeToastLevel.value) {
                                                        TOAST_LEVEL_SUCCESS ->
                                                                MaterialTheme.colorScheme.primary
                                                        TOAST_LEVEL_ERROR ->
                                                                MaterialTheme.colorScheme.error
                                                        TOAST_LEVEL_INFO ->
                                                                MaterialTheme.colorScheme.inverseSurface
                                                        else ->
                                                                MaterialTheme.colorScheme.inverseSurface
                                                    },
                                            contentColor =
                                                    when (homeToastLevel.value) {
                                                        TOAST_LEVEL_SUCCESS ->
                                                                MaterialTheme.colorScheme.onPrimary
                                                        TOAST_LEVEL_ERROR ->
                                                                MaterialTheme.colorScheme.onError
                                                        TOAST_LEVEL_INFO ->
                                                                MaterialTheme.colorScheme.inverseOnSurface
                                                        else ->
                                                                MaterialTheme.colorScheme.inverseOnSurface
                                                    },
                                            shadowElevation = 6.dp,
                                            tonalElevation = 2.dp,
                                            modifier = Modifier
                                                    .widthIn(max = 560.dp)
                                                    .padding(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXs)
                                    ) {
                                        Row(
                                                modifier = Modifier.padding(
                                                        horizontal = CommonUiDimens.spacingMd,
                                                        vertical = 10.dp
                                                ),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement =
                                                        Arrangement.spacedBy(CommonUiDimens.spacingSm)
                                        ) {
                                            // The icon follows the same level mapping, with Info
                                            // also used as the default. It has no content
                                            // description because the text beside it carries the
                                            // message.
                                            Icon(
                                                    imageVector =
                                                            when (homeToastLevel.value) {
                                                                TOAST_LEVEL_SUCCESS ->
                                                                        Icons.Rounded.CheckCircle
                                                                TOAST_LEVEL_ERROR ->
                                                                        Icons.Rounded.Error
                                                                TOAST_LEVEL_INFO ->
                                                                        Icons.Rounded.Info
                                                                else -> Icons.Rounded.Info
                                                            },
                                                    contentDescription = null,
                                                    modifier = Modifier.size(CommonUiDimens.iconSm)
                                            )
                                            // Only the message text is drawn; any action label in
                                            // the snackbar data is not shown.
                                            Text(
                                                    text = data.visuals.message,
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    fontWeight = FontWeight.SemiBold
                                            )
                                        }
                                    }
                                }
                            }
                    )
                }
            }
        }
    }
}

/**
 * Internal, so it is visible to the rest of the module. Its route "Beli" is the label HomeSection
 * maps to PembelianScreen.
 */
internal val OpsiBeliHomeQuickShortcut =
        QuickShortcutOption(nativeImageRes = Res.drawable.shortcut_beli, route = "Beli")

/**
 * The route matches the "Stok Opname" label that both HomeSection and openHomeMenu handle.
 */
private val QuickStockOpnameHomeOption =
        QuickShortcutOption(
                nativeImageRes = Res.drawable.shortcut_stock_opname,
                route = "Stok Opname"
        )

/**
 * The route "Hitung Kas" matches the label that shows HitungKasScreen.
 */
private val QuickHitungKasHomeOption =
        QuickShortcutOption(nativeImageRes = Res.drawable.shortcut_hitung_kas, route = "Hitung Kas")

/**
 * Pintasan cepat Home (Beli, Stok Opname, Hitung Kas) yang boleh dibuka user: tanpa hak akses
 * termuat semuanya tampil. Klik membuka sub-layar [QuickShortcutOption.route] di Home.
 */
internal fun buildQuickShortcutItems(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    barangList: List<Any>,
    isJualLoading: Boolean,
    showCountBadge: Boolean,
    tokoTerbuka: Boolean,
    onOpenBayar: () -> Unit,
    onSetSubScreenKasirRoot: (String) -> Unit,
    onOpenSubScreen: (String) -> Unit,
    onShowMessage: (String, String) -> Unit,
    homeToastLevel: MutableState<String>,
): List<QuickShortcutOption> {
    // Rights are read from the session at call time rather than from HomeSection's polled value,
    // so the two sources are read independently.
    val hak = sessionManager.currentHakAkses
    // Each option is paired with the permission name that unlocks it, and a null rights object
    // keeps all three. Example: rights that grant only "Penjualan" leave just the Hitung Kas
    // option. The remaining options are copied with an onClick that opens their own route as a
    // sub-screen, so the click always matches the route field.
    return listOf(
        OpsiBeliHomeQuickShortcut to "Pembelian",
        QuickStockOpnameHomeOption to "Penyesuaian",
        QuickHitungKasHomeOption to "Penjualan",
    ).filter { (_, izin) -> hak == null || hak.hasPermission(izin) }
        .map { (opsi, _) -> opsi.copy(onClick = { onOpenSubScreen(opsi.route) }) }
}
