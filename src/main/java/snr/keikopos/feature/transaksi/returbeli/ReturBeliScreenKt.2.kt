package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton

// Read and write access to the screen's delegated state holders.

internal var MutableState<Boolean>.showCariSupplier: Boolean
    get() = value
    set(value) {
        // Writing goes through MutableState.value, so composables reading this property recompose
        // when it changes.
        this.value = value
    }


internal var MutableState<Boolean>.showSupplierScanner: Boolean
    get() = value
    set(value) {
        this.value = value
    }


internal var MutableState<Boolean>.fokusSupplier: Boolean
    get() = value
    set(value) {
        this.value = value
    }


internal var MutableState<Set<String>>.kodeDenganBatch: Set<String>
    get() = value
    set(value) {
        this.value = value
    }

@Composable
internal fun RowScope.ReturBeliTopBarAction(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {

    // Help tooltip for this page
    HelpButton(pageTitle = "Retur Pembelian")

    // Both buttons call toggleView, so each one names the view it switches to: new input from the
    // history list, or history from the form.
    if (state.showList) {
        CustomOutlinedButton(
            text = "INPUT BARU",
            icon = Icons.Default.AddCircle,
            onClick = { viewModel.toggleView() },
            helpText = "Buat retur beli baru"
        )
    } else {
        CustomIconButton(
            icon = Icons.AutoMirrored.Filled.List,
            label = "RIWAYAT",
            onClick = { viewModel.toggleView() },
            helpText = "Lihat riwayat retur beli"
        )
    }
}

@Composable
internal fun ReturBeliTitle(state: ReturBeliState) {
    Column {
        Text(
            if (state.showList) "Riwayat Retur Beli" else "Retur Beli",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The transaction number belongs to the retur being entered, so it shows only on the input
        // form.
        if (!state.showList) {
            Text(
                state.returHead.noTrx,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
internal fun ReturBeliBackButton(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBack: () -> Unit
) {
    // From the history list, back returns to the input form through toggleView. onBack leaves the
    // screen only from the form.
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = { if (state.showList) viewModel.toggleView() else onBack() },
        label = "Kembali",
        iconTint = MaterialTheme.colorScheme.primary,
        helpText = "Kembali"
    )
}
