/*
 * Checks the Indonesian number formatting used on screen: display text uses dots between thousands
 * and a comma before decimals, input text is plain, and both can be parsed back. The first test
 * runs each formatter on sample values and parses the results back. The second test feeds raw
 * input through ThousandSeparatorTransformation and checks that cursor offsets map both ways.
 */
package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import kotlin.test.Test
import kotlin.test.assertEquals

/** Format angka Indonesia yang dipakai layar: tampil, isian, dan baca balik. */
class FormatAngkaTest {

    @Test
    fun tampilDanBacaBalik() {
        // Label harga: "Rp" + pemisah ribuan; biaya overhead dibaca balik dengan membuang titik.
        assertEquals("15.000", formatThousandSeparator(15000.0))
        // 2,499,999.6 formats to "2.500.000", so the label keeps no decimals and rounds to whole
        // units. Removing the dots then gives 2,500,000.
        assertEquals(2_500_000.0, formatThousandSeparator(2_499_999.6).replace(".", "").toDouble())
        assertEquals("1.234,5", formatNumber(1234.5))
        // The display format keeps at most two decimals, so -12.345 shows as "-12,35". The row
        // above shows that trailing zeros are dropped, since 1234.5 becomes "1.234,5".
        assertEquals("-12,35", formatNumber(-12.345))
        assertEquals("1.500.000", formatCurrency(1_500_000.0))
        // Teks tampil dan teks isian polos sama-sama terbaca kembali ke nilai semula.
        for (x in listOf(0.0, 7.0, 1234.5, 1_500_000.25, 1.125)) {
            assertEquals(x, toDoubleLocale(formatInputNumber(x)))
            assertEquals(x, formatInputNumber(x).toDouble())
        }
        assertEquals(1234.5, toDoubleLocale(formatNumber(1234.5)))
        assertEquals(1_234_567.0, "1.234.567".toDoubleLocale())
    }

    @Test
    fun transformasiRibuanMenjagaPosisiKursor() {
        val t = ThousandSeparatorTransformation()
        val mentah = "1234567.5"
        val hasil = t.filter(AnnotatedString(mentah))
        assertEquals("1.234.567,5", hasil.text.text)
        // Every raw offset, including the one past the last character, must map to the display
        // text and back to the same value. Otherwise the cursor jumps while typing.
        for (o in 0..mentah.length) {
            val tampil = hasil.offsetMapping.originalToTransformed(o)
            assertEquals(o, hasil.offsetMapping.transformedToOriginal(tampil), "offset $o")
        }
        // Kursor di akhir teks mentah tetap di akhir teks tampil.
        assertEquals(hasil.text.length, hasil.offsetMapping.originalToTransformed(mentah.length))
        // Teks yang bukan angka tampil apa adanya.
        assertEquals("abc", t.filter(AnnotatedString("abc")).text.text)
    }
}
