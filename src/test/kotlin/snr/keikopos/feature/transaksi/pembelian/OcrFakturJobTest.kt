/*
 * Tests the purchase ViewModel importing invoices, once by OCR over HTTP and once from an Excel
 * file. Each instance picks a free port, starts BacaFakturStandIn on it and moves user.dir to a
 * temp folder; tutup stops the server, closes the database, restores user.dir and deletes the
 * folder. The OCR test feeds the same invoice twice. The first run matches B1 by code and leaves
 * X-99 unmatched with name candidates; after the cashier picks B2, the mapping is stored for the
 * supplier, and a second PembelianViewModel matches both lines on its own. tunggu polls because
 * loading and scanning run asynchronously.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.stubs.ocr.BacaFakturStandIn

/**
 * Baca faktur lewat klien OCR program (ke stand-in layanan baca faktur): baris berkode cocok
 * langsung, baris lain jadi "belum ditemukan" dengan kandidat nama; pilihan kasir diingat
 * (OcrResolver) sehingga faktur berikutnya cocok sendiri.
 */
class OcrFakturJobTest {
    private val folder = Files.createTempDirectory("ocr").toFile()
    private val userDirLama = System.getProperty("user.dir")
    /**
     * Port 0 lets the OS choose a free port; the socket is closed at once so that the server can
     * bind to that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = BacaFakturStandIn.mulai(port)

    init {
        System.setProperty("user.dir", folder.path)
    }

    @AfterTest
    fun tutup() {
        server.stop(0, 0)
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    /**
     * Each item line reads code;name;qty;unit;price and ends with 0; 5 × 12,000 + 2 × 12,000 =
     * 84,000, which matches TOTAL.
     */
    private val faktur = """
        NO: INV-7
        SUPPLIER: PT Manis Jaya
        TOTAL: 84.000
        B1;Gula Pasir;5;PCS;12000;0
        X-99;Minyak Grg;2;PCS;12000;0
    """.trimIndent().toByteArray()

    @Test
    fun bacaFakturMencocokkanBarisDanMengingatPilihanKasir() {
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula Pasir", satuan = "PCS", hpp = 11000.0))
        db.barangDao().upsert(BarangEntity(kode = "B2", nama = "Minyak Goreng 2L", satuan = "PCS", hpp = 11500.0))
        db.upsert(SupplierEntity(kode = "S1", nama = "PT Manis Jaya"))
        // The session sends OCR calls to the local server on the chosen port.
        val sesi = SessionManager.getInstance().apply { muEmail = "uji@toko"; ocrBaseUrl = "http://localhost:$port"; ocrApiKey = "" }
        val rs = RepositorySwitcher(OperationMode.STAND_ALONE)
        val vm = PembelianViewModel(rs, sesi)
        // Waits until the ViewModel has loaded the OCR address and its head shows an empty noTrx
        // before an image is fed.
        tunggu { vm.state.ocrBaseUrl.isNotBlank() && vm.state.beliHead.noTrx == "" }

        vm.onOcrImageCaptured(faktur)
        tunggu { !vm.state.isOcrScanning && vm.state.cartItems.isNotEmpty() }
        // The number on the NO line becomes noTrx, and PT Manis Jaya resolves to supplier S1 by
        // name.
        assertEquals("INV-7", vm.state.beliHead.noTrx)
        assertEquals("S1", vm.state.beliHead.supplier)
        // Only B1 matches by code; X-99 is not an item code, so it is held back in ocrBelumCocok.
        assertEquals(listOf("B1" to 5.0), vm.state.cartItems.map { it.kodeBarang to it.qty })
        val belum = vm.state.ocrBelumCocok.single()
        assertEquals("X-99", belum.barcode)
        // Candidates come from the name: Minyak Grg must list B2, Minyak Goreng 2L.
        assertTrue(belum.kandidat.any { it.kode == "B2" })

        // Kasir mencocokkan baris itu ke B2; pemetaan X-99 → B2 diingat untuk supplier ini.
        vm.cocokkanOcrBelumCocok(0, "B2", "Minyak Goreng 2L", "PCS", 11500.0)
        // Matching row 0 to B2 adds it to the cart with the invoice qty of 2.
        assertEquals(listOf("B1" to 5.0, "B2" to 2.0), vm.state.cartItems.map { it.kodeBarang to it.qty })
        // The resolver row is written in the background, so the test polls for X-99 under S1.
        tunggu { db.ocrResolverDao().selectByOcrAndSupplier("X-99", "S1")?.kodeBarang == "B2" }

        // A new ViewModel on the same switcher and session reads the same invoice; both lines now
        // match, the second through the stored mapping.
        val vm2 = PembelianViewModel(rs, sesi)
        tunggu { vm2.state.ocrBaseUrl.isNotBlank() && vm2.state.beliHead.noTrx == "" }
        vm2.onOcrImageCaptured(faktur)
        tunggu { !vm2.state.isOcrScanning && vm2.state.cartItems.size == 2 }
        assertTrue(vm2.state.ocrBelumCocok.isEmpty())
    }

    @Test
    fun imporExcelMembacaQtyPecahanApaAdanya() {
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula Pasir", satuan = "KG", hpp = 11000.0))
        val vm = PembelianViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), SessionManager.getInstance().apply { muEmail = "uji@toko" })
        tunggu { vm.state.beliHead.noTrx == "" }
        val xlsx = File(folder, "faktur.xlsx")
        // Builds a minimal .xlsx with only sheet1.xml: a header row of inline strings, then row 2
        // with code, name, the numeric qty 1.125 and the price 12000.
        ZipOutputStream(xlsx.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            // 'A' + i gives the cell columns A to D for the four headers.
            z.write(("<worksheet><sheetData><row>" + listOf("Kode", "Nama", "Qty", "Harga").mapIndexed { i, t ->
                "<c r=\"${'A' + i}1\" t=\"inlineStr\"><is><t>$t</t></is></c>" }.joinToString("") + "</row>" +
                "<row><c r=\"A2\" t=\"inlineStr\"><is><t>B1</t></is></c><c r=\"B2\" t=\"inlineStr\"><is><t>Gula Pasir</t></is></c>" +
                "<c r=\"C2\"><v>1.125</v></c><c r=\"D2\"><v>12000</v></c></row></sheetData></worksheet>").toByteArray())
        }
        vm.onExcelFilePicked(xlsx.path)
        tunggu { !vm.state.isOcrScanning && vm.state.cartItems.isNotEmpty() }
        // The qty stays 1.125 and is not rounded to a whole number.
        assertEquals(listOf("B1" to 1.125), vm.state.cartItems.map { it.kodeBarang to it.qty })
    }
}
