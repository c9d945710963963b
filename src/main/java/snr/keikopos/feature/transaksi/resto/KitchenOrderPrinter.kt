/*
 * Builds a kitchen ticket as ESC/POS text and sends it to a printer named in the settings.
 */
package snr.keikopos.feature.transaksi.resto

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.EscPos
import snr.keikopos.hardware.StrukBuilder
import snr.keikopos.hardware.bungkus
import snr.keikopos.hardware.kirimKePerangkat
import snr.keikopos.hardware.kolomStruk

/**
 * Cetak order dapur untuk [cart]: meja, tipe order, pelayan, lalu "qty x nama" per item dengan
 * catatannya. Dikirim ke printer dapur (pengaturan), atau ke printer struk sesi bila printer dapur
 * kosong; tanpa printer tidak ada yang dicetak.
 */
internal fun printKitchenOrder(cart: List<CartItem>, namaMeja: String?, tipeOrder: String, namaPelayan: String) {
    val app = AppSettingService()
    val session = SessionManager.getInstance()
    val printer = app.kitchenPrinterName.ifBlank { session.printerName }
    if (printer.isBlank()) return
    // A width setting that is not a number falls back to 58 before kolomStruk turns it into
    // characters per line.
    val s = StrukBuilder(kolomStruk(session.printerWidth.toIntOrNull() ?: 58)).perintah(EscPos.INIT)
    s.perintah(EscPos.TEBAL).tengah("ORDER DAPUR").perintah(EscPos.TIPIS).garis()
    s.info("Meja", namaMeja).info("Tipe", tipeOrder).info("Pelayan", namaPelayan)
    s.info("Waktu", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))).garis()
    cart.forEach { item ->
        s.perintah(EscPos.TEBAL)
        bungkus("${item.qty} x ${item.namaBarang}", s.cpl).forEach { s.baris(it) }
        s.perintah(EscPos.TIPIS)
        // Notes are indented two spaces, so they wrap at two characters less than the line width.
        if (item.catatan.isNotBlank()) bungkus("* ${item.catatan}", s.cpl - 2).forEach { s.baris("  $it") }
    }
    s.garis()
    // Feeds kitchenLf blank lines plus three, with negative values counted as zero: a setting of 2
    // gives 5 lines, and -1 gives 3.
    repeat(app.kitchenLf.coerceAtLeast(0) + 3) { s.baris() }
    // The cut command is added only when the session printer supports autocut.
    if (session.printerSupportAutocut) s.perintah(EscPos.POTONG)
    kirimKePerangkat(printer, EscPos.bytes(s.teks()))
}
