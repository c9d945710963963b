/*
 * Lists the available printers and sends raw jobs to them. Text goes through EscPos.bytes and
 * bitmaps get a raster header; both end in kirimKePerangkat, the one function that every printer,
 * pole display and drawer command in this package passes through. The top-level printerManager
 * instance is reachable directly and through getPrinterManager.
 */
package snr.keikopos.hardware

import snr.keikopos.data.SessionManager
import snr.keikopos.stubs.PerangkatStandIn
import javax.print.PrintServiceLookup

/**
 * Akses printer: daftar printer dan pengiriman tugas cetak mentah (teks ESC/POS, bitmap).
 * Semua keluaran perangkat lewat [kirimKePerangkat].
 */
class PrinterManager {
    /** Nama printer sistem (javax.print) ditambah printer stand-in; galat menjadi satu entri "Error: ...". */
    fun getAvailablePrinters(): List<String> = try {
        // Null flavour and null attributes ask javax.print for every installed print service, and
        // PerangkatStandIn.PRINTER is always appended last.
        PrintServiceLookup.lookupPrintServices(null, null).map { it.name } + PerangkatStandIn.PRINTER
    } catch (e: Exception) {
        listOf("Error: ${e.message}")
    }

    /** Izin Bluetooth hanya ada di perangkat seluler; di desktop tidak ada yang diminta. */
    fun requestPermissions() {}

    /** Kirim [text] apa adanya (termasuk kode ESC yang disisipkan pemanggil) ke [printerName]. */
    fun printReceipt(printerName: String, text: String) = kirimKePerangkat(printerName, EscPos.bytes(text))

    /**
     * Cetak [bitmap] (1 bit per titik, baris demi baris) sebagai gambar raster GS v 0 selebar kepala
     * printer dari lebar kertas sesi: 58 mm = 48 byte (384 titik), 80 mm = 72 byte (576 titik).
     */
    fun printBitmap(printerName: String, bitmap: ByteArray) {
        // A paper width of 80 or more uses 72 bytes per row; anything else, including an
        // unparseable setting, uses 48.
        val lebarByte = if ((SessionManager.getInstance().printerWidth.toIntOrNull() ?: 58) >= 80) 72 else 48
        // The height is rounded up, e.g. 1000 bytes at 48 per row gives 21 rows.
        val tinggi = (bitmap.size + lebarByte - 1) / lebarByte
        // ESC @ resets the printer. GS v 0 follows with mode 0, then the width in bytes and the
        // height, each as a low byte and a high byte.
        val kepala = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, lebarByte.toByte(), 0, (tinggi and 0xFF).toByte(), (tinggi shr 8).toByte())
        // copyOf pads the last partial row with zero bytes (blank dots), so the data length equals
        // width times height, e.g. 1000 bytes become 1008.
        kirimKePerangkat(printerName, kepala + bitmap.copyOf(lebarByte * tinggi) + byteArrayOf(0x0A))
    }
}

/** Satu-satunya jalan keluar ke perangkat: perangkat di ujungnya adalah stand-in (lihat stubs/). */
internal fun kirimKePerangkat(nama: String, data: ByteArray) = PerangkatStandIn.terima(nama, data)

/** Gambar PNG untuk printer yang mencetak lewat driver. */
internal fun gambarKePerangkat(nama: String, png: ByteArray) { PerangkatStandIn.terimaGambar(nama, png) }

/**
 * JvmName gives the getter its own JVM name so it does not clash with the getPrinterManager
 * function below.
 */
@get:JvmName("printerManagerValue")
val printerManager: PrinterManager = PrinterManager()

fun getPrinterManager(): PrinterManager = printerManager
