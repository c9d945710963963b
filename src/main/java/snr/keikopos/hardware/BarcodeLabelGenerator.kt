package snr.keikopos.hardware

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Code 128: lebar modul garis/spasi berselang-seling, diawali garis. */
internal object Code128 {
    private val POLA = ("212222 222122 222221 121223 121322 131222 122213 122312 132212 221213 221312 231212 " +
        "112232 122132 122231 113222 123122 123221 223211 221132 221231 213212 223112 312131 311222 321122 " +
        "321221 312212 322112 322211 212123 212321 232121 111323 131123 131321 112313 132113 132311 211313 " +
        "231113 231311 112133 112331 132131 113123 113321 133121 313121 211331 231131 213113 213311 213131 " +
        "311123 311321 331121 312113 312311 332111 314111 221411 431111 111224 111422 121124 121421 141122 " +
        "141221 112214 112412 122114 122411 142112 142211 241211 221114 413111 241112 134111 111242 121142 " +
        "121241 114212 124112 124211 411212 421112 421211 212141 214121 412121 111143 111341 131141 114113 " +
        "114311 411113 411311 113141 114131 311141 411131 211412 211214 211232 2331112").split(" ")

    /** Nilai simbol (start, data, checksum, stop): angka genap-panjang memakai set C, selain itu set B. */
    fun simbol(data: String): List<Int> {
        val setC = data.length >= 2 && data.length % 2 == 0 && data.all { it in '0'..'9' }
        val isi = if (setC) data.chunked(2).map { it.toInt() }
        else data.map { c -> if (c.code in 32..126) c.code - 32 else '?'.code - 32 }
        val start = if (setC) 105 else 104
        val cek = (start + isi.withIndex().sumOf { (i, v) -> (i + 1) * v }) % 103
        return listOf(start) + isi + cek + 106
    }

    /** Lebar tiap garis/spasi dalam modul. */
    fun modul(data: String): List<Int> = simbol(data).flatMap { v -> POLA[v].map { it - '0' } }
}

/** Gambar label barcode/harga (8 titik per mm, seperti printer label 203 dpi). */
object BarcodeLabelGenerator {
    /** PNG satu label untuk pratinjau; [hargaTeks] kosong = tanpa harga. */
    fun renderPreviewPng(nama: String, kode: String, hargaTeks: String, storeName: String, spec: LabelSpec): ByteArray =
        png(gambar(nama, kode, hargaTeks, storeName, spec))

    internal fun png(img: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    /** Label: nama toko, nama barang (≤ 2 baris), batang Code 128 + kodenya, harga besar di bawah. */
    internal fun gambar(nama: String, kode: String, hargaTeks: String, storeName: String, spec: LabelSpec): BufferedImage {
        val w = spec.lebarMm * 8
        val h = spec.tinggiMm * 8
        val m = 8
        val img = BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
        g.color = Color.WHITE; g.fillRect(0, 0, w, h); g.color = Color.BLACK
        var y = m
        if (spec.tampilToko && storeName.isNotBlank()) y = teksTengah(g, storeName, Font(Font.SANS_SERIF, Font.BOLD, 14), w, y)
        if (spec.tampilNama && nama.isNotBlank()) {
            val f = Font(Font.SANS_SERIF, Font.PLAIN, 16)
            val perBaris = ((w - 2 * m) / g.getFontMetrics(f).charWidth('n')).coerceAtLeast(1)
            bungkus(nama, perBaris).take(2).forEach { y = teksTengah(g, it, f, w, y) }
        }
        var bawah = h - m
        if (hargaTeks.isNotBlank()) {
            val f = Font(Font.SANS_SERIF, Font.BOLD, (h / 5).coerceIn(14, 48))
            bawah -= g.getFontMetrics(f).height
            teksTengah(g, hargaTeks, f, w, bawah)
        }
        val fKode = Font(Font.MONOSPACED, Font.PLAIN, 12)
        val modul = Code128.modul(kode)
        // 10 modul ruang kosong di kiri dan kanan batang agar terbaca pemindai.
        val lebarModul = ((w - 2 * m) / (modul.sum() + 20)).coerceAtLeast(1)
        val tinggiBatang = (bawah - y - g.getFontMetrics(fKode).height - 2).coerceAtLeast(8)
        var x = (w - modul.sum() * lebarModul) / 2
        modul.forEachIndexed { i, lebar ->
            if (i % 2 == 0) g.fillRect(x, y + 2, lebar * lebarModul, tinggiBatang)
            x += lebar * lebarModul
        }
        teksTengah(g, kode, fKode, w, y + 2 + tinggiBatang)
        g.dispose()
        return img
    }

    /** Tulis [teks] di tengah mulai dari [y] (tepi atas); hasilnya tepi atas baris berikut. */
    private fun teksTengah(g: Graphics2D, teks: String, f: Font, w: Int, y: Int): Int {
        g.font = f
        val fm = g.fontMetrics
        g.drawString(teks, ((w - fm.stringWidth(teks)) / 2).coerceAtLeast(0), y + fm.ascent)
        return y + fm.height
    }
}

/** Gambar PNG/JPEG ke [ImageBitmap] Compose. */
fun ByteArray.decodeToImageBitmap(): ImageBitmap = Image.makeFromEncoded(this).toComposeImageBitmap()
