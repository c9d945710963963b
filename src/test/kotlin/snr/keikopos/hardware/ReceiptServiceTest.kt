/*
 * Prints one receipt on 58 mm and 80 mm paper and checks the text that reaches the printer. Each
 * line must fit the column count. A long item name wraps across lines. The qty x price line and
 * the summary rows are padded to exactly the full width, with the amount at the right edge. The
 * width comes from SessionManager.printerWidth as a string of millimetres.
 */
package snr.keikopos.hardware

import snr.keikopos.data.SessionManager
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReceiptServiceTest {
    @Test
    fun strukSelebarKertasDenganNamaDibungkusDanTotalRataKanan() {
        folderKerjaUji()
        val sesi = SessionManager.getInstance()
        val nama = "Kopi Susu Gula Aren Dingin Ukuran Besar Tanpa Es Batu Spesial"
        val data = ReceiptData(
            invoiceId = "TRX-0001", customerNama = "UMUM", kasir = "ani", tanggal = "02-01-2025 10:00",
            storeName = "WARUNG KOPI SENJA", storeAddress = "Jl. Braga No. 5 Bandung",
            items = listOf(
                ReceiptItem(1, "K01", nama, 2, 15000.0, 30000.0),
                ReceiptItem(2, "R02", "Roti Bakar", 1, 12500.0, 12500.0),
            ),
            subtotal = 42500.0, grandTotal = 42500.0, grandTotalAkhir = 42500.0,
            tunai = 50000.0, kembalian = 7500.0,
        )
        for ((mm, cpl) in listOf(58 to 32, 80 to 48)) {
            sesi.printerName = "Struk $mm"
            // ReceiptService reads the width from the session as text, so the millimetre value is
            // converted with toString.
            sesi.printerWidth = mm.toString()
            ReceiptService().printReceipt(data)

            val baris = barisTercetak("Struk $mm")
            assertTrue(baris.all { it.length <= cpl }, "baris melebihi $cpl kolom: $baris")
            // Nama panjang dibungkus per kata; baris qty x harga membawa total baris di tepi kanan.
            val awal = baris.indexOfFirst { nama.startsWith(it.trim()) && it.isNotBlank() }
            // The qty x unit price line follows the wrapped name. The two leading spaces indent it
            // under the name.
            val akhir = baris.indexOfFirst { it.startsWith("  2 x 15.000") }
            assertTrue(akhir - awal > 1)
            assertEquals(nama, baris.subList(awal, akhir).joinToString(" ") { it.trim() })
            // The line is padded to the full width so that the line total, 2 × 15,000 = 30,000,
            // sits against the right edge.
            assertEquals(cpl, baris[akhir].length)
            assertTrue(baris[akhir].endsWith(" 30.000"))
            for ((label, nilai) in listOf("Subtotal" to "42.500", "TOTAL" to "42.500", "Tunai" to "50.000", "Kembali" to "7.500")) {
                // single fails if a label appears more than once, so each summary row is printed
                // exactly once.
                val b = baris.single { it.startsWith("$label ") }
                assertEquals(cpl, b.length)
                assertTrue(b.endsWith(" $nilai"), b)
            }
            assertTrue(baris.any { it.trim() == "WARUNG KOPI SENJA" })
        }
    }
}
