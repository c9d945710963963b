/*
 * Prints labels for one chosen barcode and shows the result in a snackbar, using the same messages
 * and durations as the batch path. The name and price come straight from the choice, with no
 * repository lookup.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.BarcodePrintItem
import snr.keikopos.hardware.LabelSpec

internal suspend fun printSingleBarcode(
    choice: PembelianBarcodeChoice,
    jumlahCetak: Int,
    showPrice: Boolean,
    spec: LabelSpec,
    snackbarHostState: SnackbarHostState
) {
    val printer = BarcodeLabelPrinter()
    // Copies are choice.count times jumlahCetak, and only jumlahCetak is raised to at least 1. For
    // example, count 3 with jumlahCetak 0 gives 3 × 1 = 3 labels.
    val sent = printer.printBarcodeItems(
        listOf(
            BarcodePrintItem(
                choice.barcode,
                choice.nama,
                choice.harga,
                choice.count * jumlahCetak.coerceAtLeast(1)
            )
        ),
        showPrice,
        spec
    )
    val msg = if (sent > 0) "$sent label barcode dikirim ke printer"
    else "Cetak gagal: ${printer.lastError ?: "tidak terkirim ke printer"}"
    snackbarHostState.showSnackbar(
        message = msg,
        duration = if (sent > 0) SnackbarDuration.Short else SnackbarDuration.Long
    )
}
