/*
 * Prints sales receipts and prepaid and postpaid electricity receipts on the session's receipt
 * printer. Each public method passes a body to cetak. cetak writes the store header, runs the body
 * on a StrukBuilder, adds the promo text and thanks, and lets tutup feed and cut before sending
 * the bytes. Width follows session.printerWidth through kolomStruk, and nothing is built when no
 * printer name is set.
 */
package snr.keikopos.hardware

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.ReceiptData
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Struk kasir ke printer struk sesi: teks ESC/POS selebar kertas (58 mm = 32 kolom,
 * 80 mm = 48 kolom), dipotong bila printer mendukung autocut. Tanpa printer tidak ada yang dicetak.
 */
class ReceiptService(private val session: SessionManager = SessionManager.getInstance()) {
    /** Waktu sekarang untuk kepala struk, "dd-MM-yyyy HH:mm". */
    @get:JvmName("currentDateTimeStrValue")
    val currentDateTimeStr: String
        get() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))

    /**
     * The JvmName on the property frees this JVM name for the function; both return the time at
     * the moment of the call.
     */
    fun getCurrentDateTimeStr(): String = currentDateTimeStr

    /**
     * Struk penjualan: kepala toko dari [data] (bila kosong dari sesi), nama barang dibungkus selebar
     * kertas, lalu "qty x harga" dan totalnya rata kanan; rincian, total tagihan dan pembayaran.
     */
    fun printReceipt(data: ReceiptData) = cetak(data.storeName, data.storeAddress, data.storePhone) { s ->
        if (data.storeNpwp.isNotBlank()) s.tengah("NPWP ${data.storeNpwp}")
        if (data.isReprint) s.tengah("** CETAK ULANG **")
        // A blank transaction date falls back to the current time.
        s.garis().info("No", data.invoiceId).info("Tanggal", data.tanggal.ifBlank { currentDateTimeStr })
        s.info("Kasir", data.kasir).info("Pelanggan", data.customerNama).garis()
        data.items.forEach { item ->
            bungkus(item.namaBarang, s.cpl).forEach { s.baris(it) }
            // Free items show "GRATIS" instead of the line total.
            s.kiriKanan("  ${item.qty} x ${rupiah(item.harga)}", if (item.isFree) "GRATIS" else rupiah(item.total))
            if (item.diskon > 0) s.baris("  Disc ${rupiah(item.diskon)}")
        }
        // The summary sums item quantities, e.g. two lines with qty 3 and 1 print "2 item, qty 4".
        s.garis().baris("${data.items.size} item, qty ${data.items.sumOf { it.qty }}")
        s.kiriKanan("Subtotal", rupiah(data.subtotal))
        // The percentage is added to the label only when it is positive, e.g. "Diskon 10%", and
        // the amount prints with a leading minus.
        if (data.diskon > 0) s.kiriKanan("Diskon" + if (data.diskonPersen > 0) " ${angkaQty(data.diskonPersen)}%" else "", "-" + rupiah(data.diskon))
        if (data.isCompanyPkp && data.dpp > 0) s.kiriKanan("DPP", rupiah(data.dpp))
        if (data.pajakDaerah > 0) s.kiriKanan("Pajak Daerah", rupiah(data.pajakDaerah))
        if (data.service > 0) s.kiriKanan("Service", rupiah(data.service))
        // grandTotalAkhir is printed when it is positive; otherwise grandTotal is printed.
        s.garis().perintah(EscPos.TEBAL).kiriKanan("TOTAL", rupiah(data.grandTotalAkhir.takeIf { it > 0 } ?: data.grandTotal)).perintah(EscPos.TIPIS)
        if (data.tunai > 0) s.kiriKanan("Tunai", rupiah(data.tunai))
        if (data.kartu > 0) s.kiriKanan("Kartu", rupiah(data.kartu))
        // Change prints whenever either the cash or the card amount is positive.
        if (data.tunai > 0 || data.kartu > 0) s.kiriKanan("Kembali", rupiah(data.kembalian))
    }

    /** Struk token listrik prabayar; SN "token/nama/tarif/daya/kwh" dipecah, token dikelompokkan 4 digit. */
    fun printPlnPrepaidReceipt(item: MopulPrepaidModel) = cetak { s ->
        s.perintah(EscPos.TEBAL).tengah("STRUK PEMBELIAN").tengah("LISTRIK PRABAYAR").perintah(EscPos.TIPIS).garis()
        s.info("No. Meter/ID", item.tujuan).info("Produk", item.code).info("Tanggal", item.tglTrx ?: currentDateTimeStr)
        s.info("Ref", item.refId).info("Status", item.status)
        // The SN is split on '/' and each part trimmed. The first part is the token; the rest
        // print one per line, skipping empty parts.
        val bagian = item.sn.orEmpty().split('/').map { it.trim() }
        bagian.drop(1).filter { it.isNotEmpty() }.forEach { s.baris(it) }
        s.garis().tengah("TOKEN")
        // Whitespace is removed from the token before grouping, e.g. "12345678 9012" becomes "1234
        // 5678 9012". An empty SN leaves a blank token line.
        s.perintah(EscPos.TEBAL).tengah(bagian.first().filter { !it.isWhitespace() }.chunked(4).joinToString(" ")).perintah(EscPos.TIPIS)
    }

    /** Struk pembayaran tagihan pascabayar: rincian tagihan, denda, admin dan total. */
    fun printPostpaidReceipt(item: MopulPostpaidModel) = cetak { s ->
        s.perintah(EscPos.TEBAL).tengah("STRUK PEMBAYARAN TAGIHAN").perintah(EscPos.TIPIS).garis()
        s.info("Produk", item.code).info("ID Pel", item.hp).info("Nama", item.trName).info("Periode", item.period)
        // The date falls back from the payment date to the creation date to now.
        s.info("Lembar", item.lembar).info("Tanggal", item.tglBayar ?: item.createdAt ?: currentDateTimeStr)
        s.info("Ref", item.refId).info("No. Ref", item.noref).garis()
        s.kiriKanan("Tagihan", rupiah(item.nominal ?: 0.0))
        if ((item.denda ?: 0.0) > 0) s.kiriKanan("Denda", rupiah(item.denda ?: 0.0))
        s.kiriKanan("Admin", rupiah(item.admin ?: 0.0))
        // The total shows sellingPrice, else price, else 0.
        s.perintah(EscPos.TEBAL).kiriKanan("TOTAL BAYAR", rupiah(item.sellingPrice ?: item.price ?: 0.0)).perintah(EscPos.TIPIS)
    }

    /** Kepala toko (bawaan dari sesi), [isi], catatan promo, lalu potong; dikirim ke printer struk sesi. */
    private fun cetak(toko: String = "", alamat: String = "", telepon: String = "", isi: (StrukBuilder) -> Unit) {
        val printer = session.printerName
        // Returning here means neither the header nor the body lambda runs when no printer is
        // configured.
        if (printer.isBlank()) return
        val s = StrukBuilder(kolomStruk(session.printerWidth.toIntOrNull() ?: 58)).perintah(EscPos.INIT)
        // Empty arguments take the session's store name, address and phone, and a value still
        // blank after that is left out.
        toko.ifBlank { session.storeName }.takeIf { it.isNotBlank() }?.let { s.perintah(EscPos.TEBAL).tengah(it).perintah(EscPos.TIPIS) }
        alamat.ifBlank { session.storeAddress }.takeIf { it.isNotBlank() }?.let { s.tengah(it) }
        telepon.ifBlank { session.storePhone }.takeIf { it.isNotBlank() }?.let { s.tengah("Telp. $it") }
        isi(s)
        s.garis()
        // A new AppSettingService is created on each print, so a change to the promo text shows on
        // the next receipt.
        AppSettingService().promoText.takeIf { it.isNotBlank() }?.let { s.tengah(it) }
        s.tengah("Terima kasih")
        tutup(s)
        kirimKePerangkat(printer, EscPos.bytes(s.teks()))
    }

    /** Baris kosong (pengaturan POS line feed, minimal 3 agar lewat pisau) lalu potong bila autocut. */
    private fun tutup(s: StrukBuilder) {
        // Three lines are always added to the configured count, e.g. posLf 2 gives 5, and a
        // negative value counts as 0.
        repeat(AppSettingService().posLf.coerceAtLeast(0) + 3) { s.baris() }
        // Without autocut support no cut command is sent and the paper only feeds.
        if (session.printerSupportAutocut) s.perintah(EscPos.POTONG)
    }
}
