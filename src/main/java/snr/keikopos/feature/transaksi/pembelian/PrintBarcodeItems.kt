/*
 * Turns purchase detail rows into barcode label jobs and sends them as one batch to a new
 * BarcodeLabelPrinter. It looks up each item's price through the barang repository and reports the
 * sent count or the error in a snackbar. Rows without kodeBarang are dropped, and a missing name
 * falls back to the code. If no rows remain, nothing is printed or shown.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.BarcodePrintItem
import snr.keikopos.hardware.LabelSpec
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher

internal suspend fun printBarcodeItems(
    barcodeItems: List<BeliDetailModel>,
    showPrice: Boolean,
    spec: LabelSpec,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher,
    jumlahCetak: Int
) {
    val printItems = barcodeItems.mapNotNull { item ->
        val kode = item.kodeBarang ?: return@mapNotNull null
        val nama = item.namaBarang ?: kode
        // A missing item, a null price or any exception from the lookup gives a price of 0.0, so
        // one failed lookup does not stop the batch.
        val harga = try {
            rs.barangRepository.getBarangByKode(kode)?.harga ?: 0.0
        } catch (_: Exception) { 0.0 }
        // Each row gets jumlahCetak copies, with zero or negative values raised to 1.
        BarcodePrintItem(
            kode,
            nama,
            harga,
            jumlahCetak.coerceAtLeast(1)
        )
    }
    if (printItems.isNotEmpty()) {
        val printer = BarcodeLabelPrinter()
        val sent = printer.printBarcodeItems(printItems, showPrice, spec)
        val msg = if (sent > 0) "$sent label barcode dikirim ke printer"
        else "Cetak gagal: ${printer.lastError ?: "tidak terkirim ke printer"}"
        snackbarHostState.showSnackbar(
            message = msg,
            duration = if (sent > 0) SnackbarDuration.Short else SnackbarDuration.Long
        )
    }
}
