package snr.keikopos.feature.ppob

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.DialogType

/**
 * Tombol deposit PPOB: saldo diisi dengan transfer ke Server Pulsa menurut petunjuk adminnya;
 * sesudah itu "Cek Saldo" memanggil [onDepositAdded]. Dialog tertutup sendiri begitu saldo
 * berubah ([ppobHash] = hash teks saldo).
 */
@Composable
fun TombolDepositPpob(ppobHash: Int, onDepositAdded: () -> Unit, modifier: Modifier = Modifier) {
    var buka by remember { mutableStateOf(false) }
    LaunchedEffect(ppobHash) { buka = false }
    CustomOutlinedButton("Deposit", { buka = true }, modifier, tooltip = "Cara menambah saldo PPOB")
    if (buka) {
        CustomDialog(
            title = "Deposit PPOB",
            message = "Saldo PPOB ditambah dengan transfer ke rekening Server Pulsa sesuai petunjuk admin Server Pulsa. " +
                "Setelah admin mengonfirmasi, tekan Cek Saldo untuk melihat saldo terbaru.",
            onConfirm = onDepositAdded,
            onDismiss = { buka = false },
            confirmText = "Cek Saldo",
            dismissText = "Tutup",
            type = DialogType.INFO,
        )
    }
}
