// STAND-IN for the cashier devices: receipt, label and barcode printers, the pole display and the
// cash drawer (kicked through the receipt printer). No device is driven. Every job the program
// sends is written byte for byte as sent: raw jobs (ESC/POS, TSPL, SBPL, pole text) are appended
// to <user.dir>/perangkat/<device name>.txt; a job that is an image for a printer driver becomes
// its own file <device name>-<n>.png. A run reads those files to see what reached the device.
package snr.keikopos.stubs

import java.io.File

object PerangkatStandIn {
    /** Printer that this stand-in offers in printer lists besides the system's print services. */
    const val PRINTER = "Printer Stand-in"

    /** Folder of the device files, under the working folder. */
    fun folder(): File = File(System.getProperty("user.dir") ?: ".", "perangkat")

    /** The text file of device [nama]. */
    fun berkas(nama: String): File = File(folder(), namaBerkas(nama) + ".txt")

    /** Receives one raw job for device [nama] and appends it to the device's file. */
    @Synchronized
    fun terima(nama: String, data: ByteArray) {
        val f = berkas(nama)
        f.parentFile.mkdirs()
        f.appendBytes(data)
    }

    /** Receives one PNG image for printer [nama]; each image gets its own numbered file. */
    @Synchronized
    fun terimaGambar(nama: String, png: ByteArray): File {
        folder().mkdirs()
        val n = generateSequence(1) { it + 1 }.first { !File(folder(), "${namaBerkas(nama)}-$it.png").exists() }
        return File(folder(), "${namaBerkas(nama)}-$n.png").also { it.writeBytes(png) }
    }

    private fun namaBerkas(nama: String) = nama.ifBlank { "tanpa-nama" }.replace(Regex("[^A-Za-z0-9._ -]"), "_")
}
