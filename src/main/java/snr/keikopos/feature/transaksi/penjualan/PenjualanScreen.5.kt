package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.ppob.AlurAktivasiPpob
import snr.keikopos.global.CommonUiDimens

/**
 * Splits the sales screen into top bar, bottom bar, snackbar host and body. The many state holders
 * and focus requesters are passed straight through to PenjualanContent, so their owners stay in
 * the caller and survive recomposition of this scaffold.
 */
@Composable
private fun PenjualanScaffold(
    state: PenjualanState,
    handleBack: () -> Unit,
    stripPintasan: @Composable () -> Unit,
    isDesktop: Boolean,
    inDocumentTab: Boolean,
    snackbarHostState: SnackbarHostState,
    viewModel: PenjualanViewModel,
    isBrowsingHistory: Boolean,
    showPpobPanel: Boolean,
    currentTipeUsaha: String,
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
) {
    // The container is transparent so whatever the caller draws behind the scaffold stays visible.
    // paddingValues from the Scaffold is handed to the content so the body is not hidden under the
    // bars.
    Scaffold(
        topBar = {
            PenjualanTopBar(
                state = state,
                handleBack = handleBack,
                stripPintasan = stripPintasan,
                isDesktop = isDesktop,
            )
        },
        bottomBar = {
            PenjualanBottomBar(
                isDesktop = isDesktop,
                inDocumentTab = inDocumentTab,
                state = state,
            )
        },
        snackbarHost = {
            PenjualanSnackbarHost(snackbarHostState = snackbarHostState, state = state)
        },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        PenjualanContent(
            viewModel = viewModel,
            isBrowsingHistory = isBrowsingHistory,
            showPpobPanel = showPpobPanel,
            currentTipeUsaha = currentTipeUsaha,
            state = state,
            bukaCashDrawer = bukaCashDrawer,
            requestClose = requestClose,
            onBack = onBack,
            noHpFocusRequester = noHpFocusRequester,
            customerFocusRequester = customerFocusRequester,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester,
            satuanFocusRequester = satuanFocusRequester,
            hargaFocusRequester = hargaFocusRequester,
            discFocusRequester = discFocusRequester,
            showResepSheet = showResepSheet,
            showOrderPicker = showOrderPicker,
            historyFocusRequester = historyFocusRequester,
            isDesktop = isDesktop,
            kodeFocusRequester = kodeFocusRequester,
            qtyFocusRequester = qtyFocusRequester,
            cardFocusRequester = cardFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            metodeBayarFocusRequester = metodeBayarFocusRequester,
            chargeFocusRequester = chargeFocusRequester,
            onOrderCreateFaktur = onOrderCreateFaktur,
            navigator = navigator,
            serviceTFV = serviceTFV,
            showScanner = showScanner,
            showCustomerScanner = showCustomerScanner,
            paddingValues = paddingValues,
        )
    }
}

/**
 * Shows the PPOB activation flow inside a scrollable column. Closing it, by dismiss or success, is
 * done by setting showAktifkanPpob to false, which the caller owns.
 */
@Composable
private fun ColumnScope.PenjualanPpobContent(
    sessionManager: SessionManager,
    showAktifkanPpob: MutableState<Boolean>,
    iakCredVersion: MutableState<Int>,
) {
    // verticalScroll lets the whole activation flow scroll when it is taller than the space left
    // in the parent ColumnScope.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd)
            .verticalScroll(rememberScrollState()),
    ) {
        // Null from the session falls back to an empty string, so the activation flow always gets
        // non-null text even with no signed-in user.
        val userEmail = sessionManager.getMuEmail() ?: ""
        // Empty when there is no current perusahaan or its naPer is null; either case yields an
        // empty string, not an error.
        val namaPerusahaan = sessionManager.getCurrentPerusahaan()?.naPer ?: ""
        val userNama = sessionManager.getMuNama() ?: ""
        // sudahAktif is always false here, so this panel only ever drives a first-time activation,
        // never the already-active view.
        AlurAktivasiPpob(
            userEmail = userEmail,
            namaPerusahaan = namaPerusahaan,
            userNama = userNama,
            sudahAktif = false,
            onDismiss = { showAktifkanPpob.value = false },
            onSuccess = {
                showAktifkanPpob.value = false
                // Bumping the version makes the saved server credentials get read again
                iakCredVersion.value = iakCredVersion.value + 1
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
