package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton

// Summary row with the faktur actions, and the handlers that pass the BG and
// bank field changes to the view model.
@Composable
private fun ReturBeliSummaryRowContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    supplierTerpilih: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap)
    ) {
        // The cancel button shows only while a faktur is picked. Tapping it passes null to the
        // view model, which clears the choice and hides this button again.
        if (state.fakturPotong != null) {
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { viewModel.onFakturPotongSelected(null) },
                contentDescription = "Batalkan pilihan faktur",
                iconSize = 28.dp,
                tooltip = "Batalkan pilihan faktur"
            )
        }
        // Opening the faktur picker only makes sense once a supplier is chosen
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = {
                if (supplierTerpilih) {
                    // With no supplier, the tap does nothing. The button stays visible and
                    // enabled, so the user gets no feedback.
                    viewModel.bukaPilihFaktur()
                }
            },
            contentDescription = "Cari faktur",
            tint = MaterialTheme.colorScheme.primary,
            tooltip = "Cari faktur belum lunas"
        )
    }
}

/**
 * Each handler passes the raw text as typed, including the date fields. Any parsing or checking
 * happens in the view model.
 */
private fun noBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onNoBGChange(text)
}

private fun bankBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onBankBGChange(text)
}

private fun tglBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onTglBGChange(text)
}

private fun jatuhTempoBgChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onJatuhTempoBGChange(text)
}

private fun bankChangeHandler(viewModel: ReturBeliViewModel, text: String) {
    viewModel.onBankChange(text)
}
