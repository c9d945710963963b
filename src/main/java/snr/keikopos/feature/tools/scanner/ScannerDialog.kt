/*
 * Reads a barcode from a desktop scanner that types like a keyboard, or from manual typing, inside
 * a dialog. The input field is focused once on first composition so scanned characters land in it.
 * Both the Enter key and the OK button go through the same `kirim` lambda, which trims, clears and
 * forwards the code.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput

/**
 * Dialog baca barcode. Pemindai desktop bekerja sebagai keyboard: kode masuk ke kolom yang sudah
 * difokuskan lalu Enter; kode juga bisa diketik. Kode yang tidak kosong diserahkan ke [onScan]
 * (bawaan: [onCodeScanned]); dialog ditutup oleh pemanggil.
 */
@Composable
fun ScannerDialog(
    onDismiss: () -> Unit,
    onCodeScanned: (String) -> Unit = {},
    onScan: (String) -> Unit = onCodeScanned,
) {
    // Holds the text currently in the field. `kirim` resets it to empty after every submit.
    var kode by remember { mutableStateOf("") }
    val fokus = remember { FocusRequester() }
    // Kolom dikosongkan tiap kali kode dikirim, jadi dialog yang tetap terbuka siap untuk scan berikutnya.
    val kirim = {
        val k = kode.trim()
        kode = ""
        if (k.isNotEmpty()) onScan(k)
    }
    // Runs once per dialog instance. `runCatching` swallows a failed focus request, for example
    // when the requester is not yet attached, so the dialog still opens and the user can click
    // into the field.
    LaunchedEffect(Unit) { runCatching { fokus.requestFocus() } }
    CustomDialog(
        title = "Scan Barcode",
        icon = Icons.Default.QrCodeScanner,
        confirmText = "OK",
        dismissText = "Batal",
        onConfirm = kirim,
        onDismiss = onDismiss,
    ) {
        // Enter from the scanner triggers `onDone`. Input such as "  ABC " reaches `onScan` as
        // "ABC", and whitespace-only input is dropped.
        CustomInput(
            value = kode,
            onValueChange = { kode = it },
            label = "Arahkan pemindai atau ketik kode",
            focusRequester = fokus,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { kirim() }),
        )
    }
}
