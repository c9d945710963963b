package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanFooterBar
import snr.keikopos.global.CommonTopBarAdaptive
import snr.keikopos.global.CustomToastSnackbar

@Composable
private fun PenjualanTopAppBar(
    isDesktop: Boolean,
    judulDokumen: String,
    state: PenjualanState,
   	handleBack: () -> Unit,
    stripPintasan: @Composable (RowScope) -> Unit
) {
    // The container is transparent so the bar takes the colour of whatever is drawn behind it.
    TopAppBar(
        title = { topBarTitle(isDesktop, judulDokumen, state) },
        navigationIcon = { topBarNavigation(handleBack) },
        actions = { topBarActions(this, stripPintasan) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
    )
}

@Composable
private fun PenjualanCommonTopBar(
    isDesktop: Boolean,
    state: PenjualanState,
    handleBack: () -> Unit,
    stripPintasan: @Composable (RowScope) -> Unit
) {
    // The title depends on the order mode: "Sales Order" in order mode, otherwise "Penjualan". The
    // same string is given to both the adaptive bar and the mobile bar, so their titles always
    // match.
    val judulDokumen = if (state.isOrderMode()) "Sales Order" else "Penjualan"

    CommonTopBarAdaptive(
        judulLayar = judulDokumen,
        handleBack = handleBack,
        actions = { rowScope -> commonTopBarActions(stripPintasan, rowScope) },
        mobileTopBar = {
            PenjualanTopAppBar(isDesktop, judulDokumen, state, handleBack, stripPintasan)
        }
    )
}

@Composable
private fun PenjualanFooterSection(
    isDesktop: Boolean,
    inDocumentTab: Boolean,
    state: PenjualanState
) {
    // The footer bar is only shown on desktop outside the document tab
    if (isDesktop && !inDocumentTab) {
        PenjualanFooterBar(
            state = state
        )
    }
}

@Composable
private fun PenjualanSnackbarContent(
    state: PenjualanState,
    data: SnackbarData
) {
    CustomToastSnackbar(
        snackbarData = data,
        toastLevel = state.toastLevel
    )
}

@Composable
private fun PenjualanSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState
) {
    // Each snackbar reads the current toast level from state, so the styling follows the state
    // when the message is shown.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { data -> PenjualanSnackbarContent(state, data) }
    )
}

/**
 * Stores the picked value in the field state first, so the field already shows the selection while
 * the view model handles its text.
 */
private fun onServiceSelected(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    serviceTFV.value = value
    onServiceSelect(viewModel, value.text)
}

/**
 * Pushes onto the navigator stack, so going back returns to this screen rather than replacing it.
 */
private fun openOrderFullScreen(nav: Navigator, noOrder: String) {
    nav.push(PenjualanFromOrderFullScreenBinding(noOrder))
}
