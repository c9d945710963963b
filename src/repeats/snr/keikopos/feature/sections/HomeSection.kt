/*
 * Builds the home screen state and picks which home layout to show. Repositories come from
 * RepositoryHelper. Sync status and unsynced transactions are collected from flows. Pending-sale
 * and low-stock counts are loaded once, and these feed a notification list and a manual sync
 * action. An Android phone at narrow width with no sub-page open gets HomeAndroidSection. Every
 * other case animates between the desktop and mobile layouts, keyed on width class and the open
 * sub-page. The open sub-page is kept in saveable state, mirrored into AppState, and closed by
 * back.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.home_android.HomeAndroidSection
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.desktop.PencarianPintar
import snr.keikopos.global.formatNumber
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.util.BackHandler

// Home Section Mobile dan Tablet atau Desktop yang hanya berbeda di UI saja yang lainnya sama
@Composable
fun HomeSection(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit
) {
    // May be null when no sync repository is available; the sync trigger and the
    // offline-transaction flow both handle that case.
    val syncRepositoryAda = remember { RepositoryHelper.syncRepositoryAda() }
    val jualRepository = remember { RepositoryHelper.jualRepository }
    val homeDataRepository = remember { RepositoryHelper.dashboardRepository }
    // Read on every recomposition instead of being remembered, so a replaced service object would
    // be picked up.
    val syncService = BackgroundSyncManager.syncService
    val scope = rememberCoroutineScope()

    val hakAkses = sessionManager.getCurrentHakAkses()
    // Null means no sub-page is open; rememberSaveable keeps the open sub-page key across
    // configuration changes.
    var currentSubScreen by rememberSaveable { mutableStateOf<String?>(null) }
    // Back dari sub-page harus menutup sub-page dulu, baru menyentuh global navigation.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    // Letakkan status sub-page ke AppState global.
    LaunchedEffect(currentSubScreen) { AppState.isSubScreenOpen = currentSubScreen != null }

    // State management
    val snackbarHostState = remember { SnackbarHostState() }
    // Passed down to both layouts; showMessage only ever sets it back to Info.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Counts live in remembered int states so the writes from the loading effect below trigger
    // recomposition.
    val pendingSalesState = remember { mutableIntStateOf(0) }
    val lowStockState = remember { mutableIntStateOf(0) }

    // offline transactions (live cached update in repository)
    val offlineTransactions by remember(syncRepositoryAda) {
        // With no sync repository the empty flow never emits, so offlineTransactions stays at the
        // initial empty list.
        syncRepositoryAda?.allUnsyncedTransactionsFlow ?: emptyFlow()
    }.collectAsState(initial = emptyList())

    // Recomposes whenever the sync service reports a change in its syncing flag.
    val isSyncing by syncService.isSyncing().collectAsState()

    // Latest result for the sync notification
    val lastSyncResult by BackgroundSyncManager.lastSyncResult.collectAsState()
    // A blank message means no sync notification is added to the bell list.
    var syncNotificationMessage by remember { mutableStateOf("") }
    var syncNotificationSuccess by remember { mutableStateOf(true) } // Track if sync was successful
    // A null result leaves the previous message and success flag untouched.
    LaunchedEffect(lastSyncResult) {
        lastSyncResult?.let { result ->
            syncNotificationMessage = result.message
            syncNotificationSuccess = result.success // Track success status
        }
    }

    // Load data
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition, so the counts are not refreshed while the
        // screen stays open; a null list counts as 0.
        val pending = jualRepository.getPendingSales()
        pendingSalesState.intValue = pending?.size ?: 0
        // Example: stok values 3.0, 5.0, 7.0 and null give a count of 3, because null is treated
        // as 0.0 and 5.0 passes the <= check.
        val stock = homeDataRepository.getStockAlert()
        // Barang dengan stok <= 5 dihitung sebagai stok menipis
        lowStockState.intValue = stock?.items?.count { item -> (item.stok ?: 0.0) <= 5.0 } ?: 0
    }

    // Reading intValue here subscribes this composable to changes in the counts.
    val pendingSales = pendingSalesState.intValue
    val lowStockItems = lowStockState.intValue

    // Build notifications to show in bell popup
    val notifications = remember(pendingSales, lowStockItems, offlineTransactions, syncNotificationMessage) {
        // Entries are added in a fixed order: last sync result, pending sales, low stock, then
        // unsent offline transactions; the list may be empty.
        val list = mutableListOf<NotificationItem>()

        // always include result of last sync attempt (success or failure)
        if (syncNotificationMessage.isNotBlank()) {
            // Title, level and icon all follow syncNotificationSuccess, giving either a success
            // entry or an error entry.
            list.add(
                NotificationItem(
                    title = if (syncNotificationSuccess) "Sinkronisasi Berhasil" else "Sinkronisasi Gagal",
                    description = syncNotificationMessage,
                    level = if (syncNotificationSuccess) "success" else "error",
                    icon = if (syncNotificationSuccess) Icons.Default.CheckCircle else Icons.Default.Error
                )
            )
        }

        // For example, pendingSales = 3 is passed through formatNumber as 3.0 for the description.
        if (pendingSales > 0) {
            list.add(
                NotificationItem(
                    title = "Ada Penjualan Pending",
                    description = "${formatNumber(pendingSales.toDouble())} transaksi pending.",
                    level = "warning",
                    icon = Icons.Default.Warning
                )
            )
        }

        if (lowStockItems > 0) {
            list.add(
                NotificationItem(
                    title = "Stok Menipis",
                    description = "Ada ${formatNumber(lowStockItems.toDouble())} barang perlu restock.",
                    level = "info",
                    icon = Icons.Default.Info
                )
            )
        }

        // This is the only entry that carries a deepNavLabel, used to jump to the
        // pending-transaction list.
        if (offlineTransactions.isNotEmpty()) {
            list.add(
                NotificationItem(
                    title = "Transaksi belum terkirim",
                    description = "Ada ${offlineTransactions.size} transaksi belum sinkron. Klik untuk lihat daftarnya.",
                    level = "error",
                    icon = Icons.Default.CloudOff,
                    deepNavLabel = "Transaksi Pending"
                )
            )
        }

        list
    }

    // The sync action only works on failed transactions when there are no unsynced ones. Items are
    // cleared only after a successful sync, so on failure they stay stored for another attempt.
    val triggerSync = remember(scope, syncRepositoryAda) {
        {
            scope.launch {
                // Without a sync repository the launched coroutine ends immediately and nothing is
                // synced.
                val repository = syncRepositoryAda ?: return@launch
                val items = repository.getAllUnsyncedTransactions()
                if (items.isNotEmpty()) {
                    val result = repository.syncTransactions(items)
                    result.onSuccess {
                        repository.clearSyncedTransactions(transactions = items)
                    }
                } else {
                    // Failed transactions are retried only when the unsynced list is empty.
                    val failedItems = repository.getAllFailedTransactions()
                    if (failedItems.isNotEmpty()) {
                        val result = repository.syncTransactions(failedItems)
                        result.onSuccess {
                            repository.clearSyncedTransactions(transactions = failedItems)
                        }
                    }
                }
            }
            // Makes the lambda return Unit instead of the Job from launch, so it fits a () -> Unit
            // sync callback.
            Unit
        }
    }

    // Snackbar/toast messages are suppressed; any open snackbar is dismissed.
    val showMessage = remember(scope) {
        { _: String, _: ToastLevel ->
            toastLevel = ToastLevel.Info
            // The message text and level arguments are ignored; the only effect is dismissing
            // whatever snackbar is showing.
            scope.launch { snackbarHostState.currentSnackbarData?.dismiss() }
        }
    }

    val responsiveProfile by AppState.responsiveProfileState
    val isDesktopWidth = responsiveProfile.isWide()
    // Desktop top-menu mode applies only off Android and while the desktop layout is active.
    val isDesktopTopMenu = !CommonUiDimens.isAndroid && CommonUiDimens.isDesktopLayoutActive
    // Pada desktop, toolbar home hanya ditampilkan saat mode tablet/desktop.
    val showHomeDesktopFeatures = if (isDesktopTopMenu) true else isDesktopWidth && !CommonUiDimens.isAndroidPhoneLandscapeState()
    // Palette open state for the non-header case; it survives configuration changes.
    var showPaletPenjualanHomeMobile by rememberSaveable { mutableStateOf(false) }
    // Saat palet berada di header, status terbuka diambil dari PencarianPintar global
    val showPencarianPintarHome = if (showHomeDesktopFeatures) {
        // In header mode the open flag comes from the shared PencarianPintar state, so the toolbar
        // and this screen stay in step.
        PencarianPintar.terbukaState.value
    } else {
        showPaletPenjualanHomeMobile
    }
    // Opening a sub-page sets currentSubScreen, which also enables the back handler and updates
    // AppState.
    val handleOpenSubScreen = { subScreen: String -> currentSubScreen = subScreen }

    // Android phone memakai section sederhana sebagai shell penuh tanpa sisi.
    // Tablet/desktop tetap memakai shell utama (kiri, tengah, kanan) di bawah ini.
    if (responsiveProfile.isAndroid() && !isDesktopWidth && currentSubScreen == null) {
        // The phone shell receives only counts and the repository, not the notification list or
        // the sync action.
        HomeAndroidSection(
            sessionManager = sessionManager,
            offlineTransactionsCount = offlineTransactions.size,
            pendingSales = pendingSales,
            lowStockItems = lowStockItems,
            homeDataRepository = homeDataRepository
        )
        // Returning here skips the animated layout switch entirely. Once a sub-page opens on a
        // phone, the condition fails and the shared layouts below render it.
        return
    }

    // The animation reruns when either the width class or the open sub-page changes.
    val transitionKey = isDesktopWidth to currentSubScreen

    // The size change snaps immediately without clipping, so only the fade is animated.
    AnimatedContent(
        targetState = transitionKey,
        modifier = Modifier.padding(top = CommonUiDimens.getTopPadding()),
        transitionSpec = {
            val transformation = if (CommonUiDimens.isAndroid) {
                // Android uses a shorter 120 ms crossfade, and other platforms use 220 ms.
                fadeIn(animationSpec = tween(120)).togetherWith(fadeOut(animationSpec = tween(120)))
            } else {
                fadeIn(animationSpec = tween(220)) togetherWith fadeOut(animationSpec = tween(220))
            }
            transformation using SizeTransform(clip = false, sizeAnimationSpec = { _, _ -> snap() })
        },
        label = "HomeSectionLayout"
    ) { (isDesktop, _) ->
        if (isDesktop) {
            // isDesktop comes from the destructured target state, so content fading out keeps the
            // layout it was shown with. currentSubScreen is the current outer value.
            HomeSectionLayout(
                currentSubScreen = currentSubScreen,
                showPencarianPintar = showPencarianPintarHome,
                snackbarHostState = snackbarHostState,
                hakAkses = hakAkses,
                homeDataRepository = homeDataRepository,
                jualRepository = jualRepository,
                onNavigate = onNavigate,
                onOpenSubScreen = handleOpenSubScreen,
                sessionManager = sessionManager,
                onShowMessage = showMessage,
                notifications = notifications,
                onSyncNow = triggerSync,
                offlineTransactions = offlineTransactions,
                isSyncing = isSyncing,
                pendingSales = pendingSales,
                lowStockItems = lowStockItems,
                toastLevel = toastLevel
            )
        } else {
            // Receives the same arguments as the desktop layout; only the layout composable
            // differs.
            HomeSectionLayoutMobile(
                currentSubScreen = currentSubScreen,
                showPencarianPintar = showPencarianPintarHome,
                snackbarHostState = snackbarHostState,
                hakAkses = hakAkses,
                homeDataRepository = homeDataRepository,
                jualRepository = jualRepository,
                onNavigate = onNavigate,
                onOpenSubScreen = handleOpenSubScreen,
                sessionManager = sessionManager,
                onShowMessage = showMessage,
                notifications = notifications,
                onSyncNow = triggerSync,
                offlineTransactions = offlineTransactions,
                isSyncing = isSyncing,
                pendingSales = pendingSales,
                lowStockItems = lowStockItems,
                toastLevel = toastLevel
            )
        }
    }
}
