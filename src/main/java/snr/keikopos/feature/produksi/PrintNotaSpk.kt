/*
 * Prints the consignment note for one SPK. It loads the note data by SPK number, applies the
 * current footer and sends it to the given printer, then reports the outcome in a snackbar with a
 * matching toast level. Only success closes the print dialog and clears the selected item; every
 * failure leaves both as they were.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.DokumenTitip
import snr.keikopos.hardware.NotaTitipPrinter
import snr.keikopos.hardware.loadNotaTitipData

/** Cetak nota titip bahan/roll untuk SPK yang dipilih. */
internal suspend fun printNotaSpk(
    cetakSpk: ProductionOrderEntity,
    snackbarHostState: SnackbarHostState,
    notaPrinter: NotaTitipPrinter,
    dokumen: DokumenTitip,
    footerDokumen: MutableState<String>,
    toastLevel: MutableState<ToastLevel>,
    showCetakDialog: MutableState<Boolean>,
    cetakItem: MutableState<ProductionOrderEntity?>,
) {
    try {
        // The footer from state replaces whatever footer the loaded data carried.
        val data = loadNotaTitipData(cetakSpk.noSpk)?.copy(footer = footerDokumen.value)
        // Null data and data with no rows both stop here, before the printer is called.
        if (data == null || data.rows.isEmpty()) {
            // The level is set before showSnackbar, which suspends until the snackbar is
            // dismissed, so it is in place while the message shows.
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Tidak ada bahan/roll untuk dicetak")
            return
        }
        val ok = notaPrinter.print(data, dokumen)
        if (ok) {
            showCetakDialog.value = false
            cetakItem.value = null
            toastLevel.value = ToastLevel.Success
            snackbarHostState.showSnackbar("${dokumen.judul} dikirim ke printer")
        } else {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Printer belum dipilih — pilih printer di layar Cetak ini (atau isi Printer Struk di Pengaturan > Alat Kasir)")
        }
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error cetak: ${e.message}")
    }
}
