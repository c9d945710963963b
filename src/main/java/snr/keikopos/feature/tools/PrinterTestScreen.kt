/*
 * Shows a printer test screen where the user picks a printer, sends test prints, and saves the
 * printer name and two capability flags. The printer list comes from the printer manager and is
 * loaded once on entry and again whenever the shared Bluetooth permission flag changes to true.
 * The selection and the two flags live in saveable local state that starts from the session
 * values. They are written back to the session only when the save button is pressed. Every
 * user-facing result goes through showToast, which sets one shared toast level and queues a
 * snackbar.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.util.BackHandler

/**
 * Screen untuk pemilihan printer, test print sederhana (RAW ESC atau Bitmap),
 * dan penyimpanan kemampuan cetak printer.
 */
class PrinterTestScreen : Screen {

    /**
     * Read through a getter, so each access calls SessionManager.getInstance() again and the
     * screen object itself holds no reference.
     */
    private val sessionManager: SessionManager
        get() = SessionManager.getInstance()

    /**
     * Passes a null back callback, so back actions made from this entry point fall through to
     * popping the Voyager navigator.
     */
    @Composable
    override fun Content() {
        CommonGradientBackground {
            ContentBody(onBack = null)
        }
    }

    /**
     * The onBack parameter lets a host that embeds this body supply its own back action instead of
     * navigator popping.
     */
    @Composable
    fun ContentBody(onBack: (() -> Unit)?) {
        val navigator = LocalNavigator.current
        // A caller's callback takes priority. Otherwise the current navigator is popped, and if
        // there is no navigator the safe call makes back do nothing.
        val handleBack = {
            if (onBack != null) onBack()
            else navigator?.pop()
        }
        BackHandler(onBack = handleBack)
        // Focus is requested once on entry so that the focusable Box below receives key events and
        // Escape works without a click first.
        val focusRequester = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        val scope = rememberCoroutineScope()
        val printerManager = remember { getPrinterManager() }
        val snackbarHostState = remember { SnackbarHostState() }
        // One level is shared by every toast on this screen, and the snackbar reads it when
        // drawing.
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }

        // States for Printer Selection
        val availablePrinters = remember { mutableStateOf<List<String>>(emptyList()) }
        // rememberSaveable keeps an unsaved selection across activity recreation. A fresh entry to
        // the screen starts again from the name stored in the session.
        val selectedPrinter = rememberSaveable { mutableStateOf(sessionManager.printerName) }
        
        // States for Printer Capabilities
        val printerSupportRaw = rememberSaveable { mutableStateOf(sessionManager.printerSupportRaw) }
        val printerSupportBitmap = rememberSaveable { mutableStateOf(sessionManager.printerSupportBitmap) }

        // States for permissions
        val hasBluetoothPermission = AppState.bluetoothPermissionGrantedState

        // Keyed on the permission value, so this effect restarts each time the flag flips. It
        // loads the list only when the flag is true, which means granting Bluetooth refreshes the
        // dropdown without user action.
        LaunchedEffect(hasBluetoothPermission.value) {
            if (hasBluetoothPermission.value) {
                availablePrinters.value = printerManager.getAvailablePrinters()
            }
        }

        // Load available printers
        LaunchedEffect(Unit) {
            // Runs once per entry into the composition, whatever the permission state.
            availablePrinters.value = printerManager.getAvailablePrinters()
        }

        // The preview handler only acts on KeyDown, so one Escape press triggers one back.
        // Returning true consumes the event so children never see it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent { event ->
                    // Escape acts as back navigation
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        handleBack()
                        true
                    } else {
                        false
                    }
                }
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                CommonTopAppBar(
                    title = "Tes Printer",
                    subtitle = "Tes kemampuan printer",
                    onBack = onBack,
                    icon = { Icon(Icons.Default.Print, contentDescription = null) }
                )

                CommonSurfaceCard(
                    modifier = Modifier
                        .fillMaxWidth(CommonUiDimens.screenContentWidthFraction)
                ) {
                    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                        Text(
                            "Pilih Printer", 
                            fontWeight = FontWeight.Bold, 
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

                        // Available Printers Dropdown
                        val printerOptions = buildList {
                            // The dropdown options hold either real printer names or a single
                            // placeholder entry whose text acts as a command. For example, with
                            // permission granted and an empty list, the only option is the refresh
                            // entry, and picking it reloads the list.
                            if (!hasBluetoothPermission.value) {
                                add("Klik untuk izinkan Bluetooth")
                            } else {
                                if (availablePrinters.value.isEmpty()) {
                                    add("Refresh / Tidak ada printer")
                                } else {
                                    addAll(availablePrinters.value)
                                }
                            }
                        }

                        // The selection handler matches the exact placeholder texts above, so
                        // changing either literal in one place without the other breaks that
                        // action.
                        CustomExposedDropdown(
                            value = selectedPrinter.value,
                            onValueChange = { selected ->
                                if (selected == "Klik untuk izinkan Bluetooth") {
                                    printerManager.requestPermissions()
                                } else if (selected == "Refresh / Tidak ada printer") {
                                    // The reload runs in the screen's coroutine scope, as the
                                    // effects above do, and replaces the whole list when it
                                    // finishes.
                                    scope.launch { availablePrinters.value = printerManager.getAvailablePrinters() }
                                } else if (!selected.startsWith("Error:")) {
                                    // Only real names reach the selection state. Entries starting
                                    // with "Error:" are treated as messages and never become the
                                    // chosen printer.
                                    selectedPrinter.value = selected
                                } else {
                                    // The error text itself becomes the toast message, and the
                                    // previous selection stays unchanged.
                                    showToast(scope, toastLevel, snackbarHostState, selected, ToastLevel.Danger)
                                }
                            },
                            options = printerOptions,
                            label = "Printer",
                            helper = "Pilih printer untuk tes cetak",
                            modifier = Modifier.fillMaxWidth()
                        )

                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingLg))
                        Text(
                            "Uji Coba Cetak", 
                            fontWeight = FontWeight.Bold, 
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

                        // Test Print Buttons
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each click reads selectedPrinter at that moment, so a test uses the
                            // current selection even if it has not been saved.
                            CustomButton(
                                text = "Test RAW/ESC",
                                onClick = {
                                    testRaw(printerManager, selectedPrinter, scope, toastLevel, snackbarHostState)
                                },
                                modifier = Modifier.weight(1f),
                                icon = null,
                                contentDescription = "Kirim perintah RAW/ESC ke printer"
                            )
                            
                            CustomButton(
                                text = "Test Bitmap",
                                onClick = {
                                    testBitmap(printerManager, selectedPrinter, scope, toastLevel, snackbarHostState)
                                },
                                modifier = Modifier.weight(1f),
                                icon = null,
                                contentDescription = "Kirim cetak bitmap ke printer"
                            )
                        }

                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingLg))
                        Text(
                            "Kemampuan Cetak", 
                            fontWeight = FontWeight.Bold, 
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

                        // The switches only change local state, and nothing reaches the session
                        // until the save button runs handleSave.
                        CommonCompactSwitch(
                            checked = printerSupportRaw.value,
                            onCheckedChange = { printerSupportRaw.value = it },
                            title = "Mendukung RAW / ESC Command",
                            helper = "Printer mendukung ESC/RAW command untuk formatting lanjutan"
                        )

                        CommonCompactSwitch(
                            checked = printerSupportBitmap.value,
                            onCheckedChange = { printerSupportBitmap.value = it },
                            title = "Mendukung Cetak Bitmap",
                            helper = "Printer mendukung cetak gambar/logo pada struk"
                        )

                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingLg))
                        
                        // Save Button
                        CustomButton(
                            text = "Simpan Hasil Tes",
                            onClick = {
                                handleSave(selectedPrinter, printerSupportRaw, printerSupportBitmap, scope, toastLevel, snackbarHostState)
                            }
                        )
                    }
                }
            }
            
            // The snackbar colour comes from toastLevel.value when it is drawn, not from the level
            // passed with a particular message.
            SnackbarHost(
                snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                snackbar = { data -> CustomToastSnackbar(data, toastLevel.value) }
            )
        }
    }
    
    /**
     * Writes the three current values straight into the session with no check on the selection, so
     * an empty printer name is stored as-is. It then confirms with a success toast.
     */
    private fun handleSave(
        selectedPrinter: MutableState<String>,
        printerSupportRaw: MutableState<Boolean>,
        printerSupportBitmap: MutableState<Boolean>,
        scope: CoroutineScope,
        toastLevel: MutableState<ToastLevel>,
        snackbarHostState: SnackbarHostState
    ) {
        sessionManager.printerName = selectedPrinter.value
        sessionManager.printerSupportRaw = printerSupportRaw.value
        sessionManager.printerSupportBitmap = printerSupportBitmap.value
        showToast(scope, toastLevel, snackbarHostState, "Konfigurasi printer berhasil disimpan", ToastLevel.Success)
    }
}

/**
 * Sets the shared level before launching, so the level is in place when the snackbar draws.
 * showSnackbar suspends until the message is dismissed, and launching keeps callers from waiting
 * on it. Because the level is a single value, a message waiting in the snackbar queue is drawn
 * with whatever level the most recent call set.
 */
internal fun showToast(
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    message: String,
    level: ToastLevel = ToastLevel.Info
) {
    toastLevel.value = level
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/**
 * Sends a fixed text receipt to the selected printer. A blank name or one starting with "Error:"
 * never reaches the printer manager and produces a warning toast instead.
 */
private fun testRaw(
    printerManager: PrinterManager,
    selectedPrinter: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    if (selectedPrinter.value.isNotBlank() && !selectedPrinter.value.startsWith("Error:")) {
        // printReceipt is called directly from the click handler, so it runs on the calling
        // thread. Any Exception it throws becomes a danger toast carrying its message, and the
        // info toast only means the call returned without throwing.
        try {
            printerManager.printReceipt(
                selectedPrinter.value,
                "KEIKOPOS TEST PRINT RAW\n-----------------------\nThis is a RAW/ESC command test.\n\n\n\n"
            )
            showToast(scope, toastLevel, snackbarHostState, "Perintah RAW dikirim ke printer", ToastLevel.Info)
        } catch (e: Exception) {
            showToast(scope, toastLevel, snackbarHostState, "Gagal print RAW: ${e.message}", ToastLevel.Danger)
        }
    } else {
        showToast(scope, toastLevel, snackbarHostState, "Pilih printer terlebih dahulu", ToastLevel.Warning)
    }
}

/**
 * Follows the same guard and toast pattern as testRaw, but sends bytes through printBitmap instead
 * of text through printReceipt.
 */
private fun testBitmap(
    printerManager: PrinterManager,
    selectedPrinter: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    if (selectedPrinter.value.isNotBlank() && !selectedPrinter.value.startsWith("Error:")) {
        try {
            // Dummy test bitmap (100 bytes, all 0xFF)
            val dummyBitmap = ByteArray(100) { 0xFF.toByte() }
            // In Kotlin, 0xFF.toByte() is -1, so each of the 100 bytes has all bits set. The same
            // selection string is passed as the target printer.
            printerManager.printBitmap(selectedPrinter.value, dummyBitmap)
            showToast(scope, toastLevel, snackbarHostState, "Perintah Bitmap dikirim ke printer", ToastLevel.Info)
        } catch (e: Exception) {
            // Failures are reported the same way as in testRaw, with only the message prefix
            // naming the bitmap path.
            showToast(scope, toastLevel, snackbarHostState, "Gagal print Bitmap: ${e.message}", ToastLevel.Danger)
        }
    } else {
        showToast(scope, toastLevel, snackbarHostState, "Pilih printer terlebih dahulu", ToastLevel.Warning)
    }
}
