package snr.keikopos.hardware

import kotlinx.serialization.json.Json
import snr.keikopos.data.AppSettingService
import java.awt.image.BufferedImage

/** Barang yang dicetak labelnya sebanyak [qty]. */
data class BarcodePrintItem(
    val kode: String,
    val nama: String,
    val harga: Double,
    val qty: Int,
)

/**
 * Printer label barcode dari pengaturan: nama ([AppSettingService.barcodePrinterType]), lebar
 * gulungan (mm) dan mode. Mode "SBPL" = bahasa printer SATO, "DRIVER" = gambar lewat driver,
 * selain itu perintah TSPL.
 */
class BarcodeLabelPrinter(private val appSetting: AppSettingService = AppSettingService()) {
    /** Alasan pencetakan terakhir gagal; null bila berhasil. */
    var lastError: String? = null
        private set

    /** Tata letak label harga grafis yang disimpan editor label gondola. */
    val priceLabelImageSpec: LabelSpec
        get() = appSetting.getItem(KUNCI_SPEC_LABEL_HARGA)
            ?.let { runCatching { json.decodeFromString<LabelSpec>(it) }.getOrNull() }
            ?: LabelSpec(lebarMm = 60, tinggiMm = 30, tampilToko = true)

    internal fun simpanPriceLabelImageSpec(spec: LabelSpec) =
        appSetting.setItem(KUNCI_SPEC_LABEL_HARGA, json.encodeToString(spec))

    /**
     * Cetak label tiap barang sebanyak qty-nya, [LabelSpec.kolom] label per baris. Hasilnya jumlah
     * label yang dikirim; 0 bila printer belum diatur atau pengiriman gagal (lihat [lastError]).
     */
    fun printBarcodeItems(items: List<BarcodePrintItem>, showPrice: Boolean, spec: LabelSpec): Int {
        val printer = appSetting.barcodePrinterType.orEmpty()
        if (printer.isBlank()) { lastError = "Printer barcode belum diatur."; return 0 }
        val label = items.flatMap { item -> List(item.qty.coerceAtLeast(0)) { item } }
        if (label.isEmpty()) { lastError = "Tidak ada label untuk dicetak"; return 0 }
        val toko = appSetting.getStoreName()
        val mode = appSetting.barcodePrinterMode.uppercase()
        return try {
            label.chunked(spec.kolom.coerceAtLeast(1)).forEach { baris ->
                when {
                    "SBPL" in mode -> kirimKePerangkat(printer, EscPos.bytes(sbpl(baris, showPrice, spec, toko)))
                    "DRIVER" in mode -> gambarKePerangkat(printer, BarcodeLabelGenerator.png(gambarBaris(baris, showPrice, spec, toko)))
                    else -> kirimKePerangkat(printer, EscPos.bytes(tspl(baris, showPrice, spec, toko)))
                }
            }
            lastError = null
            label.size
        } catch (e: Exception) {
            lastError = e.message ?: e.toString()
            0
        }
    }

    private fun hargaTeks(item: BarcodePrintItem, showPrice: Boolean) =
        if (showPrice && item.harga > 0.0) "Rp" + rupiah(item.harga) else ""

    private fun xLabel(kol: Int, spec: LabelSpec) = kol * (spec.lebarMm + spec.jarakMm) * 8

    /** Satu baris label dalam TSPL (8 titik/mm); teks dan batang diletakkan dari atas ke bawah. */
    private fun tspl(baris: List<BarcodePrintItem>, showPrice: Boolean, spec: LabelSpec, toko: String) = buildString {
        val kertas = appSetting.barcodePrinterWidth.coerceAtLeast(spec.lebarMm)
        append("SIZE $kertas mm,${spec.tinggiMm} mm\r\nGAP ${spec.jarakMm} mm,0 mm\r\nDIRECTION 1\r\nCLS\r\n")
        baris.forEachIndexed { kol, item ->
            val x = xLabel(kol, spec) + 8
            val maks = ((spec.lebarMm * 8 - 16) / 12).coerceAtLeast(1)
            var y = 8
            if (spec.tampilToko && toko.isNotBlank()) { append("TEXT $x,$y,\"1\",0,1,1,\"${aman(toko.take(maks * 3 / 2))}\"\r\n"); y += 16 }
            if (spec.tampilNama) { append("TEXT $x,$y,\"2\",0,1,1,\"${aman(item.nama.take(maks))}\"\r\n"); y += 24 }
            val harga = hargaTeks(item, showPrice)
            val bawah = spec.tinggiMm * 8 - 8 - if (harga.isNotEmpty()) 26 else 0
            val modul = Code128.modul(item.kode).sum()
            val sempit = if (modul * 2 <= spec.lebarMm * 8 - 16) 2 else 1
            append("BARCODE $x,$y,\"128\",${(bawah - y - 24).coerceAtLeast(16)},1,0,$sempit,$sempit,\"${aman(item.kode)}\"\r\n")
            if (harga.isNotEmpty()) append("TEXT $x,$bawah,\"3\",0,1,1,\"$harga\"\r\n")
        }
        append("PRINT 1,1\r\n")
    }

    /** Satu baris label dalam SBPL (SATO): ESC A ... ESC Z, posisi ESC V/ESC H dalam titik. */
    private fun sbpl(baris: List<BarcodePrintItem>, showPrice: Boolean, spec: LabelSpec, toko: String) = buildString {
        val e = "\u001B"
        append("${e}A${e}A1${"%04d".format(spec.tinggiMm * 8)}${"%04d".format(appSetting.barcodePrinterWidth.coerceAtLeast(spec.lebarMm) * 8)}")
        baris.forEachIndexed { kol, item ->
            val x = "%04d".format(xLabel(kol, spec) + 8)
            val maks = ((spec.lebarMm * 8 - 16) / 13).coerceAtLeast(1)
            var y = 8
            if (spec.tampilToko && toko.isNotBlank()) { append("${e}V${"%04d".format(y)}${e}H$x${e}XS${toko.take(maks * 3 / 2)}"); y += 20 }
            if (spec.tampilNama) { append("${e}V${"%04d".format(y)}${e}H$x${e}XM${item.nama.take(maks)}"); y += 28 }
            val harga = hargaTeks(item, showPrice)
            val bawah = spec.tinggiMm * 8 - 8 - if (harga.isNotEmpty()) 30 else 0
            append("${e}V${"%04d".format(y)}${e}H$x${e}BG02${"%03d".format((bawah - y - 24).coerceAtLeast(16))}>H${item.kode}")
            if (harga.isNotEmpty()) append("${e}V${"%04d".format(bawah)}${e}H$x${e}XL$harga")
        }
        append("${e}Q1${e}Z")
    }

    /** Satu baris label sebagai gambar untuk mode driver. */
    private fun gambarBaris(baris: List<BarcodePrintItem>, showPrice: Boolean, spec: LabelSpec, toko: String): BufferedImage {
        val img = BufferedImage(xLabel(spec.kolom.coerceAtLeast(1), spec), spec.tinggiMm * 8, BufferedImage.TYPE_BYTE_BINARY)
        val g = img.createGraphics()
        g.color = java.awt.Color.WHITE; g.fillRect(0, 0, img.width, img.height)
        baris.forEachIndexed { kol, item ->
            g.drawImage(BarcodeLabelGenerator.gambar(item.nama, item.kode, hargaTeks(item, showPrice), toko, spec), xLabel(kol, spec), 0, null)
        }
        g.dispose()
        return img
    }

    /** Tanda kutip di dalam string TSPL diganti agar perintah tidak terputus. */
    private fun aman(teks: String) = teks.replace('"', '\'')

    private companion object {
        const val KUNCI_SPEC_LABEL_HARGA = "price_label_image_spec"
        val json = Json { ignoreUnknownKeys = true }
    }
}
