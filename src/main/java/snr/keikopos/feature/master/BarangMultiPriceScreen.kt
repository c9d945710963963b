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

@Composable
fun BarangMultiPriceScreen(
    barangKode: String,
    hargaJualDasar: Double,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val isWideScreen by AppViewportState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }

    val barangRepo = repositorySwitcher.barangRepository

    // Focus requesters for the input form
    val focusSatuan = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }
    val focusHarga = remember { FocusRequester() }
    val focusHargaGab = remember { FocusRequester() }
    val focusBarcode = remember { FocusRequester() }

    // State
    var listMultiPrice by remember { mutableStateOf<List<BarangMultiPriceModel>>(emptyList()) }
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
            isLoading = true
            try {
                // Sorting by rasio in ascending order puts the smallest unit first. For example,
                // ratios 12, 1 and 6 are listed as 1, 6, 12.
                listMultiPrice = barangRepo.getMultiPriceByBarang(barangKode).sortedBy { it.rasio }
            } catch (e: Exception) {
                // On failure the previous list stays on screen, and the error is only printed.
                println("Error loading multi price: ${e.message}")
            } finally {
                // The flag is cleared in finally, so the spinner also stops after an exception.
                isLoading = false
            }
        }
    }

    // Reset model
    val resetModel: () -> Unit = remember(barangKode) {
        {
            // The reset keeps the item code and starts rasio at 1.0, the same as the initial form
            // state.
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
        // The label lets the validation branch leave with return@save without running the save.
        save@{
            // The model is read through its state delegate at call time, so this remembered lambda
            // sees the latest typed values. A unit that is null, empty or only whitespace stops
            // the save before the repository is called.
            if (model.satuan.isNullOrBlank()) {
                toastLevel.value = ToastLevel.Warning
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                // coroutine and the save can continue.
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
                return@save
            }

            try {
                // The id is the item code joined directly to the unit with no separator, so code
                // "BRG01" with unit "PCS" gives "BRG01PCS". Saving the same unit again for this
                // item produces the same id.
                val finalModel = model.copy(
                    id = barangKode + model.satuan,
                    kode = barangKode
                )
                barangRepo.saveMultiPrice(finalModel)

                toastLevel.value = ToastLevel.Success
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }

                // The reload is awaited before the form is cleared, and finalModel was already
                // copied, so the reset cannot change what was saved.
                loadData()
                resetModel()

                // Auto-focus to Satuan
                if (AppViewportState.isHardwareKeyboardAvailable()) {
                    focusSatuan.requestFocus()
                }

                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                scope.launch {
                    // A null exception message appears as the text "null".
                    snackbarHostState.showSnackbar("${e.message}")
                }
            }
        }
    }

    // Delete multi price
    val deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit = remember(barangRepo, scope, loadData) {
        { item ->
            try {
                // Items are deleted by their stored id, not by unit, so the id saved earlier must
                // match.
                barangRepo.deleteMultiPrice(item.id)
                toastLevel.value = ToastLevel.Success
                scope.launch {
                    snackbarHostState.showSnackbar("" )
                }
                // The list is reloaded from the repository instead of removing the row locally.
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

    // This runs once when the screen enters composition. The delay and frame wait let the
    // focusRequester modifiers attach, because requesting focus on an unattached FocusRequester
    // throws.
    LaunchedEffect(Unit) {
        loadData()
        delay(100)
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

    Column(
        modifier = Modifier
            .wrapContentHeight()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Only KeyDown is handled, so one press closes the screen once. Returning true
                    // consumes Escape and Back.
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
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Input Harga Jual Dasar (read-only)
                val hargaJualDasarFormatI18n =
                        formatThousandSeparator(hargaJualDasar)

                // This field is display-only. Its onValueChange ignores input, and the value comes
                // from the hargaJualDasar parameter.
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
                        // On wide screens the fields take 30% of the width. Otherwise they take
                        // the full width.
                        val fieldModifier = Modifier.fillMaxWidth(if (isWideScreen) 0.3f else 1f)

                        CustomInput(
                            value = model.satuan ?: "",
                            onValueChange = { model = model.copy(satuan = it) },
                            label = "Satuan",
                            modifier = fieldModifier.focusRequester(focusSatuan)
                        )
                        CustomInput(
                            value = model.rasio.toString(),
                            onValueChange = { model = model.copy(rasio = it.toDoubleOrNull() ?: 0.0) },
                            label = "Rasio",
                            modifier = fieldModifier.focusRequester(focusQty)
                        )
                        CustomInput(
                            value = model.hargaJual.toString(),
                            onValueChange = { model = model.copy(hargaJual = it.toDoubleOrNull() ?: 0.0) },
                            label = "Harga Jual",
                            modifier = fieldModifier.focusRequester(focusHarga)
                        )
                        CustomInput(
                            value = model.hargaJualGab.toString(),
                            onValueChange = { model = model.copy(hargaJualGab = it.toDoubleOrNull() ?: 0.0) },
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
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                    ) {
                        Text("Sat", modifier = Modifier.weight(1f))
                        Text("Rasio", modifier = Modifier.weight(1f))
                        Text("Harga Jual", modifier = Modifier.weight(1f))
                        Text("Harga Gab", modifier = Modifier.weight(1f))
                        // The barcode column appears only on wide screens. Rows test the same
                        // condition, so the header and cells stay aligned.
                        if (isWideScreen) {
                            Text("Barcode", modifier = Modifier.weight(1f))
                        }
                        Text("Hapus", modifier = Modifier.weight(1f))
                    }
                }

                Box(modifier = Modifier) {
                    // The spinner replaces the list during every load, including reloads after a
                    // save or delete.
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
                            // Rows are keyed by position because no key is given.
                            items(listMultiPrice) { item ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(item.satuan ?: "", modifier = Modifier.weight(1f))
                                    Text(item.rasio.toString(), modifier = Modifier.weight(1f))
                                    Text(formatThousandSeparator(item.hargaJual ?: 0.0), modifier = Modifier.weight(1f))
                                    Text(formatThousandSeparator(item.hargaJualGab ?: 0.0), modifier = Modifier.weight(1f))
                                    // This must match the header condition, or the weighted
                                    // columns shift.
                                    if (isWideScreen) {
                                        Text(item.barcode ?: "", modifier = Modifier.weight(1f))
                                    }
                                    Box(modifier = Modifier.weight(1f)) {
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

            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                snackbar = { data ->
                    Snackbar(
                        snackbarData = data,
                        containerColor = when (toastLevel.value) {
                            // Only Danger uses the error color. Warning, Success and Info all use
                            // inverseSurface.
                            ToastLevel.Danger -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.inverseSurface
                        }
                    )
                }
            )
        }
    }
}
