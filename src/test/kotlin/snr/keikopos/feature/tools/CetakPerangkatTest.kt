/*
 * Drives the print paths end to end and inspects what reaches the PerangkatStandIn printer file.
 * It covers a raw test print from PrinterTestScreen, printing the whole price-label queue by both
 * label methods on LabelHargaPrintScreen, and printLabels for selected items. Session and
 * AppSettingService printer settings are set in each test before the screen or call runs.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.LabelSpec
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.LabelQueueRepository
import snr.keikopos.stubs.PerangkatStandIn

/** Tes printer, label harga dan label barcode sampai ke berkas stand-in perangkat. */
class CetakPerangkatTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoToolsUji()
    private val app = AppSettingService()

    @AfterTest
    fun tutup() = toko.tutup()

    /**
     * Decoded as ISO-8859-1 so each byte maps to one character; gives an empty string when nothing
     * was printed.
     */
    private fun tercetak() = PerangkatStandIn.berkas(PerangkatStandIn.PRINTER).takeIf { it.exists() }?.readText(Charsets.ISO_8859_1).orEmpty()

    @Test
    fun tesPrinterRawSampaiKeStandIn() {
        SessionManager.getInstance().printerName = PerangkatStandIn.PRINTER
        rule.setContent { PrinterTestScreen().ContentBody {} }
        rule.onNodeWithText("Test RAW/ESC").performClick()
        rule.waitForIdle()
        // The raw test print must leave this text in the printer file.
        assertTrue("KEIKOPOS TEST PRINT RAW" in tercetak())
    }

    @Test
    fun cetakSemuaAntrianLabelHargaMengosongkanAntrian() {
        SessionManager.getInstance().printerName = PerangkatStandIn.PRINTER
        app.barcodePrinterType = PerangkatStandIn.PRINTER
        app.barcodePrinterMode = "TSPL"
        // Queues two copies of B1 as a PRICE label.
        LabelQueueRepository().tambahAtauTambahQty("B1", "Roti Tawar", 12_500.0, 2, "PRICE")
        rule.setContent { LabelHargaPrintScreen().ContentBody {} }
        rule.waitForIdle()
        rule.onNodeWithText("Cetak Semua").performClick()
        // The test waits up to 5 s until the queue has no unprinted entries.
        rule.waitUntil(5_000) { LabelQueueRepository().ambilBelumCetak().isEmpty() }
        // Two copies mean the name appears twice in the printed output.
        assertEquals(2, Regex("Roti Tawar").findAll(tercetak()).count())

        // Metode label barcode: label grafis lewat printer barcode (perintah TSPL).
        LabelQueueRepository().tambahAtauTambahQty("B2", "Susu", 8_000.0, 1, "PRICE")
        // Switching method and then reloading picks up the new B2 entry before printing again.
        rule.onNodeWithText("Label barcode").performClick()
        rule.onNodeWithText("Muat Ulang").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Cetak Semua").performClick()
        rule.waitUntil(5_000) { LabelQueueRepository().ambilBelumCetak().isEmpty() }
        assertTrue("BARCODE" in tercetak() && "B2" in tercetak())
        // The chosen method is kept in AppSettingService as "BARCODE".
        assertEquals("BARCODE", app.getPriceLabelPrintMethod())
    }

    @Test
    fun cetakBarcodeBarangTerpilih() = runBlocking {
        app.barcodePrinterType = PerangkatStandIn.PRINTER
        app.barcodePrinterMode = "SBPL"
        val snackbar = SnackbarHostState()
        // Runs in its own coroutine so the test can poll the snackbar while printLabels is still
        // going; it is cancelled once the message has been read.
        val tugas = launch {
            printLabels(snackbar, mapOf("B1" to (v_BarangModel(kode = "B1", nama = "Roti", harga = 5_000.0) to 2)), true, LabelSpec(), {}, 3)
        }
        // Polls every 10 ms for up to 5 s.
        withTimeout(5_000) { while (snackbar.currentSnackbarData == null) delay(10) }
        // 2 copies times the last argument 3 give the 6 labels in the message.
        assertEquals("6 label dikirim ke printer", snackbar.currentSnackbarData?.visuals?.message)
        tugas.cancel()
        // Read after the job is cancelled; the printer file must contain the sequence asserted
        // here.
        assertTrue("\u001BA" in tercetak())
    }
}
