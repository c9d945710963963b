/*
 * Shows a screen for picking items and printing barcode labels for them. Chosen items live in a
 * map keyed by item code that holds each item with its label quantity. The item search sheet adds
 * entries to that map. The map is then turned into print items for BarcodeLabelPrintContent, whose
 * print callback starts printLabels in a coroutine and reports the outcome through the snackbar.
 * Printer name, paper width and mode are read from AppSettingService when first composed, and each
 * new choice is written to both screen state and settings. The three printer dropdowns go into the
 * print content as one selector slot.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.launch
import snr.keikopos.data.AppSettingService
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.hardware.BarcodeLabelPrintContent
import snr.keikopos.hardware.BarcodePrintItem
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.BackHandler

/**
 * Voyager screen with no constructor arguments, so all its state is created inside the
 * composition.
 */
class BarcodePrintScreen : Screen {

    @Composable
    override fun Content() {
        // Passes null for the back action, so back presses and the top bar's back button pop the
        // navigator.
        CommonGradientBackground {
            ContentBody(null)
        }
    }

    /**
     * Konten layar cetak barcode.
     *
     * [onBack] dipakai untuk tombol kembali; bila null, navigator di-pop.
     */
    @Composable
    fun ContentBody(onBack: (() -> Unit)?) {
        val navigator = LocalNavigator.current
        // Keyed on onBack and navigator, so the same lambda is kept until one of them changes. If
        // both are null, calling it does nothing.
        val handleBack: () -> Unit = remember(onBack, navigator) {
            {
                if (onBack != null) onBack() else navigator?.pop()
            }
        }
        // Coroutines launched here are cancelled when this composable leaves the composition, and
        // that includes a print still running.
        val coroutineScope = rememberCoroutineScope()

        val snackbarHostState = remember { SnackbarHostState() }
        // The snackbar host only hands over SnackbarData, so the toast level is kept here.
        // printLabels gets a setter for it, and CustomToastSnackbar reads it when drawing.
        var lastSnackbarLevel by remember { mutableStateOf(ToastLevel.Info) }

        // Persisten (disimpan di Settings)
        val appSetting = remember { AppSettingService() }

        // State Screen
        val selectedItems = remember { mutableStateMapOf<String, Pair<v_BarangModel, Int>>() }
        // When true, the search sheet is composed. Every dismiss or select path sets it back to
        // false.
        var showCariBarang by remember { mutableStateOf(false) }
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Pilihan printer (rememberSaveable, nilai awal dari Settings)
        var barcodePrinterName by rememberSaveable { mutableStateOf(appSetting.barcodePrinterType ?: "") }
        // Kept as a string so it matches the dropdown's "58" and "80" option values and can be
        // shown as "58 mm".
        var barcodePrinterWidth by rememberSaveable { mutableStateOf(appSetting.barcodePrinterWidth.toString()) }
        var barcodePrinterMode by rememberSaveable { mutableStateOf(appSetting.barcodePrinterMode) }
        // Plain remember rather than rememberSaveable, so the list is fetched again after
        // recreation instead of being restored.
        var availablePrinters by remember { mutableStateOf<List<String>>(emptyList()) }

        val printerManager = remember { getPrinterManager() }

        // Keyed on Unit, so the printer list is loaded once when the screen enters the
        // composition. After that it changes only through the refresh entry.
        LaunchedEffect(Unit) {
            availablePrinters = printerManager.getAvailablePrinters()
        }

        // Tombol back: onBack bila ada, selain itu pop navigator.
        BackHandler { handleBack() }

        // Decides both the row-or-column layout of the selectors and the width of the search sheet
        // panel.
        val isWide = CommonUiDimens.isWideScreen()

        @Composable
        fun PrinterDropdown(modifier: Modifier = Modifier) {
            // "Refresh Daftar Printer" di posisi PALING ATAS.
            val printerOptions = buildList {
                // The extra entries are matched by their exact text in onValueChange below. These
                // strings and the when branches must stay identical, or picking them would be
                // saved as a printer name.
                add("Refresh Daftar Printer")
                if (availablePrinters.isEmpty()) add("Tidak ada printer ditemukan")
                else addAll(availablePrinters)
            }
            CustomExposedDropdown(
                selectedValue = barcodePrinterName.ifBlank { "Pilih Printer..." },
                label = "Printer Barcode",
                options = printerOptions,
                onValueChange = { selectedValue ->
                    when (selectedValue) {
                        "Refresh Daftar Printer" -> {
                            // perbarui daftar printer
                            availablePrinters = printerManager.getAvailablePrinters()
                        }
                        "Tidak ada printer ditemukan" -> { /* tidak perlu action */ }
                        else -> {
                            // Writing to both the saveable state and the settings keeps the choice
                            // across recreation and for the next time the screen opens.
                            barcodePrinterName = selectedValue
                            appSetting.barcodePrinterType = selectedValue
                        }
                    }
                },
                modifier = modifier.fillMaxWidth(),
                helpText = "Pilih printer untuk cetak label barcode"
            )
        }

        @Composable
        fun LebarDropdown(modifier: Modifier = Modifier) {
            // The stored value gets a " mm" suffix for display. If the chosen value is not a
            // number, the setting falls back to 58 while the state keeps the raw text.
            CustomExposedDropdown(
                selectedValue = "$barcodePrinterWidth mm",
                label = "Lebar Kertas",
                options = listOf("58 mm", "80 mm"),
                onValueChange = { w ->
                    barcodePrinterWidth = w
                    appSetting.barcodePrinterWidth = w.toIntOrNull() ?: 58
                },
                modifier = modifier.fillMaxWidth(),
                helpText = "Pilih lebar kertas printer barcode",
                optionValues = listOf("58", "80")
            )
        }

        @Composable
        fun ModeDropdown(modifier: Modifier = Modifier) {
            // Compares mode strings without regard to case. An unknown stored mode gives -1, which
            // is raised to 0, so the first label is shown. getOrElse still covers an index past
            // the end of the label list.
            val currentModeIndex = BARCODE_MODE_VALUES.indexOfFirst { it.equals(barcodePrinterMode, ignoreCase = true) }
            val currentModeLabel = BARCODE_MODE_LABELS.getOrElse(currentModeIndex.coerceAtLeast(0)) { BARCODE_MODE_LABELS.first() }
            CustomExposedDropdown(
                selectedValue = currentModeLabel,
                label = "Mode Cetak",
                options = BARCODE_MODE_LABELS,
                onValueChange = { selectedLabel ->
                    val idx = BARCODE_MODE_LABELS.indexOf(selectedLabel)
                    if (idx >= 0) {
                        // Depends on BARCODE_MODE_LABELS and BARCODE_MODE_VALUES being parallel
                        // lists in the same order. Labels that are not found are ignored.
                        barcodePrinterMode = BARCODE_MODE_VALUES[idx]
                        appSetting.barcodePrinterMode = BARCODE_MODE_VALUES[idx]
                    }
                },
                modifier = modifier.fillMaxWidth(),
                helpText = "TSPL/ESC/POS = perintah mentah (Xprinter/TSC/HPRT). SBPL (SATO) = bahasa asli printer SATO (CG408/CG412) \u2014 pilih ini untuk SATO. Driver (Windows) = gambar dicetak lewat driver printer."
            )
        }

        // Pemilih printer/lebar/mode: sebaris (wide) atau bertumpuk (mobile).
        val printerSelector: @Composable () -> Unit = {
            if (isWide) {
                // The weights 0.40, 0.24 and 0.36 add up to 1.0, so the three dropdowns share the
                // full row width.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.Top
                ) {
                    PrinterDropdown(Modifier.weight(0.40f))
                    LebarDropdown(Modifier.weight(0.24f))
                    ModeDropdown(Modifier.weight(0.36f))
                }
            } else {
                // On narrow screens the dropdowns stack at full width with the same spacing as the
                // wide row.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    PrinterDropdown()
                    LebarDropdown()
                    ModeDropdown()
                }
            }
        }

        // ==========================================
        // Isi statis: Top Bar + body cetak barcode
        // ==========================================
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                CommonTopAppBar(
                    title = "Cetak Barcode",
                    subtitle = "Pilih barang, atur label, lalu cetak",
                    onBack = handleBack
                )
                // weight(1f) gives the print content all the height left below the top bar.
                Box(modifier = Modifier.weight(1f)) {
                    // The item list and onQtyChange both walk the same map, so a list index in the
                    // content points to the same map key. Quantities are never set below 1, and a
                    // stale index returns without changing anything. The total is the sum of all
                    // quantities. With one item, its name becomes the count title; otherwise the
                    // title reads "N barang". Preview values come from the first entry, with fixed
                    // fallbacks when the map is empty.
                    BarcodeLabelPrintContent(
                        onPrint = { showPrice, labelSpec, labelCount ->
                            coroutineScope.launch {
                                // Receives the live map, so it sees the quantities as they are
                                // when print is pressed.
                                printLabels(snackbarHostState, selectedItems, showPrice, labelSpec, { lastSnackbarLevel = it }, labelCount)
                            }
                        },
                        onBack = handleBack,
                        selectedItems = selectedItems.values.map { (item, qty) ->
                            BarcodePrintItem(
                                kode = item.kode,
                                nama = item.nama ?: item.kode,
                                harga = item.harga ?: 0.0,
                                qty = qty
                            )
                        },
                        onAddItem = { showCariBarang = true },
                        onQtyChange = { index, qty ->
                            val key = selectedItems.keys.elementAtOrNull(index) ?: return@BarcodeLabelPrintContent
                            val current = selectedItems[key] ?: return@BarcodeLabelPrintContent
                            selectedItems[key] = current.first to qty.coerceAtLeast(1)
                        },
                        totalLabelCount = selectedItems.values.sumOf { it.second },
                        initialLabelCountTitle = if (selectedItems.size == 1) selectedItems.values.first().first.nama else "${selectedItems.size} barang",
                        initialBarcodeName = selectedItems.values.firstOrNull()?.first?.nama,
                        initialBarcodeContent = selectedItems.values.firstOrNull()?.first?.kode ?: "1234567890",
                        initialPrice = selectedItems.values.firstOrNull()?.let { pair ->
                            val price = pair.first.harga ?: 0.0
                            // A null or zero price leaves the preview price empty. A price of
                            // 15000.0 is shown as "Rp" followed by the formatted number.
                            if (price > 0) "Rp${price.formatInputNumber()}" else ""
                        } ?: "",
                        isWideScreen = isWide,
                        embedded = true,
                        printerSelector = printerSelector
                    )
                }
            }

            // Custom Toast Snackbar
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
            ) { data ->
                CustomToastSnackbar(data, lastSnackbarLevel)
            }
        }

        // Sheet pencarian barang (CariBarang)
        if (showCariBarang) {
            // The panel takes 60% of the width on wide screens and the full width otherwise.
            CommonResponsiveSheet(
                visible = true,
                onDismiss = { showCariBarang = false },
                sheetState = sheetState,
                isWideScreen = isWide,
                panelFraction = if (isWide) 0.60f else 1f
            ) {
                // Picking a single item keeps its current quantity if it is already in the list,
                // otherwise 1, and replaces the stored model with the newly picked one. A batch
                // pick overwrites only the keys it returns and leaves all other entries alone. It
                // also raises quantities below 1, such as 0, to 1.
                CariBarang(
                    onDismiss = { showCariBarang = false },
                    onSelect = { item ->
                        val key = item.kode
                        val current = selectedItems[key]?.second ?: 1
                        selectedItems[key] = item to current
                        showCariBarang = false
                    },
                    printSelectionMode = true,
                    onBatchSelect = { updated ->
                        updated.forEach { (k, v) -> selectedItems[k] = v.first to v.second.toInt().coerceAtLeast(1) }
                        showCariBarang = false
                    },
                    title = "DAFTAR CETAK"
                )
            }
        }
    }
}
