/*
 * Builds the scan and search button row and the handlers that drive the penjualan input form.
 * Focus handlers report the field that just gained focus to the view model through
 * updateFocusTarget. Keyboard and submit handlers move focus forward through satuan, harga and
 * disc, and add the item to the cart once no later field needs input. Each handler decides from
 * the PenjualanState snapshot it is given, mainly the autoSatuan, manualPrice, flexiblePrice and
 * autoDisc flags.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.addItemToCart
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

// Scan and search row and the focus, keyboard and selection callbacks of the penjualan input form.

@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: PenjualanViewModel
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            contentDescription = "Scan barcode",
            onClick = onShowScanner,
            tooltip = "Scan barcode barang"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            contentDescription = "Cari",
            onClick = remember(viewModel) { { viewModel.onSearchClicked() } },
            tooltip = "Cari barang"
        )
    }
}

// ── Named handlers for InputSection ───────────────────────────────────────────

private fun onKodeFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    // Only gaining focus updates the target, so losing focus leaves the recorded target in place
    // until another field gains focus.
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Kode)
    }
}

private fun onQtyImeAction(
    state: PenjualanState,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardScope: KeyboardActionScope
) {
    // Branches are checked in order, and the first match wins. Example: with satuan options
    // present, autoSatuan true and selectedSatuan blank, focus goes to satuan. If there are no
    // satuan options, harga follows when the price is manual, or flexible with options. If neither
    // applies, disc follows when autoDisc is off. Otherwise the item is added straight away.
    when {
        state.availableSatuan.isNotEmpty() && (!state.autoSatuan || state.selectedSatuan.isBlank()) ->
            satuanFocusRequester.requestFocus()

        state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty()) ->
            hargaFocusRequester.requestFocus()

        !state.autoDisc -> discFocusRequester.requestFocus()
        else -> addItemToCart(viewModel)
    }
}

private fun onQtyFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Qty)
    }
}

/**
 * Choosing a satuan only hands control to continueFromSatuan, which decides the next step.
 */
private fun onSatuanSelected(continueFromSatuan: () -> Unit, value: String) {
    continueFromSatuan()
}

private fun onSatuanFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Satuan)
    }
}

private fun onHargaOptionChosen(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    selected: String
) {
    // Finds the option by rebuilding each label as key, dash and formatted value, then comparing
    // it with the selected text. The dropdown must build its labels the same way, or nothing
    // matches and no price is applied.
    val matched = state.availableHargaOptions.firstOrNull { (key, value) ->
        "$key — ${formatThousandSeparator(value)}" == selected
    }
    if (matched != null) {
        // Passes the option's key and its value converted to Double.
        onHargaOptionSelected(viewModel, matched.first, matched.second.toDouble())
    }
}

private fun onHargaSubmitted(
    state: PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    value: String
) {
    // Submitting a harga follows the same rule as the IME action below. Focus moves to disc when
    // discount is not automatic, otherwise the item is added.
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}

private fun onHargaFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

private fun onHargaImeAction(
    state: PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardScope: KeyboardActionScope
) {
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}

/**
 * Records the same Harga target as onHargaFocusChanged.
 */
private fun onHargaFocusTargetChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

private fun onDiscImeAction(
    viewModel: PenjualanViewModel,
    keyboardScope: KeyboardActionScope
) {
    // Disc is the last field in the chain, so its IME action always adds the item to the cart.
    addItemToCart(viewModel)
}

private fun onDiscFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Disc)
    }
}
