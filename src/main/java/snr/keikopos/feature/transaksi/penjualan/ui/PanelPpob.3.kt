package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonBuilder
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.buyMopul
import snr.keikopos.feature.transaksi.penjualan.cekSekarang
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.OrangeMaterial

private fun getShowRaw(showRaw: MutableState<Boolean>): Boolean {
    val delegate = showRaw
    return delegate.value
}

private fun setShowRaw(showRaw: MutableState<Boolean>, value: Boolean) {
    showRaw.value = value
}

@Composable
private fun serviceGridButtonUpdate(
    label: String, 
    state: PenjualanState, 
    onClick: () -> Unit, 
    modifier: Modifier, 
    value: String, 
    tooltip: String
): Unit {
    ServiceGridButton(
        label = label,
        state = state,
        onClick = onClick,
        modifier = modifier,
        value = value,
        tooltip = tooltip
    )
    return Unit
}

private fun onNoHpFocusChanged(viewModel: PenjualanViewModel, it: FocusState): Unit {
    val isFocused = it.isFocused
    // Only gaining focus moves the focus target; losing focus leaves it as it was.
    if (isFocused) {
        viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoHp)
    }
    return Unit
}

private fun onNoHpDone(viewModel: PenjualanViewModel, keyboardActions: KeyboardActionScope): Unit {
    // The keyboard Done action on the phone number field starts the purchase directly.
    viewModel.buyMopul()
    return Unit
}

@Composable
private fun ppobSearchButton(viewModel: PenjualanViewModel) {
    val imageVector = Icons.Default.Search
    // Remembering the function reference keeps the same onClick instance across recompositions
    // until viewModel changes.
    val onClick = remember(viewModel) {
        viewModel::searchPpobProduk
    }
    CustomIconButton(
        imageVector = imageVector,
        onClick = onClick,
        contentDescription = "Cari",
        tooltip = "Cari produk PPOB"
    )
}

@Composable
private fun ppobStatusRow(state: PenjualanState, viewModel: PenjualanViewModel) {
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 6.dp)
    val horizontalArrangement = Arrangement.SpaceBetween
    val verticalAlignment = Alignment.CenterVertically
    Row(modifier = modifier, horizontalArrangement = horizontalArrangement, verticalAlignment = verticalAlignment) {
        // isMopulProcessing only switches the wording; the row itself is shown in both cases.
        val statusText = if (state.isMopulProcessing) "Memproses…" else "Pending"
        val labelStyle = MaterialTheme.typography.labelMedium
        Text(
            text = statusText,
            color = OrangeMaterial,
            style = labelStyle
        )
        val imageVector = Icons.AutoMirrored.Filled.OpenInNew
        // With no reference id there is nothing to query, so the button stays disabled.
        val enabled = state.mopulRefId.isNotBlank()
        val tint = OrangeMaterial
        val contentDescription = "Cek Sekarang"
        val tooltip = "Tanya status ke Server Pulsa sekarang juga (1 panggilan) — PLN/pascabayar yang sukses langsung dicetak"
        // Keyed on state so the callback is rebuilt whenever state changes and reads the current
        // mopulRefId rather than the one captured at first composition. The blank check repeats
        // the enabled rule so cekSekarang never receives an empty reference.
        val onClick = remember(state, viewModel) {
            fun() {
                if (state.mopulRefId.isNotBlank()) {
                    viewModel.cekSekarang(state.mopulRefId)
                }
            }
        }
        CustomIconButton(
            imageVector = imageVector,
            onClick = onClick,
            contentDescription = contentDescription,
            tint = tint,
            enabled = enabled,
            tooltip = tooltip
        )
    }
    return Unit
}

private fun jsonPrettyPrint(builder: JsonBuilder): Unit {
    // Makes a Json built from this builder emit indented, multi-line output.
    builder.prettyPrint = true
    return Unit
}

@Composable
private fun ppobDisplayedText(displayedText: String) {
    val text = displayedText
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // A monospace font gives every character the same width, so indented lines stay aligned.
    val style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
    Text(
        text = text,
        color = color,
        style = style
    )
    return Unit
}
