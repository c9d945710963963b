/*
 * Builds the desktop root composable. It opens the main window, fits it to the usable screen area
 * and loads the session before it shows App and the Penjualan, RestoOrder and monitor window
 * hosts. Sizes measured through AWT go into appWindowMetrics (pixels), appWindowSize (dp) and
 * AppState, and the window hosts receive the first two. Closing is held back while
 * PenjualanWindowManager has open windows; otherwise a running ServerManager is stopped and then
 * exitApplication is called. Incrementing the loadAttempt counter reruns the session load, and an
 * update-download overlay is drawn above whichever content is showing.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Toolkit
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.desktop.AppWindowMetrics
import snr.keikopos.desktop.PenjualanWindowHost
import snr.keikopos.desktop.PenjualanWindowManager
import snr.keikopos.desktop.RestoOrderWindowHost
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.FaseUnduhan
import snr.keikopos.global.FloatingPanelUnduhan
import snr.keikopos.monitor.MonitorRecorder
import snr.keikopos.monitor.MonitorTray
import snr.keikopos.monitor.MonitorWindowHost
import snr.keikopos.monitor.MonitorWindowManager
import snr.keikopos.services.ServerManager

/**
 * The remember calls keep services and flags across recompositions. The two AppState flags are set
 * to true on every composition of this block, with no checks.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val mainApplicationContent: @Composable ApplicationScope.() -> Unit = {
    val appSettingService = remember { AppSettingService() }
    AppState.setHardwareKeyboardAvailable(true)
    AppState.setBluetoothPermissionGranted(true)

    // Mode monitor diaktifkan lewat properti sistem keikopos.monitor=1.
    val mulaiKeMonitor = remember { System.getProperty("keikopos.monitor") == "1" }

    var sessionManager by remember { mutableStateOf<SessionManager?>(null) }
    var isAppReady by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var loadAttempt by remember { mutableStateOf(0) }

    // Window state untuk kontrol visibility; dalam mode monitor jendela utama mulai tersembunyi
    var isWindowVisible by remember { mutableStateOf(!mulaiKeMonitor) }
    var showPenjualanOpenDialog by remember { mutableStateOf(false) }

    val initialDensity = Toolkit.getDefaultToolkit().screenResolution / 96f
    val initialPxWidth = 1366
    val initialPxHeight = 768
    val appWindowSize = remember { mutableStateOf(
        DpSize(1366.dp, 768.dp)
    ) }

    // Area layar yang tersedia (tanpa taskbar), null bila AWT gagal membacanya
    val awtLayarTersedia = remember {
        // The usable area is the screen bounds minus the taskbar insets, with a floor of 900x600.
        // For example, a 1920x1080 screen with a 40px bottom taskbar gives 1920x1040. Any AWT
        // exception turns the result into null.
        runCatching {
            val gc = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
            val b = gc.bounds
            val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
            val w = (b.width - insets.left - insets.right).coerceAtLeast(900)
            val h = (b.height - insets.top - insets.bottom).coerceAtLeast(600)
            println("[Main] area layar tersedia: ${w}x${h}px (layar ${b.width}x${b.height})")
            Pair(w, h)
        }.getOrNull()
    }
    val appWindowState = remember {
        // With no AWT reading, the size falls back to 1366x768 px. Pixels become dp by dividing by
        // the DPI scale: at 144 dpi (scale 1.5), 1920x1040 px becomes 1280x693.3 dp.
        val (w, h) = awtLayarTersedia ?: (initialPxWidth to initialPxHeight)
        // The 0,0 position is only the starting value; the window's LaunchedEffect replaces it
        // with the real usable-area origin.
        WindowState(
            position = WindowPosition(0.dp, 0.dp),
            size = DpSize((w / initialDensity).dp, (h / initialDensity).dp)
        )
    }
    val appWindowMetrics = remember { mutableStateOf(
        AppWindowMetrics(0, 0, initialPxWidth, initialPxHeight, initialDensity)
    ) }
    val keluarAplikasi = {
        if (PenjualanWindowManager.openWindowIds.isNotEmpty()) {
            // The dialog is part of the main window's content, so the window is shown first. In
            // monitor mode it may still be hidden when this path is reached through
            // MonitorWindowManager.
            isWindowVisible = true
            showPenjualanOpenDialog = true
        } else {
            // Hentikan server sebelum keluar aplikasi; galat diabaikan.
            try { if (ServerManager.isRunning()) ServerManager.stopServer() } catch (_: Exception) {}
            // This runs only when no penjualan window is open. Any exception from stopping the
            // server is ignored, so the exit still goes ahead.
            exitApplication()
        }
    }

    Window(
        onCloseRequest = {
            if (PenjualanWindowManager.openWindowIds.isNotEmpty()) {
                // This is the same guard as keluarAplikasi. Choosing Tutup Penjualan in the dialog
                // closes those windows but does not exit, so the user has to request the close
                // again.
                showPenjualanOpenDialog = true
            } else {
                try { if (ServerManager.isRunning()) ServerManager.stopServer() } catch (_: Exception) {}
                exitApplication()
            }
        },
        state = appWindowState,
        visible = isWindowVisible,
        title = "KeikoPOS",
        onPreviewKeyEvent = { false },
    ) {
        // Keyed on Unit, so this registration runs once while the Window stays in composition.
        // From then on MonitorWindowManager can show this window or exit through the guarded
        // keluarAplikasi path.
        LaunchedEffect(Unit) {
            // Daftarkan aksi tampilkan jendela utama dan keluar aplikasi ke MonitorWindowManager.
            MonitorWindowManager.setTampilkanJendelaUtama { isWindowVisible = true }
            MonitorWindowManager.setKeluarAplikasi(keluarAplikasi)

            // In monitor mode the main window starts hidden. The tray is installed first, and a
            // tray failure is only printed, so the monitor window still opens.
            if (mulaiKeMonitor) {
                // Tray cuma di mode monitor. Gagal pasang → lanjut tanpa tray, jangan crash.
                try { MonitorTray.pasang() } catch (t: Throwable) {
                    println("[Main] MonitorTray gagal dipasang: ${t.message}")
                }
                MonitorWindowManager.buka()
            }
        }
        // Keyed on the AWT window. Icon setup, sizing and the resize listener are applied once for
        // each window instance.
        LaunchedEffect(window) {
            try {
                // The 16x16 transparent image comes first in the icon list, and it is the only
                // icon when app_icon.png is missing. Any icon exception is only printed, and the
                // sizing below still runs because it sits outside this try.
                val transparentImage = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
                val stream = Thread.currentThread().contextClassLoader.getResourceAsStream("app_icon.png")
                if (stream != null) {
                    val fullIcon = ImageIO.read(stream)
                    window.iconImages = listOf(
                        transparentImage,
                        fullIcon.getScaledInstance(32, 32, Image.SCALE_SMOOTH),
                        fullIcon.getScaledInstance(48, 48, Image.SCALE_SMOOTH),
                        fullIcon.getScaledInstance(128, 128, Image.SCALE_SMOOTH)
                    )
                } else {
                    // Jika app_icon.png tidak ditemukan, pakai ikon transparen
                    window.iconImage = transparentImage
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Ukuran layar dinamis melalui AWT murni
            val gc = window.graphicsConfiguration
            // The bounds are in the shared multi-monitor coordinate space, so x and y can be
            // non-zero when the window sits on a secondary screen.
            val bounds = gc.bounds
            val insets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc)
            
            // With padding 0, the target rectangle is exactly the usable area.
            val outerPadding = 0
            
            val targetWidth = bounds.width - insets.left - insets.right - (outerPadding * 2)
            val targetHeight = bounds.height - insets.top - insets.bottom - (outerPadding * 2)
            
            // For example, a screen at x=1920 with a 60px left taskbar gives targetX=1980.
            val targetX = bounds.x + insets.left + outerPadding
            val targetY = bounds.y + insets.top + outerPadding
            
            // Set lokasi dan ukuran murni menggunakan koordinat dinamis multi-monitor AWT
            window.setLocation(targetX, targetY)
            // Only the size gets the 900x600 floor, not the location. The same floored values are
            // written to appWindowState (in dp) and appWindowMetrics (in px), so the Compose state
            // matches the AWT size set here.
            window.setSize(maxOf(targetWidth, 900), maxOf(targetHeight, 600))
            appWindowState.position = WindowPosition((targetX / initialDensity).dp, (targetY / initialDensity).dp)
            appWindowState.size = DpSize(
                (maxOf(targetWidth, 900) / initialDensity).dp,
                (maxOf(targetHeight, 600) / initialDensity).dp
            )
            // These metrics hold physical pixels plus the density, and the Penjualan and
            // RestoOrder hosts read them.
            appWindowMetrics.value = AppWindowMetrics(
                x = targetX,
                y = targetY,
                width = maxOf(targetWidth, 900),
                height = maxOf(targetHeight, 600),
                density = initialDensity
            )
            // The log shows the unfloored target next to the floored metrics, so the two can
            // differ on small screens.
            println(
                "[Main] window -> ${targetWidth}x${targetHeight}px @($targetX,$targetY), density=$initialDensity, state=${appWindowState.size}, indukJendelaKerja=${appWindowMetrics.value.width}x${appWindowMetrics.value.height}"
            )

            // Minimum size 1280x720 dp dikonversi ke piksel fisik, dibatasi area layar
            window.minimumSize = Dimension(
                (1280 * initialDensity).toInt().coerceAtMost(targetWidth),
                (720 * initialDensity).toInt().coerceAtMost(targetHeight)
            )

            // If anything in the listener setup throws, the metrics written above stay in effect.
            try {
                val dpi = java.awt.Toolkit.getDefaultToolkit().screenResolution
                // This is the same dpi/96 formula as initialDensity, read again here. For example,
                // 120 dpi gives 1.25.
                val osScale = dpi / 96f

                // This flag is true only until the first updateMetrics call, which is the direct
                // call just below.
                var firstComponentEvent = true

                fun updateMetrics() {
                    // On the first call, the larger of the reported size and the floored target is
                    // used, so a smaller size reported before setSize takes effect does not shrink
                    // the metrics. For example, a reported 1280x720 against a target of 1920x1040
                    // gives 1920x1040. Later calls use window.width and window.height as they are.
                    val trueWidth = if (firstComponentEvent) maxOf(window.width, maxOf(targetWidth, 900)) else window.width
                    val trueHeight = if (firstComponentEvent) maxOf(window.height, maxOf(targetHeight, 600)) else window.height
                    firstComponentEvent = false

                    // All three outputs come from the same pixel values. appWindowSize is in dp,
                    // appWindowMetrics is in px, and AppState gets truncated dp integers; for
                    // example, 1920 px at 1.5 becomes 1280 dp.
                    appWindowSize.value = DpSize((trueWidth / osScale).dp, (trueHeight / osScale).dp)
                    appWindowMetrics.value = AppWindowMetrics(
                        x = window.x,
                        y = window.y,
                        width = trueWidth,
                        height = trueHeight,
                        density = osScale
                    )

                    // Selalu bagi dengan skala asli OS (dpi / 96).
                    AppState.updateScreenMetrics(
                        widthDp = (trueWidth / osScale).toInt(),
                        heightDp = (trueHeight / osScale).toInt()
                    )
                }
                
                // Terapkan ukuran fisik langsung sejak inisialisasi pertama
                updateMetrics()
                
                // Pantau perubahan dimensi ukuran jendela secara real-time via AWT ComponentListener
                window.addComponentListener(object : ComponentListener {
                    // Only resizes refresh the metrics. The x and y in appWindowMetrics change
                    // only when a resize follows a move.
                    override fun componentResized(e: ComponentEvent?) { updateMetrics() }
                    override fun componentMoved(e: ComponentEvent?) {}
                    override fun componentShown(e: ComponentEvent?) {}
                    override fun componentHidden(e: ComponentEvent?) {}
                })
            } catch (e: Throwable) {
                // Biarkan metrik awal tetap dipakai
            }
        }

        // sessionManager and isAppReady are set only after refreshLocalData succeeds. On failure
        // the error is printed and shown with a retry button.
        LaunchedEffect(loadAttempt) {
            // Clearing the error while isAppReady is still false shows the spinner during a retry.
            loadError = null
            try {
                // sessionManager and isAppReady are set only after refreshLocalData returns
                // normally. Until then the Box shows either the spinner or the error.
                val sm = SessionManager.getInstance()
                sm.refreshLocalData()
                sessionManager = sm
                isAppReady = true
            } catch (e: Exception) {
                println("CRITICAL ERROR: ${e.message}")
                e.printStackTrace()
                // The shown text falls back in order: the exception message, then the class's
                // simple name, then "Error".
                loadError = e.message ?: e::class.simpleName ?: "Error"
            }
        }

        // Monitor pembayaran: aktifkan perekam bila server didukung.
        // Throwable hanya dicetak, jangan men-crash proses utama.
        LaunchedEffect(Unit) {
            // The recorder is started only when ServerManager reports support. Any Throwable is
            // printed and not rethrown.
            if (ServerManager.isSupported()) {
                try {
                    MonitorRecorder.pastikanAktif()
                } catch (t: Throwable) {
                    println("[Main] MonitorRecorder gagal aktif: ${t::class.simpleName}: ${t.message}")
                }
            }
        }
        // Catat API render jendela: saat awal, setelah 2 detik, lalu tiap menit.
        LaunchedEffect(Unit) {
            // runCatching passes null to RenderGuard if reading renderApi fails. The label tells
            // apart the initial, 2-second and periodic readings.
            RenderGuard.catatApiRender(runCatching { window.renderApi }.getOrNull(), "awal")
            delay(2_000)
            RenderGuard.catatApiRender(runCatching { window.renderApi }.getOrNull(), "t+2s")

            // This loop never ends by itself. It stops only when the coroutine is cancelled, which
            // happens when the Window leaves composition.
            while (true) {
                delay(60_000)
                RenderGuard.catatApiRender(runCatching { window.renderApi }.getOrNull(), "poll")
            }
        }

        if (showPenjualanOpenDialog) {
            // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            CommonResponsiveSheet(
                visible = true,
                onDismissRequest = { showPenjualanOpenDialog = false },
                sheetState = sheetState,
                isWideScreen = AppState.isWideScreen,
                widthFraction = 0.4f
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Penjualan Masih Terbuka",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // The dialog gives two choices: Batal only hides it, and Tutup Penjualan
                    // closes the penjualan windows.
                    Text("Ada transaksi penjualan aktif. Tutup penjualan dulu sebelum menutup aplikasi.")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.Top
                    ) {
                        CustomButton(
                            onClick = { showPenjualanOpenDialog = false },
                            text = "Batal",
                            variant = CustomButtonVariant.Neutral
                        )
                        // The loop walks a toList copy of openWindowIds, so closeWindow can change
                        // that collection without disturbing the loop. The app itself stays open.
                        CustomButton(
                            onClick = {
                                showPenjualanOpenDialog = false
                                // Tutup semua jendela penjualan yang terbuka.
                                PenjualanWindowManager.openWindowIds.toList().forEach { id ->
                                    PenjualanWindowManager.closeWindow(id)
                                }
                            },
                            text = "Tutup Penjualan",
                            variant = CustomButtonVariant.Danger
                        )
                    }
                }
            }
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Copying the delegated state into a local val allows the smart cast to non-null
            // below.
            val currentSession = sessionManager
            // The window hosts and App are composed only after a successful load, so none of them
            // run without a session.
            if (isAppReady && currentSession != null) {
                // Physical Window Hosts (Desktop)
                PenjualanWindowHost(appWindowMetrics, appWindowSize)
                RestoOrderWindowHost(appWindowMetrics, appWindowSize)
                // Jendela monitor pembayaran (buka/tutup lewat MonitorWindowManager).
                MonitorWindowHost()
                
                // Main App Content
                App()
            } else if (loadError != null) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Gagal memuat data sesi: ${loadError}")
                    // Incrementing loadAttempt changes the key of the loading LaunchedEffect,
                    // which cancels it and runs it again.
                    CustomButton(
                        onClick = { loadAttempt++ },
                        text = "Coba Lagi",
                        variant = CustomButtonVariant.Neutral
                    )
                }
            } else {
                CircularProgressIndicator()
            }

            // Lapisan UI untuk deteksi progress pengunduhan file update (Non-blocking Overlay)
            val dataUnduhan = rememberUpdateUnduhan()
            // The overlay is the last child of the Box, so it draws over the main content, the
            // error view or the spinner. It is hidden while the phase is TIDAK_ADA.
            if (dataUnduhan.fase != FaseUnduhan.TIDAK_ADA) {
                FloatingPanelUnduhan(
                    fase = dataUnduhan.fase,
                    persen = dataUnduhan.persen,
                    namaBerkas = dataUnduhan.namaBerkas,
                    detailBerkas = dataUnduhan.detailBerkas,
                    pesanGalat = dataUnduhan.pesanGalat,
                    sedangRestart = dataUnduhan.sedangRestart,
                    onUpdateSekarang = {
                        if (!dataUnduhan.sedangRestart) {
                            // The sedangRestart check blocks a second restart while one is already
                            // marked. The restart is marked before restartUntukUpdate is called,
                            // and exitApplication is passed in for it to call.
                            StateUnduhanUpdate.tandaiRestart()
                            restartUntukUpdate {
                                exitApplication()
                            }
                        }
                    },
                    onTutup = {
                        StateUnduhanUpdate.tutup()
                    }
                )
            }
        }
    }
}
