/*
 * Shared text layout for receipt-style printouts. kolomStruk maps paper width to columns, and
 * EscPos holds the command strings and the Latin-1 conversion. rupiah and angkaQty format
 * Indonesian numbers, and bungkus, tengah and kiriKanan fit text into a column width. StrukBuilder
 * combines these into one string in which every line is cut to cpl and commands are appended
 * without counting toward the width.
 */
package snr.keikopos.hardware

import java.text.NumberFormat
import java.util.Locale

/** Kolom (karakter) per baris struk untuk lebar kertas [lebarMm]: 80 mm = 48, 58 mm = 32. */
fun kolomStruk(lebarMm: Int): Int = if (lebarMm >= 80) 48 else 32

/** Perintah ESC/POS yang dipakai struk, label harga dan laci kas. */
internal object EscPos {
    const val INIT = "\u001B@"
    const val TEBAL = "\u001BE\u0001"
    const val TIPIS = "\u001BE\u0000"
    /** Huruf dua kali tinggi dan lebar (ESC ! 0x30). */
    const val BESAR = "\u001B!\u0030"
    const val NORMAL = "\u001B!\u0000"
    /** Potong kertas sebagian (GS V 1). */
    const val POTONG = "\u001DV\u0001"
    /** Pulsa laci kas di pin 2: ESC p 0, 50 ms nyala, 500 ms jeda. */
    const val BUKA_LACI = "\u001Bp\u0000\u0019\u00FA"

    /** Teks struk ke byte printer (Latin-1; karakter di luar itu menjadi '?'). */
    fun bytes(teks: String): ByteArray = teks.toByteArray(Charsets.ISO_8859_1)
}

/** Angka rupiah dengan pemisah ribuan titik, tanpa desimal: 15000.0 → "15.000". */
internal fun rupiah(nilai: Double): String =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).apply { maximumFractionDigits = 0 }.format(nilai)

/** Jumlah tanpa ",0" bila bulat: 2.0 → "2", 1.5 → "1,5". */
internal fun angkaQty(nilai: Double): String =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).apply { maximumFractionDigits = 3 }.format(nilai)

/** Pecah [teks] per kata menjadi baris selebar paling banyak [lebar]; kata yang lebih panjang dipotong. */
internal fun bungkus(teks: String, lebar: Int): List<String> {
    val hasil = mutableListOf<String>()
    var baris = ""
    // Runs of whitespace collapse, so "A   B" wraps as "A B".
    for (kata in teks.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
        var sisa = kata
        // A word longer than the width first flushes the pending line, then comes out in
        // full-width slices, and its remainder continues as an ordinary word, e.g. "ABCDEFGHIJ KL"
        // at width 4 gives "ABCD", "EFGH", "IJ", "KL".
        while (sisa.length > lebar) {
            if (baris.isNotEmpty()) { hasil += baris; baris = "" }
            hasil += sisa.take(lebar); sisa = sisa.drop(lebar)
        }
        baris = when {
            baris.isEmpty() -> sisa
            // The 1 counts the joining space.
            baris.length + 1 + sisa.length <= lebar -> "$baris $sisa"
            else -> { hasil += baris; sisa }
        }
    }
    // Empty or all-blank input yields a single empty string, so the result always has at least one
    // line.
    if (baris.isNotEmpty() || hasil.isEmpty()) hasil += baris
    return hasil
}

/** Teks di tengah baris selebar [lebar] (dipotong bila lebih panjang). */
internal fun tengah(teks: String, lebar: Int): String {
    val t = teks.take(lebar)
    // Only left padding is added, e.g. "AB" at width 7 becomes two spaces plus "AB"; the right
    // side is not padded.
    return " ".repeat((lebar - t.length) / 2) + t
}

/** [kiri] rata kiri dan [kanan] rata kanan dalam satu baris; kiri dipotong bila tidak muat. */
internal fun kiriKanan(kiri: String, kanan: String, lebar: Int): String {
    // kiri is cut to leave room for at least one space before kanan, e.g. at width 32 with kanan
    // "15.000", kiri keeps at most 25 characters.
    val k = kiri.take((lebar - kanan.length - 1).coerceAtLeast(0))
    return k + " ".repeat((lebar - k.length - kanan.length).coerceAtLeast(1)) + kanan
}

/** Penyusun teks struk selebar [cpl] kolom; perintah ESC/POS disisipkan lewat [perintah]. */
internal class StrukBuilder(val cpl: Int) {
    private val sb = StringBuilder()
    fun perintah(kode: String) = apply { sb.append(kode) }
    /**
     * Text beyond cpl is cut, not wrapped; text that may run long is wrapped with bungkus first.
     */
    fun baris(teks: String = "") = apply { sb.append(teks.take(cpl)).append('\n') }
    fun garis(c: Char = '-') = baris(c.toString().repeat(cpl))
    /**
     * Long text is wrapped and each resulting line centred.
     */
    fun tengah(teks: String) = apply { bungkus(teks, cpl).forEach { baris(tengah(it, cpl)) } }
    fun kiriKanan(kiri: String, kanan: String) = baris(kiriKanan(kiri, kanan, cpl))
    /** Baris berlabel; dilewati bila [nilai] kosong. */
    fun info(label: String, nilai: String?) = apply { if (!nilai.isNullOrBlank()) bungkus("$label: $nilai", cpl).forEach { baris(it) } }
    fun teks(): String = sb.toString()
}
