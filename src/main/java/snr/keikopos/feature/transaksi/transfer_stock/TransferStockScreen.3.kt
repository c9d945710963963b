package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.TransferStockHeadModel

private fun transferStockHistoryListLambda9(urutNaik: MutableState<Boolean>, z: Boolean) {
    urutNaik.value = z
}

private fun pembandingTransferLambda0(it: TransferStockHeadModel): String {
    return it.tanggal
}

private fun pembandingTransferLambda2(it: TransferStockHeadModel): String {
    return it.lokasiAsal
}

private fun pembandingTransferLambda3(it: TransferStockHeadModel): String {
    return it.lokasiTujuan
}

/**
 * A null totalItem stays null. Other values become Double so comparison is numeric.
 */
private fun pembandingTransferLambda4(it: TransferStockHeadModel): Double? {
    return it.totalItem?.toDouble()
}

private fun pembandingTransferLambda5(it: TransferStockHeadModel): String {
    return it.userId
}

private fun transferStockScreenLambda13_0(
    viewModel: TransferStockViewModel,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // The registered cleanup calls viewModel.onDispose() each time this effect leaves composition
    // or restarts.
    return disposableEffectScope.onDispose {
        viewModel.onDispose()
    }
}

@Composable
private fun transferStockScreenLambda19_0_0(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    rowScope: RowScope
) {
    HelpButton("Transfer Stock")
    // The label names the view the button switches to, not the one on screen.
    val toggleLabel: String = if (state.showHistory) "Input" else "Riwayat"
    // Keyed on viewModel, so the click handler keeps one instance across recompositions and is
    // rebuilt only for a new view model.
    val onUiEvent = remember(viewModel) {
        { viewModel.toggleHistory() }
    }
    CustomOutlinedButton(
        text = toggleLabel,
        onClick = onUiEvent,
        leadingIcon = if (state.showHistory) Icons.Default.AddCircle else Icons.AutoMirrored.Filled.List,
        tooltip = "Beralih antara input dan riwayat transfer",
    )
}

private fun transferStockScreenLambda19_0_9_0_0_4_0(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // The picker shows the location name, or its code when it has no name
    val model = state.lokasiModels.firstOrNull { it: LokasiModel ->
        val nama = it.nama
        // The first match wins, so when two locations share a name, the one listed earlier is
        // picked.
        if (nama == null) it.kode == selected else nama == selected
    }
    // Only the code is handed on. A label with no matching location leaves the current origin
    // unchanged.
    if (model != null) viewModel.onLokasiAsalChange(model.kode)
}

private fun transferStockScreenLambda19_0_9_0_0_8_0(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // The picker shows the location name, or its code when it has no name
    val model = state.lokasiModels.firstOrNull { it: LokasiModel ->
        val nama = it.nama
        if (nama == null) it.kode == selected else nama == selected
    }
    // Only the code is handed on. A label with no matching location leaves the current destination
    // unchanged.
    if (model != null) viewModel.onLokasiTujuanChange(model.kode)
}

private fun transferStockScreenLambda19_0_9_0_0_10_0(viewModel: TransferStockViewModel, it: String) {
    viewModel.onKodeChange(it)
}

@Composable
private fun transferStockScreenLambda19_0_9_0_0_11(
    showScanner: MutableState<Boolean>,
    showCariBarang: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val qrIcon = Icons.Default.QrCode
        // With no keys, this lambda keeps the showScanner holder from the first composition.
        val onUiEvent = remember {
            { transferStockScreenLambda8(showScanner, true) }
        }
        CustomIconButton(
            imageVector = qrIcon,
            onClick = onUiEvent,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        val searchIcon = Icons.Default.Search
        // With no keys, this lambda keeps the showCariBarang holder from the first composition.
        val onUiEvent2 = remember {
            { transferStockScreenLambda5(showCariBarang, true) }
        }
        CustomIconButton(
            imageVector = searchIcon,
            onClick = onUiEvent2,
            contentDescription = "Cari",
            tooltip = "Cari barang"
        )
    }
}

private fun transferStockScreenLambda19_0_9_0_0_15_0(viewModel: TransferStockViewModel, it: String) {
    viewModel.onSatuanChange(it)
}

private fun transferStockScreenLambda19_0_9_0_0_17_0(viewModel: TransferStockViewModel, it: String) {
    // The typed text is ignored. This only moves focus to the quantity field.
    viewModel.focusQty()
}
