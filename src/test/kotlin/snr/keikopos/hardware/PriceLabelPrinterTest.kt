/*
 * Prints price labels on 58 mm and 80 mm paper and checks the lines that are written. No line may
 * be wider than the paper's column count, and each copy carries the store, name, price and code.
 * The product name is wrapped by words. Settings flow in through the SessionManager singleton
 * (store and printer name) and AppSettingService (layout and paper width) before PriceLabelPrinter
 * is built.
 */
package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.stubs.PerangkatStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PriceLabelPrinterTest {
    @Test
    fun labelHargaSelebarKertasDenganNamaDibungkusDanSalinanSesuaiQty() {
        folderKerjaUji()
        val sesi = SessionManager.getInstance()
        sesi.setStoreName("TOKO MAJU JAYA")
        val app = AppSettingService()
        app.setPriceLabelLayout(PriceLabelLayoutSettings(showStore = true, showCode = true))
        // Paper width in mm paired with the column count a line may not exceed: 58 mm allows 32
        // columns and 80 mm allows 48.
        for ((mm, cpl) in listOf(58 to 32, 80 to 48)) {
            sesi.printerName = "Label $mm"
            app.setPriceLabelPaperMm(mm)
            val nama = "Sabun Mandi Cair Wangi Melati Ukuran Keluarga Hemat Sekali"
            // A quantity of 2 means two copies, and print returns the number of labels sent, so it
            // returns 2.
            val terkirim = PriceLabelPrinter(app).print(listOf(PriceLabelItem(nama, 15000.0, "8991234567890", 2)))
            assertEquals(2, terkirim)

            val baris = barisTercetak("Label $mm")
            val isi = baris.filter { it.isNotBlank() }
            assertTrue(baris.all { it.length <= cpl }, "baris melebihi $cpl kolom: $baris")
            assertEquals(2, isi.count { it.trim() == "Rp15.000" })
            assertEquals(2, isi.count { it.trim() == "8991234567890" })
            assertEquals(2, isi.count { it.trim() == "TOKO MAJU JAYA" })
            // Nama dibungkus per kata ke beberapa baris; disambung lagi sama dengan nama aslinya.
            val label = isi.dropWhile { it.trim() != "TOKO MAJU JAYA" }.drop(1).takeWhile { it.trim() != "Rp15.000" }
            assertTrue(label.size > 1)
            assertEquals(nama, label.joinToString(" ") { it.trim() })
        }
        // Tanpa printer tidak ada yang dikirim.
        sesi.printerName = ""
        assertEquals(0, PriceLabelPrinter(app).print(listOf(PriceLabelItem("A", 1.0, "1", 1))))
        assertTrue(!PerangkatStandIn.berkas("").exists())
    }
}
