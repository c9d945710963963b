/*
 * Shows and edits the multi price entries of one barang, where each entry pairs a satuan with a
 * ratio or quantity, a unit price, a combined price and an optional barcode.
 * BarangMultiPriceScreen keeps the list, the loading flag, the form model and the snackbar level
 * in remembered state. loadData fills the list from the repository, and saveMultiPrice and
 * deleteMultiPrice write through the same repository and then call loadData so the table shows the
 * stored rows. The top-level helpers work on MutableState handles instead: field callbacks write a
 * copied model through setModel, and calculatePrices keeps the unit price and the combined price
 * consistent through qty. MultiPriceFormContent, BarangMultiPriceHeaderItem,
 * LazyListBarangMultiPriceItems and BarangMultiPriceItemContainer build the form, header and rows
 * from those handles, chaining focus Satuan → Qty → Harga → Harga Gab → Barcode, where Done saves.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.theme.isianTegas
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.toProperCase
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.ingatTeksAngka
import snr.keikopos.global.ThousandSeparatorTransformation
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarData
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.material.icons.filled.Delete
import snr.keikopos.global.CustomIconButton

/**
 * Screen for one barang identified by barangKode; hargaJualDasar is only displayed, formatted and
 * read-only. onBack is reached four ways: the platform BackHandler, an Escape or Back key press
 * inside the content, the header's back action and the TUTUP button.
 */
@Composable
fun BarangMultiPriceScreen(
    barangKode: String,
    hargaJualDasar: Double,
    onBack: () -> Unit
) {
    // Click handlers start saves and deletes in this scope, and the lambdas below launch each
    // showSnackbar separately, because showSnackbar suspends until the snackbar is dismissed and
    // would otherwise hold up the reload and form reset.
    val scope = rememberCoroutineScope()
    val isWideScreen by AppViewportState.isWideScreenState()
    // One host shows every message; SnackbarHostState displays queued snackbars one at a time in
    // the order they were requested.
    val snackbarHostState = remember { SnackbarHostState() }
    // Set just before each showSnackbar call and read by the SnackbarHost below to pick the
    // container colour; the colour is read when the snackbar is drawn, so it follows whatever
    // level was set most recently.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    // Read from the switcher on every composition; loadData, saveMultiPrice and deleteMultiPrice
    // are remembered with it as a key, so a different repository produces new lambdas bound to it.
    val barangRepo = repositorySwitcher.barangRepository

    // Focus requesters for the input form
    val focusSatuan = remember { FocusRequester() }
    // Each requester is attached to one form field through focusRequester; requestFocus is only
    // called after the fields are composed, which is why the first auto-focus waits in the
    // LaunchedEffect below.
    val focusQty = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val focusHargaGab = remember { FocusRequester() }
    val focusBarcode = remember { FocusRequester() }

    // State
    var listMultiPrice by remember { mutableStateOf<List<BarangMultiPriceModel>>(emptyList()) }
    // True only while loadData runs; while it is true the table area shows a spinner in place of
    // the rows or the empty message.
    var isLoading by remember { mutableStateOf(false) }

    // Form state
    var model by remember { mutableStateOf(BarangMultiPriceModel(
        id = "",
        satuan = "",
        kode = barangKode,
        rasio = 1.0,
        hargaJual = 0.0,
        hargaJualGab = 0.0,
        barcode = ""
    )) }

    // Load multi price list
    val loadData: suspend () -> Unit = remember(barangRepo, barangKode) {
        {
            // Sets the loading flag before the repository call; the finally block clears it on
            // both success and failure, so the spinner cannot stay on after an exception.
            isLoading = true
            try {
                // Sorts ascending by rasio so the smallest unit comes first, e.g. rasio 12, 1, 24
                // is shown as 1, 12, 24; sortedBy is stable, so entries with equal rasio keep the
                // repository's order.
                listMultiPrice = barangRepo.getMultiPriceByBarang(barangKode).sortedBy { it.rasio }
            } catch (e: Exception) {
                // On failure the previous list stays on screen and no snackbar is shown; the error
                // only goes to standard output.
                println("Error loading multi price: ${e.message}")
            } finally {
                isLoading = false
            }
        }
    }

    // Reset model
    val resetModel: () -> Unit = remember(barangKode) {
        {
            // Puts the form back to a blank entry for this barang with rasio 1.0 and zero prices;
            // remembered by barangKode so the kode is always the current one.
            model = BarangMultiPriceModel(
                id = "",
                satuan = "",
                kode = barangKode,
                rasio = 1.0,
                hargaJual = 0.0,
                hargaJualGab = 0.0,
                barcode = ""
            )
        }
    }

    // Save multi price
    val saveMultiPrice: suspend () -> Unit = remember(scope, barangKode, barangRepo, loadData, resetModel) {
        // The save label lets the validation step leave the lambda early with return@save instead
        // of returning from the enclosing composable.
        save@{
            // The id is built from satuan, so an entry without a satuan is rejected with a warning
            // before any repository call; the form keeps what was typed.
            if (model.satuan.isNullOrBlank()) {
                toastLevel.value = ToastLevel.Warning
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
                return@save
            }

            try {
                // The id is barangKode followed by satuan with no separator and no trimming, e.g.
                // "BRG01" + "DUS" gives "BRG01DUS", so saving the same satuan again sends the same
                // id, while "DUS " yields a different one.
                val finalModel = model.copy(
                    id = barangKode + model.satuan,
                    kode = barangKode
                )
                // Any exception thrown here skips the success snackbar, the reload and the reset
                // and goes to the Danger branch below.
                barangRepo.saveMultiPrice(finalModel)

                toastLevel.value = ToastLevel.Success
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }

                // Reload runs before the reset; loadData catches its own errors, so the form is
                // cleared even if the reload fails.
                loadData()
                resetModel()

                // Auto-focus to Satuan
                if (AppViewportState.isHardwareKeyboardAvailable()) {
                    // Focus returns to Satuan only when a hardware keyboard is present, ready for
                    // the next entry.
                    focusSatuan.requestFocus()
                }

                // Queued behind the success snackbar and shown after it is dismissed, with the
                // colour of the level current at that time.
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
            } catch (e: Exception) {
                // The model is left as typed so the user can correct it and save again; a null
                // exception message is rendered as the text "null" by the string template.
                toastLevel.value = ToastLevel.Danger
                scope.launch {
                    snackbarHostState.showSnackbar("${e.message}")
                }
            }
        }
    }

    // Delete multi price
    val deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit = remember(barangRepo, scope, loadData) {
        { item ->
            try {
                // Removes by the stored id, which for entries saved here is barangKode plus
                // satuan.
                barangRepo.deleteMultiPrice(item.id)
                toastLevel.value = ToastLevel.Success
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
                // The list is reloaded only after a successful delete; on failure the row stays
                // visible and a Danger snackbar shows the message.
                loadData()
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                scope.launch {
                    snackbarHostState.showSnackbar("${e.message}")
                }
            }
        }
    }

    // Runs once when the screen enters composition: loads the list, then waits 100 ms and one more
    // frame so the fields and their focus requesters are composed before focus is requested.
    LaunchedEffect(Unit) {
        loadData()
        delay(100)
        // Suspends until the next frame is produced, so layout after the load has happened before
        // requestFocus.
        withFrameNanos { }
        // Auto-focus to Satuan
        if (AppViewportState.isHardwareKeyboardAvailable()) {
            focusSatuan.requestFocus()
        }
    }
    // Reload data when a refresh signal arrives
    LaunchedEffectIsyarat {
        loadData()
    }

    // onKeyEvent only sees key events while focus is inside this Column; a KeyDown of Escape or
    // Back closes the screen and is consumed, while key-up events and all other keys are returned
    // as unhandled.
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    val isEsc = event.key == Key.Escape || event.key == Key.Back
                    if (isEsc) {
                        onBack()
                        true
                    } else false
                } else false
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        LocalHeaderSection(
            title = "Multi Price",
            subTitle = "Kode: $barangKode",
            onBack = onBack
        )


        // Content
        Box(
            modifier = Modifier.wrapContentHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // Holds the read-only base price, the input card, the table and the close button; the
            // SnackbarHost sits beside it in the Box so it overlays the bottom of this content.
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Input Harga Jual Dasar (read-only)
                val hargaJualDasarFormatI18n =
                        formatThousandSeparator(hargaJualDasar)

                // Display only: onValueChange ignores edits and the text is recomputed from
                // hargaJualDasar on each composition.
                CustomInput(
                    value = hargaJualDasarFormatI18n,
                    onValueChange = { },
                    label = "Harga Jual Dasar",
                    readOnly = true,
                    textAlign = TextAlign.End,
                    placeholder = "Harga jual dasar barang (read-only)",
                    modifier = Modifier
                        .fillMaxWidth(if (isWideScreen) 0.3f else 1f),
                )

                Spacer(Modifier.height(16.dp))

                // Input Form
                CommonSurfaceCard(
                    modifier = Modifier.fillMaxWidth(),
                    color = isianTegas(MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // Shared base modifier, 30% of the width on wide screens and full width
                        // otherwise; each field chains its own focusRequester onto it, and because
                        // modifiers are immutable the chains do not affect one another.
                        val fieldModifier = Modifier.fillMaxWidth(if (isWideScreen) 0.3f else 1f)

                        CustomInput(
                            value = model.satuan ?: "",
                            onValueChange = { model = model.copy(satuan = it) },
                            label = "Satuan",
                            modifier = fieldModifier.focusRequester(focusSatuan)
                        )
                        // The text is rasio.toString(), so 1.0 shows as "1.0"; input that does not
                        // parse, such as "" or "abc", leaves the model unchanged and the field
                        // shows the previous value again on the next composition.
                        CustomInput(
                            value = model.rasio.toString(),
                            onValueChange = { it.toDoubleOrNull()?.let { v -> model = model.copy(rasio = v) } },
                            label = "Rasio",
                            modifier = fieldModifier.focusRequester(focusQty)
                        )
                        // Same parsing rule as Rasio; any parseable value is stored, including
                        // negative numbers.
                        CustomInput(
                            value = model.hargaJual.toString(),
                            onValueChange = { it.toDoubleOrNull()?.let { v -> model = model.copy(hargaJual = v) } },
                            label = "Harga Jual",
                            modifier = fieldModifier.focusRequester(focusHarga)
                        )
                        // Same parsing rule as Rasio; this value is stored as typed and is not
                        // derived from Harga Jual here.
                        CustomInput(
                            value = model.hargaJualGab.toString(),
                            onValueChange = { it.toDoubleOrNull()?.let { v -> model = model.copy(hargaJualGab = v) } },
                            label = "Harga Gab",
                            modifier = fieldModifier.focusRequester(focusHargaGab)
                        )
                        CustomInput(
                            value = model.barcode ?: "",
                            onValueChange = { model = model.copy(barcode = it) },
                            label = "Barcode",
                            modifier = fieldModifier.focusRequester(focusBarcode)
                        )

                        Spacer(Modifier.height(16.dp))

                        // Starts saveMultiPrice in the screen scope, so the click returns at once
                        // and the save runs with the validation, snackbar and reload described
                        // above.
                        CustomOutlinedButton(
                            text = "SIMPAN",
                            onClick = { scope.launch { saveMultiPrice() } },
                            contentDescription = "Simpan multi price"
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Table header
                Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(
                        topStart = 8.dp,
                        topEnd = 8.dp,
                    )
                ) {
                    // Equal weights for every column; the Barcode column appears only on wide
                    // screens, matching the rows below so headers and cells stay aligned.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                    ) {
                        Text("Sat", modifier = Modifier.weight(1f))
                        Text("Rasio", modifier = Modifier.weight(1f))
                        Text("Harga Jual", modifier = Modifier.weight(1f))
                        Text("Harga Gab", modifier = Modifier.weight(1f))
                        if (isWideScreen) {
                            Text("Barcode", modifier = Modifier.weight(1f))
                        }
                        Text("Hapus", modifier = Modifier.weight(1f))
                    }
                }

                // Exactly one of three states is shown: the spinner while loading, the empty
                // message when the list has no entries, otherwise the rows.
                Box(modifier = Modifier) {
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center)
                        )
                    } else if (listMultiPrice.isEmpty()) {
                        Text(
                            text = "Belum ada data multi price",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.outline
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.wrapContentHeight()
                        ) {
                            // Items have no key, so rows are identified by position; after a
                            // reload the rows are recomposed from the new sorted list.
                            items(listMultiPrice) { item ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(item.satuan ?: "", modifier = Modifier.weight(1f))
                                    Text(item.rasio.toString(), modifier = Modifier.weight(1f))
                                    // Null prices are shown as formatted zero.
                                    Text(formatThousandSeparator(item.hargaJual ?: 0.0), modifier = Modifier.weight(1f))
                                    Text(formatThousandSeparator(item.hargaJualGab ?: 0.0), modifier = Modifier.weight(1f))
                                    if (isWideScreen) {
                                        Text(item.barcode ?: "", modifier = Modifier.weight(1f))
                                    }
                                    Box(modifier = Modifier.weight(1f)) {
                                        // Each row's button launches deleteMultiPrice for that
                                        // row's item directly, with no confirmation step.
                                        CustomOutlinedButton(
                                            text = "HAPUS",
                                            onClick = { scope.launch { deleteMultiPrice(item) } },
                                            contentDescription = "Hapus multi price"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))

                // Footer
                CustomOutlinedButton(
                    text = "TUTUP",
                    onClick = onBack,
                    modifier = Modifier
                        .align(Alignment.End)
                        .width(120.dp),
                    contentDescription = "Tutup layar multi price"
                )
            }

            // Danger uses the error colour; Info, Success and Warning all use inverseSurface.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                snackbar = { data ->
                    Snackbar(
                        snackbarData = data,
                        containerColor = when (toastLevel.value) {
                            ToastLevel.Danger -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.inverseSurface
                        }
                    )
                }
            )
        }
    }
}

// Top-level helpers of BarangMultiPriceScreen: state readers and writers,
// the price recalculation, and the input callbacks.


// toastLevel property getter (the setter is the shared setToastLevel)
private fun toastLevel(toastLevelState: MutableState<ToastLevel>): ToastLevel = toastLevelState.value

// listMultiPrice property getter and setter
private fun listMultiPrice(listState: MutableState<List<BarangMultiPriceModel>>): List<BarangMultiPriceModel> = listState.value
/**
 * Writing the MutableState makes every composable that reads it recompose.
 */
private fun setListMultiPrice(listState: MutableState<List<BarangMultiPriceModel>>, list: List<BarangMultiPriceModel>) { listState.value = list }

// isLoading property getter and setter
private fun isLoading(isLoadingState: MutableState<Boolean>): Boolean = isLoadingState.value
/**
 * Same pattern as setListMultiPrice, for the loading flag.
 */
private fun setIsLoading(isLoadingState: MutableState<Boolean>, value: Boolean) { isLoadingState.value = value }

// model property getter and setter
private fun model(modelState: MutableState<BarangMultiPriceModel>): BarangMultiPriceModel = modelState.value
/**
 * Every field callback below stores its copied model through this setter.
 */
private fun setModel(modelState: MutableState<BarangMultiPriceModel>, value: BarangMultiPriceModel) { modelState.value = value }

// Recalculates hargaGab from harga ("Harga") or harga from hargaGab ("Harga_Gab") using qty;
// a zero qty leaves the model unchanged.
private fun calculatePrices(currentModel: BarangMultiPriceModel, change: String): BarangMultiPriceModel {
    // A null qty counts as zero and falls into the early return below.
    val qty = currentModel.qty ?: 0.0
    // With qty 0 neither price is recomputed, which also keeps the Harga_Gab branch from dividing
    // by zero; prices typed while qty is empty stay as typed.
    if (qty == 0.0) return currentModel
    // The change key names the field just edited. For example, with qty 12, "Harga" 1500 sets
    // hargaGab to 18000, and "Harga_Gab" 24000 sets harga to 2000; any other key returns the model
    // unchanged.
    return when (change) {
        "Harga" -> {
            val basePrice = currentModel.harga ?: 0.0
            currentModel.copy(hargaGab = basePrice * qty)
        }
        "Harga_Gab" -> {
            val baseGab = currentModel.hargaGab ?: 0.0
            // The division can give a fraction, e.g. 10000 / 3 = 3333.333…, which is stored as is.
            currentModel.copy(harga = baseGab / qty)
        }
        else -> currentModel
    }
}

// Resets the model to an empty entry for the given barang
private fun resetModel(barangKode: String, modelState: MutableState<BarangMultiPriceModel>) {
    // Blank entry with qty 1.0, so a price typed right after the reset is multiplied or divided by
    // 1 rather than skipped.
    setModel(modelState, BarangMultiPriceModel(
        barcode = "",
        nama = "",
        barang_kode = barangKode,
        qty = 1.0,
        harga = 0.0,
        hargaGab = 0.0,
        foto = ""
    ))
}

// ===== Callbacks =====

/** onValueChange tanpa aksi */
private fun noOpChange(it: String) {}

/**
 * nama field onValueChange = { model = model.copy(nama = it.toProperCase()) }
 */
private fun onNameChanged(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    // Applies toProperCase to the whole text on every change, not only to the last character
    // typed.
    setModel(modelState, model(modelState).copy(nama = it.toProperCase()))
}

/** keyboard action: pindah fokus ke qty */
private fun moveFocusToQty(focusQty: FocusRequester, keyboardScope: KeyboardActionScope) {
    // Moves focus to the qty field; keyboardScope is the KeyboardActions receiver passed through.
    focusQty.requestFocus()
}

/**
 * qty field onValueChange — normalisasi string lalu hitung ulang harga dengan calculatePrices
 */
private fun onQtyChanged(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    // Accepts a comma decimal mark and drops spaces, e.g. "1,5" becomes "1.5" and "1 000" becomes
    // "1000"; "1.000,5" becomes "1.000.5", which does not parse.
    val cleaned = it.replace(",", ".").replace(" ", "").trim()
    val newVal = cleaned.toDoubleOrNull()
    when {
        // Non-negative numbers are stored and hargaGab is recomputed from harga, e.g. harga 1500
        // with qty "24" gives hargaGab 36000; "-2" parses but fails the check and is ignored.
        newVal != null && newVal >= 0.0 -> {
            val updated = model(modelState).copy(qty = newVal)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
        // Clearing the field, or leaving only ".", sets qty to 0, so calculatePrices then returns
        // the model unchanged.
        cleaned == "" || cleaned == "." -> {
            val updated = model(modelState).copy(qty = 0.0)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
        else -> { /* input tidak valid, abaikan */ }
    }
}

/** keyboard action: pindah fokus ke harga */
private fun moveFocusToHarga(focusHarga: FocusRequester, keyboardScope: KeyboardActionScope) {
    // Moves focus to the unit price field.
    focusHarga.requestFocus()
}

/**
 * harga field onValueChange — handle Double langsung
 */
private fun onHargaChanged(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    // Negative prices are ignored; accepted values recompute hargaGab as harga × qty when qty is
    // non-zero.
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(harga = newVal)
        setModel(modelState, calculatePrices(updated, "Harga"))
    }
}

/** keyboard action: pindah fokus ke hargaGab */
private fun moveFocusToHargaGab(focusHargaGab: FocusRequester, keyboardScope: KeyboardActionScope) {
    // Moves focus to the combined price field.
    focusHargaGab.requestFocus()
}

/**
 * hargaGab field onValueChange — handle Double langsung
 */
private fun onHargaGabChanged(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    // Negative values are ignored; accepted values recompute harga as hargaGab ÷ qty when qty is
    // non-zero.
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(hargaGab = newVal)
        setModel(modelState, calculatePrices(updated, "Harga_Gab"))
    }
}

/** keyboard action: pindah fokus ke barcode */
private fun moveFocusToBarcode(focusBarcode: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusBarcode.requestFocus()
}

/** keyboard action: scope.launch { saveMultiPrice() } */
private fun saveOnDone(scope: CoroutineScope, saveMultiPrice: suspend () -> Unit, keyboardScope: KeyboardActionScope) {
    // Launches the save in the given scope so the keyboard action returns immediately.
    scope.launch { saveMultiPrice() }
}

/** barcode field onValueChange = { model = model.copy(barcode = it) } */
private fun setBarcode(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    // Stores the barcode exactly as typed, with no trimming.
    setModel(modelState, model(modelState).copy(barcode = it))
}

// ===== Callbacks untuk layout kedua (perilaku sama) =====

private fun onNameChanged2(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    // Same as onNameChanged.
    setModel(modelState, model(modelState).copy(nama = it.toProperCase()))
}

private fun moveFocusToQty2(focusQty: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusQty.requestFocus()
}

/**
 * Same steps as onQtyChanged; text that is neither a non-negative number nor empty or "." matches
 * no branch and changes nothing.
 */
private fun onQtyChanged2(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    val cleaned = it.replace(",", ".").replace(" ", "").trim()
    val newVal = cleaned.toDoubleOrNull()
    when {
        newVal != null && newVal >= 0.0 -> {
            val updated = model(modelState).copy(qty = newVal)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
        cleaned == "" || cleaned == "." -> {
            val updated = model(modelState).copy(qty = 0.0)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
    }
}

private fun moveFocusToHarga2(focusHarga: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusHarga.requestFocus()
}

/**
 * Same as onHargaChanged: negative values ignored, hargaGab recomputed from harga.
 */
private fun onHargaChanged2(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(harga = newVal)
        setModel(modelState, calculatePrices(updated, "Harga"))
    }
}

private fun moveFocusToHargaGab2(focusHargaGab: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusHargaGab.requestFocus()
}

/**
 * Same as onHargaGabChanged: negative values ignored, harga recomputed from hargaGab.
 */
private fun onHargaGabChanged2(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(hargaGab = newVal)
        setModel(modelState, calculatePrices(updated, "Harga_Gab"))
    }
}

private fun moveFocusToBarcode2(focusBarcode: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusBarcode.requestFocus()
}

/**
 * Same as saveOnDone.
 */
private fun saveOnDone2(scope: CoroutineScope, saveMultiPrice: suspend () -> Unit, keyboardScope: KeyboardActionScope) {
    scope.launch { saveMultiPrice() }
}

private fun setBarcode2(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    setModel(modelState, model(modelState).copy(barcode = it))
}

// Form content of the multi price screen: the satuan, qty, harga and barcode inputs
// and the save button, laid out in a wide or a narrow arrangement.
@Composable
private fun MultiPriceFormContent(
    focusBarcode: FocusRequester,
    scope: kotlinx.coroutines.CoroutineScope,
    saveMultiPrice: suspend () -> Unit,
    isWideScreen: State<Boolean>,
    focusSatuan: FocusRequester,
    focusQty: FocusRequester,
    focusHarga: FocusRequester,
    focusHargaGab: FocusRequester,
    model: MutableState<BarangMultiPriceModel>
) {
    // Every field reads the current model through currentModel and writes back through the update
    // helpers; both layouts attach the same focus requesters, and only one branch is composed at a
    // time, so each requester is attached once.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // isWideScreen is read through State inside composition, so a width change recomposes and
        // swaps the layout.
        if (isWideScreenNow(isWideScreen)) {
            // Wide layout: all four inputs share one row, barcode and save button below
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A null satuan shows as empty text.
                val satuan = currentModel(model).satuan.orEmpty()
                val satuanFocusModifier = Modifier.weight(1f).focusRequester(focusSatuan)

                // Next moves focus to Qty.
                CustomInput(
                    value = satuan,
                    onValueChange = { updateSatuan(model, it) },
                    label = "Satuan",
                    mod = satuanFocusModifier,
                    supportingText = "Nama satuan untuk multi price",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusQty, this) })
                )

                // The text is recomputed from the stored Double on each change, so an entered "12"
                // is shown back as "12.0"; a null qty shows as empty.
                val qtyString = currentModel(model).qty?.toString().orEmpty()
                val qtyFocusModifier = Modifier.weight(1f).focusRequester(focusQty)

                CustomInput(
                    value = qtyString,
                    onValueChange = { updateQty(model, it) },
                    label = "Qty",
                    mod = qtyFocusModifier,
                    supportingText = "Jumlah satuan dalam satu multi price",
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHarga, this) })
                )

                val harga = currentModel(model).harga ?: 0.0
                // ingatTeksAngka returns the field text and a change handler as a pair; the
                // handler passes a Double to updateHarga, which recalculates hargaGab.
                val (hargaText, hargaChange) = ingatTeksAngka(harga) { updateHarga(model, it) }

                CustomInput(
                    value = hargaText,
                    onValueChange = hargaChange,
                    label = "Harga Satuan",
                    mod = Modifier.weight(1.2f).focusRequester(focusHarga),
                    supportingText = "Harga per satuan dari multi price",
                    visualTransformation = ThousandSeparatorTransformation(),
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHargaGab, this) })
                )

                val hargaGab = currentModel(model).hargaGab ?: 0.0
                // Same pairing as the unit price, routed to updateHargaGab so harga is
                // recalculated from this value.
                val (hargaGabText, hargaGabChange) = ingatTeksAngka(hargaGab) { updateHargaGab(model, it) }

                CustomInput(
                    value = hargaGabText,
                    onValueChange = hargaGabChange,
                    label = "Harga Gab",
                    mod = Modifier.weight(1.2f).focusRequester(focusHargaGab),
                    supportingText = "Harga gabungan = Qty × Harga Satuan",
                    visualTransformation = ThousandSeparatorTransformation(),
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusBarcode, this) })
                )
            }

            // The barcode and the save button go on a second row under the four inputs.
            Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val barcodeText = currentModel(model).barcode.orEmpty()

                // Done on the last field saves directly, the same as pressing SIMPAN.
                CustomInput(
                    value = barcodeText,
                    onValueChange = { updateBarcode(model, it) },
                    label = "Barcode",
                    mod = Modifier.weight(1f).focusRequester(focusBarcode),
                    supportingText = "Barcode khusus untuk multi price ini",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        submitMultiPrice(scope, saveMultiPrice, this)
                    })
                )

                // Both the keyboard Done and this button end in the same saveMultiPrice lambda.
                CustomButton(
                    "SIMPAN",
                    { scope.launch { saveMultiPriceAction(saveMultiPrice) } },
                    Modifier.width(150.dp),
                    Icons.Default.AddCircle,
                    tooltip = "Simpan data multi price baru"
                )
            }
        } else {
            // Narrow layout: Satuan and Qty share a row, the two prices share the next row, then
            // the barcode and a full-width button follow.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val satuan = currentModel(model).satuan.orEmpty()
                val satuanMod = Modifier.weight(1f).focusRequester(focusSatuan)

                CustomInput(
                    value = satuan,
                    onValueChange = { updateSatuan(model, it) },
                    label = "Satuan",
                    mod = satuanMod,
                    supportingText = "Nama satuan untuk multi price",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusQty, this) })
                )

                val qtyString = currentModel(model).qty?.toString().orEmpty()
                val qtyMod = Modifier.weight(1f).focusRequester(focusQty)

                CustomInput(
                    value = qtyString,
                    onValueChange = { updateQty(model, it) },
                    label = "Qty",
                    mod = qtyMod,
                    supportingText = "Jumlah satuan dalam satu multi price",
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHarga, this) })
                )
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val harga = currentModel(model).harga ?: 0.0
                val (hargaText, hargaChange) = ingatTeksAngka(harga) { updateHarga(model, it) }

                CustomInput(
                    value = hargaText,
                    onValueChange = hargaChange,
                    label = "Harga Satuan",
                    mod = Modifier.weight(1f).focusRequester(focusHarga),
                    supportingText = "Harga per satuan dari multi price",
                    visualTransformation = ThousandSeparatorTransformation(),
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHargaGab, this) })
                )

                val hargaGab = currentModel(model).hargaGab ?: 0.0
                val (hargaGabText, hargaGabChange) = ingatTeksAngka(hargaGab) { updateHargaGab(model, it) }

                // Same behaviour as the wide Harga Gab field, under a longer label.
                CustomInput(
                    value = hargaGabText,
                    onValueChange = hargaGabChange,
                    label = "Harga Gabungan",
                    mod = Modifier.weight(1f).focusRequester(focusHargaGab),
                    supportingText = "Harga gabungan = Qty × Harga Satuan",
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusBarcode, this) }),
                    visualTransformation = ThousandSeparatorTransformation()
                )
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))

            val barcodeText = currentModel(model).barcode.orEmpty()
            val barcodeMod = Modifier.fillMaxWidth().focusRequester(focusBarcode)

            CustomInput(
                value = barcodeText,
                onValueChange = { updateBarcode(model, it) },
                label = "Barcode",
                mod = barcodeMod,
                supportingText = "Barcode khusus untuk multi price ini",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    submitMultiPrice(scope, saveMultiPrice, this)
                })
            )

            Spacer(modifier = Modifier.height(12.dp))

            CustomButton(
                "SIMPAN",
                { scope.launch { saveMultiPriceAction(saveMultiPrice) } },
                Modifier.fillMaxWidth(),
                Icons.Default.AddCircle,
                tooltip = "Simpan data multi price baru"
            )
        }
    }
}

/**
 * Reading value during composition subscribes the caller, so the form recomposes whenever setModel
 * stores a new model.
 */
private fun currentModel(model: MutableState<BarangMultiPriceModel>) =
    model.value

/**
 * Column weights are 1, 1, 1.2, 1.2, an optional 1.2 for Barcode and a fixed 60 dp action column,
 * matching BarangMultiPriceItemContainer so headers align with the cells.
 */
@Composable
fun BarangMultiPriceHeaderItem(
    isWideScreen: State<Boolean>
) {
    // Header
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Satuan",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Qty",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Harga",
            modifier = Modifier.weight(1.2f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Harga Gab",
            modifier = Modifier.weight(1.2f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
        // Barcode appears only on wide screens, the same condition the rows use.
        if (isWideScreen.value == true) {
            Text(
                text = "Barcode",
                modifier = Modifier.weight(1.2f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Text(
            text = "Aksi",
            modifier = Modifier.width(60.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Not a composable itself: it adds rows to the given LazyListScope and must be called from inside
 * a LazyColumn's content; the list is read once, when the items are added.
 */
fun LazyListBarangMultiPriceItems(
    listMultiPrice: MutableState<List<BarangMultiPriceModel>>,
    scope: CoroutineScope,
    deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit,
    isWideScreen: State<Boolean>,
    scopeList: LazyListScope
) {
    // Each row's delete launches deleteMultiPrice for that item in scope, so the tap does not wait
    // for the repository.
    scopeList.items(listMultiPrice.value) { item ->
        BarangMultiPriceItemContainer(
            data = item,
            onDelete = {
                scope.launch {
                    deleteMultiPrice(item)
                }
            },
            isWideScreen = isWideScreen.value
        )
    }
}

@Composable
fun CustomSnackbar(
    data: SnackbarData,
    toastLevel: MutableState<ToastLevel>
) {
    // Passes the level's current value, so the snackbar reflects whatever level was set last.
    CustomToastSnackbar(
        data = data,
        toastLevel = toastLevel.value,
    )
}

// ---- Nama lain callback form yang dipakai MultiPriceFormContent ----

private fun isWideScreenNow(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
/**
 * Stores satuan exactly as typed, with no case change or trimming.
 */
private fun updateSatuan(modelState: MutableState<BarangMultiPriceModel>, it: String) =
    setModel(modelState, model(modelState).copy(satuan = it))
/**
 * Routed through onQtyChanged, so qty edits also recompute hargaGab.
 */
private fun updateQty(modelState: MutableState<BarangMultiPriceModel>, it: String) = onQtyChanged(modelState, it)
private fun updateHarga(modelState: MutableState<BarangMultiPriceModel>, it: Double) = onHargaChanged(modelState, it)
private fun updateHargaGab(modelState: MutableState<BarangMultiPriceModel>, it: Double) = onHargaGabChanged(modelState, it)
private fun updateBarcode(modelState: MutableState<BarangMultiPriceModel>, it: String) = setBarcode(modelState, it)
/**
 * Moves focus to the given field; the keyboard scope is not needed for that.
 */
private fun focusNext(next: FocusRequester, keyboardScope: KeyboardActionScope) = next.requestFocus()
/**
 * Routed through saveOnDone, which launches the save in scope.
 */
private fun submitMultiPrice(scope: CoroutineScope, saveMultiPrice: suspend () -> Unit, keyboardScope: KeyboardActionScope) =
    saveOnDone(scope, saveMultiPrice, keyboardScope)
private suspend fun saveMultiPriceAction(saveMultiPrice: suspend () -> Unit) = saveMultiPrice()

/** Satu baris daftar multi price dengan tombol hapusnya; kolom barcode hanya di layar lebar. */
@Composable
private fun BarangMultiPriceItemContainer(data: BarangMultiPriceModel, onDelete: () -> Unit, isWideScreen: Boolean) {
    // Cell weights match BarangMultiPriceHeaderItem; a null satuan, barcode or price shows as
    // empty text or formatted zero.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(data.satuan.orEmpty(), Modifier.weight(1f))
        Text(formatThousandSeparator(data.qty), Modifier.weight(1f), textAlign = TextAlign.End)
        Text(formatThousandSeparator(data.harga ?: 0.0), Modifier.weight(1.2f), textAlign = TextAlign.End)
        Text(formatThousandSeparator(data.hargaGab ?: 0.0), Modifier.weight(1.2f), textAlign = TextAlign.End)
        if (isWideScreen) Text(data.barcode.orEmpty(), Modifier.weight(1.2f), textAlign = TextAlign.Center)
        Box(Modifier.width(60.dp), contentAlignment = Alignment.Center) {
            // The icon button only invokes onDelete; the caller decides how the delete runs.
            CustomIconButton(Icons.Default.Delete, onDelete, contentDescription = "Hapus multi price", tooltip = "Hapus")
        }
    }
}
