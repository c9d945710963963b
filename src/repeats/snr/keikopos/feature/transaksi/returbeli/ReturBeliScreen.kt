/*
 * Wraps the retur beli sections in cards. The info section sits in an expandable card whose open
 * state is read from the state and changed through the view model. The input, cart and summary
 * sections sit in full-width surface cards that pass their parameters straight to the content
 * composables.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard

@Composable
fun ReturBeliInfoSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onSearchSupplier: () -> Unit = {},
    onScanSupplier: () -> Unit = {},
    onFokusSupplierChange: (Boolean) -> Unit = {}
) {
    // The card's open state comes from state, and toggling it calls setSupplierInfoExpanded, so
    // the card reflects whatever the view model stores.
    val supplierInfoExpanded = state.isSupplierInfoExpanded()
    CommonExpandableCard(
        title = "Informasi Umum",
        isExpanded = supplierInfoExpanded,
        onExpandedChange = { viewModel.setSupplierInfoExpanded(it) }
    ) {
        InfoSectionContent(
            state = state,
            viewModel = viewModel,
            onSearchSupplier = onSearchSupplier,
            onScanSupplier = onScanSupplier,
            onFokusSupplierChange = onFokusSupplierChange
        )
    }
}

@Composable
fun ReturBeliInputSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    isWideScreen: Boolean,
    onShowScanner: () -> Unit
) {
    // Both the layout flag and the scanner callback are required here and go straight to
    // InputSectionContent.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        InputSectionContent(
            state = state, // parameter fungsi, bukan property
            isWideScreen = isWideScreen, // parameter fungsi, bukan property
            viewModel = viewModel,
            barcodeFocus = barcodeFocus,
            onShowScanner = onShowScanner,
            satuanFocus = satuanFocus,
            qtyFocus = qtyFocus,
            hargaFocus = hargaFocus
        )
    }
}

@Composable
fun ReturBeliCartSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so a weight set by the parent still applies before
    // fillMaxWidth is added.
    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        CartSectionContent(
            state = state,
            viewModel = viewModel,
            onBatch = onBatch
        )
    }
}

@Composable
fun ReturBeliSummarySection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        SummarySectionContent(
            state = state,
            viewModel = viewModel
        )
    }
}
