/*
 * Prints price labels as plain ESC/POS text on the receipt printer. susun turns one item into
 * lines, each flagged as normal or double size, using the label layout and paper width from
 * AppSettingService. pratinjau joins those lines for an on-screen preview, while print wraps
 * double-size lines in size commands, repeats each label qty times and ends the batch with one
 * cut. Settings are read again on every call, so changes apply without creating a new object.
 */
package snr.keikopos.hardware

import kotlinx.serialization.Serializable
import snr.keikopos.data.AppSettingService

/** Satu barang di antrean label harga, dicetak [qty] kali. */
data class PriceLabelItem(
    val nama: String,
    val harga: Double,
    val kode: String,
    val qty: Int,
)

/** Isi label harga ESC/POS: nama toko, kode barang, harga dua kali besar, jarak antar label (baris). */
@Serializable
data class PriceLabelLayoutSettings(
    val showStore: Boolean = true,
    val showCode: Boolean = true,
    val hargaBesar: Boolean = true,
    val jarakBaris: Int = 1,
)

/**
 * Label harga di printer struk (ESC/POS) selebar kertas label harga di pengaturan
 * (58 mm = 32 kolom, 80 mm = 48 kolom), memakai printer struk.
 */
class PriceLabelPrinter(private val appSetting: AppSettingService) {
    /** Nama printer yang mencetak label harga ESC/POS. */
    fun printerLabelHarga(): String = appSetting.getPrinterName().orEmpty()

    /** Teks tiap label (satu per barang) seperti yang dicetak, tanpa kode ESC. */
    fun pratinjau(items: List<PriceLabelItem>): List<String> =
        items.map { item -> susun(item).joinToString("\n") { (teks, besar) -> if (besar) tengah(teks, kolom()) else teks } }

    /**
     * Cetak label tiap barang sebanyak qty-nya, diakhiri potong kertas. Hasilnya jumlah label yang
     * dikirim; 0 bila printer belum diatur atau tidak ada label.
     */
    fun print(items: List<PriceLabelItem>): Int {
        val printer = printerLabelHarga()
        // Negative quantities count as zero, so a list whose quantities are all zero or below
        // prints nothing and returns 0.
        val jumlah = items.sumOf { it.qty.coerceAtLeast(0) }
        if (printer.isBlank() || jumlah == 0) return 0
        // jarakBaris is the number of extra newlines after each label: 1 gives one, and a negative
        // value gives none.
        val jarak = "\n".repeat(appSetting.getPriceLabelLayout().jarakBaris.coerceAtLeast(0))
        val sb = StringBuilder(EscPos.INIT)
        items.forEach { item ->
            val label = susun(item).joinToString("") { (teks, besar) ->
                if (besar) EscPos.BESAR + tengah(teks, kolom() / 2) + EscPos.NORMAL + "\n" else teks + "\n"
            }
            repeat(item.qty.coerceAtLeast(0)) { sb.append(label).append(jarak) }
        }
        // Three newlines carry the last label past the cutter before the single cut for the whole
        // batch.
        sb.append("\n\n\n").append(EscPos.POTONG)
        kirimKePerangkat(printer, EscPos.bytes(sb.toString()))
        return jumlah
    }

    private fun kolom() = kolomStruk(appSetting.getPriceLabelPaperMm())

    /**
     * Baris satu label (teks, besar?): teks biasa sudah ditengahkan selebar kertas; baris harga
     * besar ditengahkan saat dicetak, pada separuh kolom karena tiap hurufnya dua kali lebar.
     */
    private fun susun(item: PriceLabelItem): List<Pair<String, Boolean>> {
        val layout = appSetting.getPriceLabelLayout()
        val cpl = kolom()
        val baris = mutableListOf<Pair<String, Boolean>>()
        if (layout.showStore) appSetting.getStoreName().takeIf { it.isNotBlank() }?.let { baris += tengah(it, cpl) to false }
        bungkus(item.nama, cpl).forEach { baris += tengah(it, cpl) to false }
        val harga = "Rp" + rupiah(item.harga)
        // The big price line is not centred here, because print and pratinjau each centre it for
        // their own width.
        baris += if (layout.hargaBesar) harga to true else tengah(harga, cpl) to false
        if (layout.showCode) baris += tengah(item.kode, cpl) to false
        // A full-width dashed line marks the boundary between labels.
        baris += "-".repeat(cpl) to false
        return baris
    }
}
