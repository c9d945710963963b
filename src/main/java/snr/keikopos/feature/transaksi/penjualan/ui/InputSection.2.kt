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
import kotlin.text.isBlank
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.addFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.addItemToCart
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel:     PenjualanViewModel
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        CustomIconButton(
            imageVector        = Icons.Default.QrCode,
            onClick            = onShowScanner,
            contentDescription = "Scan barcode",
            semanticsTitle     = "Scan barcode barang"
        )
        // Keyed on viewModel, so the same action instance is kept across recompositions until the
        // view model changes.
        val searchAction: () -> Unit = remember(viewModel) { SearchAction(viewModel) }
        CustomIconButton(
            imageVector        = Icons.Default.Search,
            onClick            = searchAction,
            contentDescription = "Cari",
            semanticsTitle     = "Cari barang"
        )
    }
}

private fun onKodeFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    // Only gaining focus updates the target; losing focus leaves the last target in place.
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Kode)
    }
}

// An empty code with items already in the cart moves on to the cash field.
private fun onKodeKeyboardNext(
    state:             PenjualanState,
    cashFocusRequester: FocusRequester,
    viewModel:         PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // An empty code with an empty cart still goes to addFromKodeInput rather than to the cash
    // field.
    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
        cashFocusRequester.requestFocus()
    } else {
        addFromKodeInput(viewModel)
    }
}

private fun onQtyFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Qty)
    }
}

private fun onSatuanFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Satuan)
    }
}

// Moves to the next field that still needs input: unit, then price, then discount;
// when none does, the item goes straight into the cart.
private fun onSatuanKeyboardNext(
    state:               PenjualanState,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel:           PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // A unit must be picked when units exist and either auto-unit is off or nothing is selected
    // yet. Otherwise the price step is skipped when the price is fixed, meaning it is not manual
    // and either not flexible or has no options. In that case the flow goes to discount, or
    // straight to the cart when the discount is automatic.
    if (state.availableSatuan.isNotEmpty() &&
        (!state.autoSatuan || state.selectedSatuan.isBlank())) {
        satuanFocusRequester.requestFocus()
    } else if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
        if (!state.autoDisc) {
        discFocusRequester.requestFocus() 
        } else {
        addItemToCart(viewModel)
        }
    } else {
        hargaFocusRequester.requestFocus()
    }
}

private fun onSatuanValueChanged(
    continueFromSatuan: () -> Unit,
    newValue:           String
) {
    // The new text is ignored; any change to the unit advances the flow.
    continueFromSatuan()
}

private fun onHargaFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

// Options are shown as "key — price"; find the option whose label was selected.
private fun onHargaOptionChanged(
    state:     PenjualanState,
    viewModel: PenjualanViewModel,
    newValue:  String
) {
    // The label must match this format exactly, including the em dash and the thousand-separator
    // formatting. For example, key "Grosir" with price 15000 matches only if
    // formatThousandSeparator gives the same text the dropdown showed.
    val matchedOption = state.availableHargaOptions.firstOrNull { (key, harga) ->
        "$key — ${formatThousandSeparator(harga)}" == newValue
    }
    // An unmatched label changes nothing, so the previous price stays selected.
    if (matchedOption != null) {
        onHargaOptionSelected(
            viewModel  = viewModel,
            tipeKey    = matchedOption.first,
            hargaValue = matchedOption.second.toDouble()
        )
    }
}

private fun onHargaKeyboardNext(
    state:             PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel:         PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}

/**
 * This reports the same Harga target as onHargaFocusChanged, so both the option list and the free
 * price input count as the price step.
 */
private fun onHargaInputFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

private fun onDiscFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Disc)
    }
}
 
private fun onDiscValueChanged(
    state:             PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel:         PenjualanViewModel,
    newValue:          String
) {
    // With manual discount, focus stays on the discount field. With automatic discount, any change
    // to this field adds the item to the cart.
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}
 
private fun onDiscKeyboardDone(
    viewModel: PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // Done adds the item whether or not the discount is automatic.
    addItemToCart(viewModel)
}

private fun onKodeKeyboardSubmit(
    state:              PenjualanState,
    cashFocusRequester: FocusRequester,
    viewModel:          PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // This follows the same rule as onKodeKeyboardNext: an empty code moves to cash only when the
    // cart already has items.
    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
        cashFocusRequester.requestFocus()
    } else {
        addFromKodeInput(viewModel)
    }
}
