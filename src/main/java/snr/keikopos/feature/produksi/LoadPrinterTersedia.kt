/*
 * Fills the printer list state with system printers for SPK printing, dropping entries that start
 * with "Error:".
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.hardware.printerManager

/** Muat daftar printer sistem untuk pilihan cetak SPK. */
internal suspend fun loadPrinterTersedia(printerTersedia: MutableState<List<String>>) {
    printerTersedia.value = try {
        printerManager.getAvailablePrinters().filterNot { it.startsWith("Error:") }
    } catch (e: Exception) {
        println("[SPK] daftar printer: ${e.message}")
        emptyList()
    }
}
