/*
 * Builds the Tools section: a grid of tool cards filtered by the current user's permissions, plus
 * an inline area that can replace the grid with a single tool's screen. Each card's click tries
 * three routes in order. If DocTabs.pakaiTab is set, the tool opens in a document tab. On a narrow
 * layout, a Voyager screen is pushed. On a wide layout, a string key is stored in
 * currentToolScreen, and AnimatedContent maps that key to the tool's content. Sync state comes
 * from BackgroundSyncManager flows and drives both the Sync cards and a snackbar whose colour
 * follows lastSnackbarLevel. Logout clears the stored session fields, resets the tabs and replaces
 * the whole navigator stack with LoginScreen.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.LoginScreen
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.akuntansi.CrossCheckFullScreenBinding
import snr.keikopos.feature.sections.home_android.warnaKartuMenu
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.tools.BarcodePrintFullScreenBinding
import snr.keikopos.feature.tools.CekJurnalFullScreenBinding
import snr.keikopos.feature.tools.ExportImportFullScreenBinding
import snr.keikopos.feature.tools.JurnalPenutupFullScreenBinding
import snr.keikopos.feature.tools.KelolaDatabaseFullScreenBinding
import snr.keikopos.feature.tools.LabelHargaPrintFullScreenBinding
import snr.keikopos.feature.tools.PrinterTestScreen
import snr.keikopos.feature.tools.SelisihStokFullScreenBinding
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.TutupBukuFullScreenBinding
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.errorSoft
import snr.keikopos.util.BackHandler

/**
 * The isWideScreen parameter only reaches the inline Settings and KelolaDB content. The route
 * chosen on each click comes from CommonUiDimens.isWideScreen(), which is read at the moment of
 * the click.
 */
@Composable
fun ToolsSection(
    sessionManager: SessionManager,
    isWideScreen: Boolean = false,
    onOpenSetting: (() -> Unit)? = null
) {
    // When hakAkses is null, every permission check below evaluates null == true, which is false.
    // The grid then keeps only About and Logout, since their access is hard-coded to true.
    val hakAkses = sessionManager.currentHakAkses
    // currentOrThrow throws if ToolsSection is composed outside a Voyager navigator, so this
    // section must sit inside one.
    val navigator = LocalNavigator.currentOrThrow
    // Collected as state, so each flip of the flag recomposes this function and rebuilds the menu
    // list, which is keyed on isSyncing.
    val isSyncing by BackgroundSyncManager.isSyncing().collectAsState()
    // Every new result recorded by the sync manager restarts the snackbar effect below, because
    // that effect is keyed on this value.
    val hasilSync by BackgroundSyncManager.lastSyncResult.collectAsState()
    // Remembered so that queued and visible snackbars survive recomposition. A fresh host on each
    // pass would drop them.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope belongs to the composition, not to any LaunchedEffect. Jobs started in it are
    // cancelled only when ToolsSection leaves the composition, not when an effect restarts.
    val scope = rememberCoroutineScope()
    // Stores the sync flag seen on the previous run of the snackbar effect, so that run can
    // compare old and new values.
    val wasSyncing = remember { mutableStateOf(false) }
    // Hasil sinkron yang sudah ada saat Tools dibuka tidak ditampilkan lagi.
    val hasilTampil = remember { mutableStateOf(BackgroundSyncManager.lastSyncResult.value) }
    // Starts at Info. The snackbarHost lambda reads it to choose the container colour, so it must
    // be set before a message is shown for the colour to match.
    val lastSnackbarLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Read once per composition and used as a key of the menu list, so a theme change rebuilds the
    // card colours.
    val iconTint = MaterialTheme.colorScheme.onSurface
    // rememberSaveable keeps the open tool's key across configuration changes. The key is a plain
    // String so it can be saved. A null value means the grid is shown.
    val currentToolScreen = rememberSaveable { mutableStateOf<String?>(null) }
    // Derived on every composition, so the back handler is enabled exactly while an inline tool is
    // open.
    val canGoBack = currentToolScreen.value != null
    
    // Handle system back press when a tool screen is open
    BackHandler(canGoBack) {
        // Resets the key to null, which makes AnimatedContent switch back to the grid. Tools
        // opened by push or in a tab are not handled by this path.
        currentToolScreen.value = null
    }

    // Keyed on the key itself, so the effect is cancelled and relaunched every time an inline tool
    // opens or closes. The mutable holder is passed so the effect can both read and change it.
    LaunchedEffect(currentToolScreen.value) {
        toolScreenEffect(currentToolScreen)
    }

    // Only starts a sync when none is running
    val triggerSync: () -> Unit = {
        if (!isSyncing) BackgroundSyncManager.triggerImmediateSync()
    }
    // Read during composition. The effect below is relaunched whenever this value differs from the
    // one seen on the previous composition.
    val menuReq = MenuRequest.pending

    LaunchedEffect(menuReq) {
        // Receives the sync trigger and the inline-screen holder, so a pending request can start a
        // sync or change which tool is shown.
        syncEffect(triggerSync, currentToolScreen)
    }

    // Restarts on every change of the sync flag or of the recorded result. wasSyncing, hasilTampil
    // and lastSnackbarLevel live outside the effect so they keep their values between runs. A sync
    // that fails or is skipped before the flag is set still records a result, which shows here.
    LaunchedEffect(isSyncing, hasilSync) {
        // Passing the composition scope rather than the effect's own scope lets work launched
        // through it outlive the next restart of this effect.
        snackbarSyncEffect(scope, wasSyncing, isSyncing, snackbarHostState, lastSnackbarLevel, hasilTampil)
    }

    // The list is rebuilt only when permissions, the sync flag or the tint change. The click
    // lambdas keep navigator and onOpenSetting as they were in the composition that last built the
    // list. The final filter drops cards without access and keeps list order. For example, a role
    // with only "SyncData" sees Sync Data, Force Sync, About and Logout, in that order.
    val menuItems = remember(hakAkses, isSyncing, iconTint) {
        listOf(
            ToolsMenuItem(
                title = "Settings",
                description = "Pengaturan aplikasi & toko.",
                icon = Icons.Default.Settings,
                tags = listOf("Cfg"),
                color = warnaKartuMenu(NavigationItem.Tools, "Settings", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "Setting") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // Tab mode is checked before width, so with tabs enabled even a wide
                        // layout opens Settings in a tab. The tab's back action closes the active
                        // tab.
                        DocTabs.openScreen(
                            tabKey = "Settings",
                            tabTitle = "Settings"
                        ) { snr.keikopos.feature.tools.SettingScreen().ContentWithBack { DocTabs.closeActive() } }
                    } else if (!wide) {
                        // On narrow layouts the screen goes onto the Voyager stack, so a system
                        // back press pops it there instead of reaching the BackHandler above.
                        navigator.push(SettingScreen())
                    } else {
                        // On wide layouts a caller-supplied handler takes precedence. The inline
                        // key is only used when no handler was given.
                        if (onOpenSetting != null) {
                            onOpenSetting()
                        } else {
                            // This key matches both the "Settings" branch of the content switch
                            // and index 0 of the slide-direction mapping.
                            currentToolScreen.value = "Settings"
                        }
                    }
                }
            ),
            ToolsMenuItem(
                title = "Kelola Database",
                description = "Backup & kelola database.",
                icon = Icons.Default.Storage,
                tags = listOf("DB"),
                color = warnaKartuMenu(NavigationItem.Tools, "Kelola Database", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "KelolaDB") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // The tab key "KelolaDB" doubles as the inline key. The tab hosts
                        // BackupRestoreScreen, while the inline path hosts
                        // KelolaDatabaseScreenContent.
                        DocTabs.openScreen("KelolaDB", "Kelola Database") {
                            BackupRestoreScreen()
                        }
                    } else if (!wide) {
                        // On narrow layouts this tool is reached through its full-screen binding,
                        // not through the inline content.
                        navigator.push(KelolaDatabaseFullScreenBinding())
                    } else {
                        currentToolScreen.value = "KelolaDB"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Export / Import",
                description = "Ekspor / impor Excel.",
                icon = Icons.Default.FileDownload,
                tags = listOf("Data"),
                color = warnaKartuMenu(NavigationItem.Tools, "Export / Import", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "ExportImport") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // The tab key and the inline key are the same string, "ExportImport",
                        // which maps to index 2 for slide direction.
                        DocTabs.openScreen(
                            tabKey = "ExportImport",
                            tabTitle = "Export / Import"
                        ) { ExportImportScreen() }
                    } else if (!wide) {
                        navigator.push(ExportImportFullScreenBinding())
                    } else {
                        currentToolScreen.value = "ExportImport"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Sync Data",
                description = if (isSyncing) "Sedang menyelaraskan data..." else "Sync transaksi & master.",
                icon = Icons.Default.Sync,
                tags = listOf("Cloud"),
                color = warnaKartuMenu(NavigationItem.Tools, "Sync Data", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "SyncData") } == true,
                isDisabled = isSyncing,
                onClick = triggerSync
            ),
            ToolsMenuItem(
                title = "Force Sync",
                description = "Ulangi sinkron paksa (pull/push).",
                icon = Icons.Default.CloudDownload,
                tags = listOf("Force"),
                color = warnaKartuMenu(NavigationItem.Tools, "Force Sync", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "SyncData") } == true,
                isDisabled = isSyncing,
                onClick = {
                    forceSync(navigator, isSyncing, currentToolScreen)
                }
            ),
            ToolsMenuItem(
                title = "Cetak Barcode",
                description = "Cetak label barcode massal.",
                icon = Icons.Default.Print,
                tags = listOf("Print"),
                color = warnaKartuMenu(NavigationItem.Tools, "Cetak Barcode", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "PrinterTest") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // All three print cards, Cetak Barcode, Cetak Label Harga and Test
                        // Printer, depend on the single "PrinterTest" permission.
                        DocTabs.openScreen("CetakBarcode", "Cetak Barcode") {
                            BarcodePrintScreen()
                        }
                    } else if (!wide) {
                        // On narrow layouts this tool is pushed as a full-screen binding.
                        // "CetakBarcode" has no slide index, so the inline path animates with the
                        // fade or edge rules.
                        navigator.push(BarcodePrintFullScreenBinding())
                    } else {
                        currentToolScreen.value = "CetakBarcode"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Cetak Label Harga",
                description = "Label harga untuk rak gondola.",
                icon = Icons.Default.Print,
                tags = listOf("Print"),
                color = warnaKartuMenu(NavigationItem.Tools, "Cetak Label Harga", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "PrinterTest") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // Like Cetak Barcode, "CetakLabelHarga" has no slide index in the
                        // transition mapping.
                        DocTabs.openScreen("CetakLabelHarga", "Cetak Label Harga") {
                            LabelHargaPrintScreen()
                        }
                    } else if (!wide) {
                        navigator.push(LabelHargaPrintFullScreenBinding())
                    } else {
                        currentToolScreen.value = "CetakLabelHarga"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Test Printer",
                description = "Uji koneksi dan cetak struk.",
                icon = Icons.Default.Print,
                tags = listOf("Print"),
                color = warnaKartuMenu(NavigationItem.Tools, "Test Printer", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "PrinterTest") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // In a tab, the printer test shows only its body, and closing it closes
                        // the active tab. The narrow route pushes the full PrinterTestScreen
                        // instead.
                        DocTabs.openScreen(
                            tabKey = "PrinterTest",
                            tabTitle = "Test Printer"
                        ) { PrinterTestScreen().ContentBody { DocTabs.closeActive() } }
                    } else if (!wide) {
                        navigator.push(PrinterTestScreen())
                    } else {
                        currentToolScreen.value = "PrinterTest"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Tutup Buku",
                description = "Tutup periode akuntansi.",
                icon = Icons.Default.Lock,
                tags = listOf("Akunting"),
                color = warnaKartuMenu(NavigationItem.Tools, "Tutup Buku", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "ProsesJurnal") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // Tutup Buku and Jurnal Penutup share the "ProsesJurnal" permission, so
                        // both cards appear or disappear together.
                        DocTabs.openScreen(
                            tabKey = "TutupBuku",
                            tabTitle = "Tutup Buku"
                        ) { TutupBukuScreen() }
                    } else if (!wide) {
                        navigator.push(TutupBukuFullScreenBinding())
                    } else {
                        currentToolScreen.value = "TutupBuku"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Jurnal Penutup",
                description = "Jurnal penutup akhir tahun.",
                icon = Icons.Default.AccountBalance,
                tags = listOf("Tahunan"),
                color = warnaKartuMenu(NavigationItem.Tools, "Jurnal Penutup", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "ProsesJurnal") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // "JurnalPenutup" has no slide index, so switching between it and an
                        // indexed tool uses the plain fade fallback.
                        DocTabs.openScreen(
                            tabKey = "JurnalPenutup",
                            tabTitle = "Jurnal Penutup"
                        ) { JurnalPenutupScreen() }
                    } else if (!wide) {
                        navigator.push(JurnalPenutupFullScreenBinding())
                    } else {
                        currentToolScreen.value = "JurnalPenutup"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Cek Jurnal",
                description = "Cek jurnal tidak balance.",
                icon = Icons.Default.Search,
                tags = listOf("Audit"),
                color = warnaKartuMenu(NavigationItem.Tools, "Cek Jurnal", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "JurnalList") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // Cek Jurnal and Cross-Check share the "JurnalList" permission.
                        DocTabs.openScreen(
                            tabKey = "CekJurnal",
                            tabTitle = "Cek Jurnal"
                        ) { CekJurnalScreen() }
                    } else if (!wide) {
                        navigator.push(CekJurnalFullScreenBinding())
                    } else {
                        currentToolScreen.value = "CekJurnal"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Cross-Check",
                description = "Cek laporan vs data sistem.",
                icon = Icons.AutoMirrored.Filled.FactCheck,
                tags = listOf("Audit"),
                color = warnaKartuMenu(NavigationItem.Tools, "Cross-Check", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "JurnalList") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // "CrossCheck" maps to index 9. Going back to Cek Jurnal at index 8
                        // therefore slides the content in from the left.
                        DocTabs.openScreen(
                            tabKey = "CrossCheck",
                            tabTitle = "Cross-Check"
                        ) { CrossCheckScreen() }
                    } else if (!wide) {
                        navigator.push(CrossCheckFullScreenBinding())
                    } else {
                        currentToolScreen.value = "CrossCheck"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Selisih Stok",
                description = "Stok buku vs aplikasi & minus.",
                icon = Icons.Default.Search,
                tags = listOf("Audit", "Stok"),
                color = warnaKartuMenu(NavigationItem.Tools, "Selisih Stok", iconTint),
                hasAccess = hakAkses?.let { hasPermission(it, "Barang") } == true,
                onClick = {
                    val wide = CommonUiDimens.isWideScreen()
                    if (DocTabs.pakaiTab) {
                        // Selisih Stok is gated by the "Barang" permission rather than by a
                        // tools-specific one.
                        DocTabs.openScreen(
                            tabKey = "SelisihStok",
                            tabTitle = "Selisih Stok"
                        ) {
                            SelisihStokScreen()
                        }
                    } else if (!wide) {
                        navigator.push(SelisihStokFullScreenBinding())
                    } else {
                        // The About card that follows has no tab or push route. In every layout it
                        // only sets the inline key "About".
                        currentToolScreen.value = "SelisihStok"
                    }
                }
            ),
            ToolsMenuItem(
                title = "About",
                description = "Info aplikasi & versi.",
                icon = Icons.Default.Info,
                tags = listOf("Info"),
                color = warnaKartuMenu(NavigationItem.Tools, "About", iconTint),
                hasAccess = true,
                onClick = { currentToolScreen.value = "About" }
            ),
            ToolsMenuItem(
                title = "Logout",
                description = "Keluar dari sesi aplikasi.",
                icon = Icons.AutoMirrored.Filled.Logout,
                tags = listOf("Exit"),
                color = errorSoft,
                hasAccess = true,
                onClick = {
                    sessionManager.userId = null
                    sessionManager.userName = null
                    sessionManager.level = null
                    sessionManager.keikoToken = null
                    sessionManager.rememberedUserName = null
                    sessionManager.rememberedPassword = null
                    sessionManager.rememberMeUser = false
                    DocTabs.reset()
                    navigator.replaceAll(
                        LoginScreen(sessionManager.id ?: "")
                    )
                }
            )
        ).filter { it.hasAccess }
    }

    // The grid is shown when the key is null and also for any key the switch does not list.
    // "Profil" and "Hutang", for example, have slide indices but no content branch. The grid's
    // onItemClick does nothing, because each card acts through its own onClick.
    AnimatedContent(
        targetState = currentToolScreen.value,
        modifier = Modifier.padding(top = CommonUiDimens.topPadding),
        transitionSpec = {
            fun mappedNavIndex(screen: String?): Int {
                // The order of the indices sets the slide direction between two inline tools. Any
                // key not listed, including null, About, the print labels, Tutup Buku and Jurnal
                // Penutup, maps to -1.
                return when (screen) {
                    "Settings" -> 0
                    "KelolaDB" -> 1
                    "ExportImport" -> 2
                    "PrinterTest" -> 5
                    "CekJurnal" -> 8
                    "CrossCheck" -> 9
                    "SelisihStok" -> 10
                    "Profil" -> 11
                    "Hutang" -> 12
                    else -> -1
                }
            }
            val targetIndex = mappedNavIndex(targetState)
            val initialIndex = mappedNavIndex(initialState)
            
            if (targetIndex != -1 && initialIndex != -1) {
                // When both keys are indexed, a higher target slides in from the right. For
                // example, Settings (0) to ExportImport (2) enters offset by +width/5 while the
                // old content leaves toward -width/5, with both fading over 150 ms. Going in the
                // opposite direction mirrors the offsets.
                if (targetIndex > initialIndex) {
                    (slideInHorizontally { it / 5 } + fadeIn(tween(150)))
                        .togetherWith(slideOutHorizontally { -it / 5 } + fadeOut(tween(150)))
                } else {
                    (slideInHorizontally { -it / 5 } + fadeIn(tween(150)))
                        .togetherWith(slideOutHorizontally { it / 5 } + fadeOut(tween(150)))
                }
            } else if (targetState.isNullOrEmpty() && !initialState.isNullOrEmpty()) {
                (fadeIn(tween(150)) + slideInHorizontally { -it / 5 })
                    .togetherWith(fadeOut(tween(150)) + slideOutHorizontally { it / 5 })
            } else if (!targetState.isNullOrEmpty() && initialState.isNullOrEmpty()) {
                (fadeIn(tween(150)) + slideInHorizontally { it / 5 })
                    .togetherWith(fadeOut(tween(150)) + slideOutHorizontally { -it / 5 })
            } else {
                // Reached when both keys are non-empty but at least one is unindexed. For example,
                // About (-1) to CekJurnal (8) matches none of the branches above and uses a plain
                // crossfade with default timing. Closing a tool to the grid slides from the left,
                // and opening one from the grid slides from the right.
                androidx.compose.animation.fadeIn() togetherWith androidx.compose.animation.fadeOut()
            }
        },
        label = "ToolsSectionNav"
    ) { targetScreen ->
        when (targetScreen) {
            "Settings" -> SettingScreenContent(isWideScreen = isWideScreen, onBack = { currentToolScreen.value = null })
            "KelolaDB" -> KelolaDatabaseScreenContent(isWideScreen = isWideScreen, onBack = { currentToolScreen.value = null })
            "ExportImport" -> ExportImportScreenContent(onBack = { currentToolScreen.value = null })
            "About" -> AboutContent(onBack = { currentToolScreen.value = null })
            "CetakBarcode" -> BarcodePrintScreenContent(onBack = { currentToolScreen.value = null })
            "CetakLabelHarga" -> LabelHargaPrintScreenContent(onBack = { currentToolScreen.value = null })
            "PrinterTest" -> PrinterTestScreenContent(onBack = { currentToolScreen.value = null })
            "TutupBuku" -> TutupBukuScreenContent(onBack = { currentToolScreen.value = null })
            "JurnalPenutup" -> JurnalPenutupScreenContent(onBack = { currentToolScreen.value = null })
            "CekJurnal" -> CekJurnalScreenContent(onBack = { currentToolScreen.value = null })
            "CrossCheck" -> CrossCheckScreenContent(onBack = { currentToolScreen.value = null })
            "SelisihStok" -> SelisihStokScreenContent(onBack = { currentToolScreen.value = null })
            else -> ActivityDesignScreen(
                title = "Tools",
                items = menuItems,
                snackbarHost = {
                    val bgColor = when (lastSnackbarLevel.value) {
                        // lastSnackbarLevel is Compose state, so changing it recomposes this
                        // lambda and recolours the current snackbar. Success, Error and Warning
                        // have their own backgrounds, and every other level, including Info, uses
                        // the info background.
                        ToastLevel.Success -> snr.keikopos.theme.toastSuccessBg
                        ToastLevel.Error -> snr.keikopos.theme.toastErrorBg
                        ToastLevel.Warning -> snr.keikopos.theme.toastWarningBg
                        else -> snr.keikopos.theme.toastInfoBg
                    }
                    SnackbarHost(
                        hostState = snackbarHostState
                    ) { data ->
                        Snackbar(
                            snackbarData = data,
                            containerColor = bgColor,
                            contentColor = Color.White,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                },
                onItemClick = { _ -> }
            )
        }
    }
}
