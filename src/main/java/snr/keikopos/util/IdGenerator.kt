/*
 * Builds transaction numbers from a per-type code, the terminal ID, today's date and a counter
 * kept in a properties file in the working folder. Each call loads the file, bumps the counter for
 * its key, drops the counters of other days and writes the whole file back before formatting the
 * number.
 */
package snr.keikopos.util

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Properties
import snr.keikopos.data.SessionManager

/** Jenis transaksi dan awalan nomornya. */
enum class TransactionType(val kode: String) {
    PENJUALAN("FJ"),
    JUAL_ORDER("SO"),
    RETUR_PENJUALAN("RJ"),
    RETUR_PEMBELIAN("RB"),
    JURNAL("JU"),
    SPK("SPK"),
    TRANSFER_STOCK("TS"),
    PECAH_STOCK("PS"),
    STOCK_OPNAME("OP"),
    KAS_MASUK("KM"),
    KAS_KELUAR("KK"),
    BIAYA_OPERASIONAL("BO"),
    PENERIMAAN_PIUTANG("PP"),
    PEMBAYARAN_HUTANG("PH"),
    UANG_MUKA_SUPPLIER("UM"),
}

/**
 * Nomor transaksi baru: `<kode>-<terminal>-<yyMMdd><urut 4 digit>`, tanpa bagian terminal bila
 * Terminal ID kosong (mis. `FJ-K1-2608040001`). Urutan dihitung per jenis, per hari, per terminal
 * di `nomor-transaksi.properties` folder kerja; Terminal ID yang unik per perangkat membuat nomor
 * dari perangkat berbeda tidak bentrok.
 */
object IdGenerator {
    private val FORMAT_HARI = DateTimeFormatter.ofPattern("yyMMdd")

    /**
     * The load, increment and store run under this object's lock, so concurrent calls in one
     * process cannot read the same counter.
     */
    @Synchronized
    fun generateTrxNo(type: TransactionType): String {
        val terminal = SessionManager.getInstance().terminalId.trim()
        val hari = LocalDate.now().format(FORMAT_HARI)
        val berkas = File(System.getProperty("user.dir") ?: ".", "nomor-transaksi.properties")
        val urutan = Properties()
        if (berkas.isFile) berkas.inputStream().use { urutan.load(it) }
        val kunci = "${type.kode}.$terminal.$hari"
        // A missing key or a non-numeric value counts as 0, so the first number of a day ends in
        // 0001.
        val berikut = (urutan.getProperty(kunci)?.toIntOrNull() ?: 0) + 1
        // Urutan hari lain tidak dipakai lagi; hanya hari ini yang disimpan.
        urutan.keys.removeIf { !(it as String).endsWith(".$hari") }
        urutan.setProperty(kunci, berikut.toString())
        berkas.absoluteFile.parentFile?.mkdirs()
        berkas.outputStream().use { urutan.store(it, null) }
        val tengah = if (terminal.isEmpty()) "" else "$terminal-"
        // padStart only widens: counter 7 becomes 0007, while 10000 stays five digits.
        return "${type.kode}-$tengah$hari${berikut.toString().padStart(4, '0')}"
    }
}
