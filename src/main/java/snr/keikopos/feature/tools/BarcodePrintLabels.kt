/*
 * Turns the selected products into label print items, sends them to the barcode printer off the
 * main thread and reports the result in a snackbar. The toast level is set before each message so
 * the snackbar can style it, and the printer is built on a new AppSettingService for each call.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.BarcodePrintItem
import snr.keikopos.hardware.LabelSpec
import snr.keikopos.models.v_BarangModel

/** Mode printer barcode yang disimpan ([AppSettingService.barcodePrinterMode]) dan labelnya, sejajar. */
val BARCODE_MODE_VALUES = listOf("TSPL", "SBPL", "DRIVER")
/**
 * Labels are matched to values by index, so both lists must keep the same length and order.
 */
val BARCODE_MODE_LABELS = listOf("TSPL / ESC/POS", "SBPL (SATO)", "Driver (Windows)")

/**
 * Cetak label barcode barang terpilih (kode -> barang dan qty), tiap barang qty × [labelCount]
 * label, lewat [BarcodeLabelPrinter]; hasilnya dilaporkan di [snackbar] dengan level dari [setLevel].
 */
suspend fun printLabels(
    snackbar: SnackbarHostState,
    selectedItems: Map<String, Pair<v_BarangModel, Int>>,
    showPrice: Boolean,
    labelSpec: LabelSpec,
    setLevel: (ToastLevel) -> Unit,
    labelCount: Int,
) {
    // Each product prints qty × labelCount copies, with labelCount floored at 1: qty 3 and
    // labelCount 2 give 6, and labelCount 0 gives 3. A blank name falls back to the code, and a
    // missing price to 0.0.
    val items = selectedItems.values.map { (b, qty) ->
        BarcodePrintItem(b.kode, b.nama.ifBlank { b.kode }, b.harga ?: 0.0, qty * labelCount.coerceAtLeast(1))
    }
    // Nothing is sent to the printer when the selection is empty.
    if (items.isEmpty()) {
        setLevel(ToastLevel.Warning)
        snackbar.showSnackbar("Pilih barang yang akan dicetak")
        return
    }
    val printer = BarcodeLabelPrinter(AppSettingService())
    // Printing runs on Dispatchers.IO and returns the number of labels sent; zero or less counts
    // as failure.
    val jumlah = withContext(Dispatchers.IO) { printer.printBarcodeItems(items, showPrice, labelSpec) }
    if (jumlah > 0) {
        setLevel(ToastLevel.Success)
        snackbar.showSnackbar("$jumlah label dikirim ke printer")
    } else {
        setLevel(ToastLevel.Danger)
        // The failure reason is taken from lastError of this same printer instance.
        snackbar.showSnackbar("Gagal mencetak: ${printer.lastError}")
    }
}
