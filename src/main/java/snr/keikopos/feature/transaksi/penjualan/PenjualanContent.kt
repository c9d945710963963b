/*
 * Builds the cashier screen body below the top bar and routes keyboard shortcuts before any child
 * sees them. A PenjualanKeyHandler built from the view model, the current state and many focus
 * requesters is attached to the outer Box with onPreviewKeyEvent. The body shows either the nota
 * history list or the landscape work area, and passes focus requesters, scanner toggles and the
 * order-to-faktur callback straight through. It also holds the text of the PPOB service field and
 * keeps it in step with state.selectedService. The two wrappers above it forward to view-model
 * functions for callers that pass the view model as an argument.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanLandscapeContent

/** Pilih layanan PPOB dari isian layanan. */
internal fun onServiceSelect(viewModel: PenjualanViewModel, value: String) = viewModel.onServiceSelect(value)

/** Auto-save snapshot temp (pengumpul [TempAutoSaveCollector]). */
internal suspend fun saveTempSnapshot(viewModel: PenjualanViewModel) = viewModel.saveTempSnapshot()

/**
 * Isi layar kasir di bawah bar atas: riwayat nota (F7) atau area kerja (isian barang, keranjang,
 * pelanggan dan pembayaran / panel SO). Pintasan keyboard dibaca lebih dulu oleh
 * [PenjualanKeyHandler].
 */
@Composable
internal fun PenjualanContent(
    viewModel: PenjualanViewModel,
    isBrowsingHistory: Boolean,
    showPpobPanel: Boolean,
    currentTipeUsaha: String,
    state: PenjualanState,
    bukaCashDrawer: () -> Unit,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    showOrderPicker: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    metodeBayarFocusRequester: FocusRequester,
    chargeFocusRequester: FocusRequester,
    onOrderCreateFaktur: () -> Unit,
    navigator: Navigator,
    serviceTFV: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    paddingValues: PaddingValues,
) {
    // The handler is built in the composable body, so each recomposition creates a new one that
    // reads the current state and flags.
    val keyHandler = PenjualanKeyHandler(
        isBrowsingHistory, viewModel, showPpobPanel, noHpFocusRequester, currentTipeUsaha, state, customerFocusRequester,
        bukaCashDrawer, discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
        pendingFocusRequester, satuanFocusRequester, hargaFocusRequester, discFocusRequester, requestClose, onBack,
        showResepSheet, showOrderPicker,
    )
    // Isian layanan PPOB (nama produk yang diketik) dipegang di sini selama layar hidup.
    val layananPpob = remember { mutableStateOf(TextFieldValue("")) }
    // A category switch sets the view model's type; the field shows the type that will be used.
    LaunchedEffect(state.selectedService) {
        // The field is replaced only when its text differs from selectedService, so an equal value
        // leaves the cursor where it is. A replacement puts the cursor at the end.
        if (layananPpob.value.text != state.selectedService) layananPpob.value = TextFieldValue(state.selectedService, TextRange(state.selectedService.length))
    }
    // onPreviewKeyEvent gives this Box each key event before the focused child field, so shortcuts
    // work from any input.
    Box(Modifier.fillMaxSize().padding(paddingValues).onPreviewKeyEvent(keyHandler)) {
        if (state.showHistory) {
            // Riwayat memegang fokus agar pintasan (F7, Esc) tetap sampai ke penangan tombol.
            PenjualanHistoryList(state, viewModel, Modifier.fillMaxSize().focusRequester(historyFocusRequester).focusable())
        } else {
            // Edits to the service field go to onServiceSelected along with the local holder, not
            // straight to the view model.
            PenjualanLandscapeContent(
                state = state, viewModel = viewModel, isDesktop = isDesktop, showPpobPanel = showPpobPanel,
                serviceTFV = layananPpob.value, onServiceTFVChange = { onServiceSelected(viewModel, layananPpob, it) },
                kodeFocusRequester = kodeFocusRequester, qtyFocusRequester = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester, discFocusRequester = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester, customerFocusRequester = customerFocusRequester,
                discAkhirFocusRequester = discAkhirFocusRequester, noHpFocusRequester = noHpFocusRequester,
                cardFocusRequester = cardFocusRequester, bankFocusRequester = bankFocusRequester,
                noKartuFocusRequester = noKartuFocusRequester, cashFocusRequester = cashFocusRequester,
                simpanFocusRequester = simpanFocusRequester, cetakFocusRequester = cetakFocusRequester,
                pendingFocusRequester = pendingFocusRequester, metodeBayarFocusRequester = metodeBayarFocusRequester,
                chargeFocusRequester = chargeFocusRequester,
                onShowScanner = { showScanner.value = true }, onShowCustomerScanner = { showCustomerScanner.value = true },
                onOrderCreateFaktur = onOrderCreateFaktur,
            )
        }
    }
}
