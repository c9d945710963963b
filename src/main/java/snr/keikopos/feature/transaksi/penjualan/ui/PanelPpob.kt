package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton

// ServiceGridButton draws a category button that is filled when its
// category is the selected one and outlined otherwise.

@Composable
fun ServiceGridButton(
    label: String,
    state: PenjualanState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String = label,
    tooltip: String = "Pilih kategori $label",
) {
    // Selection compares value, not label, so a button's text can differ from the category key it
    // selects; value defaults to label.
    if (state.selectedCategory == value)
        // Both branches pass the same tooltip, so only the button style shows selection.
        CustomButton(label, onClick, modifier, tooltip = tooltip)
    else
        CustomOutlinedButton(label, onClick, modifier, tooltip = tooltip)
}
