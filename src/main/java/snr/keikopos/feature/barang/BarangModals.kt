/*
 * Each composable here wraps one screen or message in CommonResponsiveSheet and renders nothing
 * while its visible flag is false. The caller owns visibility, so every close path runs the
 * caller's onClose or onDismiss, which must set visible to false. All but BarangAddJenisModal also
 * take the sheet state and the wide-screen flag from the caller. The inner screens get the same
 * close callback as the sheet's dismiss, so their back or close actions and a dismiss of the sheet
 * behave the same.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package snr.keikopos.feature.barang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.master.BarangMultiPriceScreen
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.JenisModel

@Composable
fun BarangAddJenisModal(
    visible: Boolean,
    onClose: () -> Unit,
    onResult: (JenisModel?) -> Unit,
) {
    // Because of this early return, the sheet state below is only remembered while the modal is
    // shown, so it starts fresh each time the modal opens. skipPartiallyExpanded means the sheet
    // opens fully expanded.
    if (!visible) return
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheet,
        isWideScreen = AppState.isWideScreen(),
        fraction = 0.8f,
    ) {
        // The picker is held to 85% of the height the sheet gives it, inside a sheet that itself
        // asks for a 0.8 fraction.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            // A pick goes to onResult unchanged, possibly null, and nothing here closes the modal
            // on a pick, so the caller decides whether to hide it.
            JenisScreen(onBack = onClose, onPick = onResult, refreshBackground = true)
        }
    }
}

@Composable
fun BarangSearchSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    content: @Composable () -> Unit,
) {
    if (!visible) return
    // Only the padded content is given here; width fraction and wide-screen layout are left to the
    // sheet's own defaults.
    CommonResponsiveSheet(visible = true, onDismiss = onDismiss, sheetState = sheetState) {
        Box(Modifier.padding(8.dp)) { content() }
    }
}

/**
 * barangKode is the item code, and hargaJualDasar is the base price that the multi-price
 * tiers are shown against.
 */
@Composable
fun BarangMultiPriceDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    barangKode: String,
    hargaJualDasar: Double,
    onClose: () -> Unit,
) {
    if (!visible) return
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        fraction = 0.6f,
    ) {
        // The base price is passed through untouched so the tier screen can show tiers against it.
        BarangMultiPriceScreen(
            barangKode = barangKode,
            hargaJualDasar = hargaJualDasar,
            onBack = onClose,
        )
    }
}

@Composable
fun BarangCalcHargaDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onClose: () -> Unit,
    onConfirm: (Double, Double) -> Unit,
) {
    if (!visible) return
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        fraction = 0.4f,
    ) {
        // The two Double values from the calculator are forwarded as-is, and confirming does not
        // close the sheet by itself.
        CalculatorHargaScreen(
            onClose = onClose,
            onConfirm = onConfirm,
        )
    }
}

@Composable
fun BarangCalcPPNDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onClose: () -> Unit,
    onConfirm: (Double, Double) -> Unit,
) {
    if (!visible) return
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        fraction = 0.4f,
    ) {
        CalculatorPPNScreen(
            onClose = onClose,
            onConfirm = onConfirm,
        )
    }
}

@Composable
fun BarangUpgradeDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    message: String,
    onUpgrade: () -> Unit,
    onClose: () -> Unit,
) {
    if (!visible) return
    // The wide layout takes 0.5 of the screen and the narrow one 0.9, so the message stays
    // readable on phones.
    val fraction = if (isWideScreen) 0.5f else 0.9f
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        fraction = fraction,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Batas Paket Tercapai", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Button(onClick = onUpgrade) { Text("Upgrade") }
                Spacer(Modifier.width(8.dp))
                // "Nanti" calls the same onClose as a sheet dismiss, so declining and swiping away
                // have the same effect.
                OutlinedButton(onClick = onClose) { Text("Nanti") }
            }
        }
    }
}
