package snr.keikopos.global

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import java.math.BigDecimal
import java.math.RoundingMode
import snr.keikopos.theme.successSoft

// Angka tampil memakai cara Indonesia: pemisah ribuan '.', desimal ','. Teks isian (nilai yang
// disimpan kolom input) memakai bentuk polos yang dibaca toDoubleOrNull: "15000" atau "1.5".

/** Memberi titik ribuan pada deret angka bulat tanpa tanda, mis. "1234567" -> "1.234.567". */
private fun titikRibuan(angka: String): String =
    angka.reversed().chunked(3).joinToString(".").reversed()

/** Angka Indonesia dengan paling banyak [desimal] angka di belakang koma, nol di akhir dibuang. */
private fun angkaIndonesia(nilai: Double, desimal: Int): String {
    // NaN and infinities have no BigDecimal form, so BigDecimal.valueOf would throw on them; they
    // are shown as "0" instead.
    if (nilai.isNaN() || nilai.isInfinite()) return "0"
    // HALF_UP then stripTrailingZeros: 1500.505 at two digits becomes 1500.51, while 15000.00
    // becomes 1.5E+4. That second case is why toPlainString is needed next to get "15000" back.
    val bd = BigDecimal.valueOf(nilai).setScale(desimal, RoundingMode.HALF_UP).stripTrailingZeros()
    val polos = bd.abs().toPlainString()
    // Only the integer part is grouped. substringAfter with a default of "" gives an empty
    // fraction when there is no '.', so whole numbers get no comma.
    val bulat = polos.substringBefore('.')
    val pecahan = polos.substringAfter('.', "")
    // The sign is read after rounding, so -0.004 at two digits rounds to zero, signum is 0 and no
    // "-0" appears. abs() above keeps the minus out of titikRibuan.
    val tanda = if (bd.signum() < 0) "-" else ""
    return tanda + titikRibuan(bulat) + (if (pecahan.isEmpty()) "" else ",$pecahan")
}

/** Nilai uang tanpa "Rp" (pemanggil menambah sendiri), mis. 15000.0 -> "15.000", 1500.5 -> "1.500,5". */
fun formatCurrency(nilai: Number?): String = angkaIndonesia(nilai?.toDouble() ?: 0.0, 2)
/**
 * The extension carries a JvmName because on the JVM it would otherwise have the same signature as
 * the top-level function with the Number? parameter.
 */
@JvmName("formatCurrencyExt") fun Number?.formatCurrency(): String = formatCurrency(this)

/** Angka tampil (qty, total, persen) dengan paling banyak dua desimal, mis. 12.3 -> "12,3". */
fun formatNumber(nilai: Number?): String = angkaIndonesia(nilai?.toDouble() ?: 0.0, 2)
@JvmName("formatNumberExt") fun Number?.formatNumber(): String = formatNumber(this)

/** Angka bulat dengan titik ribuan, mis. 15000.0 -> "15.000" (dibulatkan ke satuan). */
fun formatThousandSeparator(nilai: Number?): String = angkaIndonesia(nilai?.toDouble() ?: 0.0, 0)
@JvmName("formatThousandSeparatorExt") fun Number?.formatThousandSeparator(): String = formatThousandSeparator(this)

/** Angka tampil untuk isian pengaturan, sama dengan [formatNumber]. */
fun formatDecimal(nilai: Number?): String = formatNumber(nilai)

/** Teks isian polos dari angka: 15000.0 -> "15000", 1.5 -> "1.5" (tanpa pemisah ribuan). */
fun formatInputNumber(nilai: Number?): String {
    val d = nilai?.toDouble() ?: 0.0
    if (d.isNaN() || d.isInfinite()) return "0"
    // Six decimal places bound the plain text, and toPlainString avoids scientific notation:
    // 15000.0 gives "15000", and 1e-7 rounds to "0".
    return BigDecimal.valueOf(d).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
@JvmName("formatInputNumberExt") fun Number?.formatInputNumber(): String = formatInputNumber(this)

/**
 * Membaca angka dari teks isian, polos ("1500.5") maupun bentuk Indonesia ("1.500,5").
 * Koma selalu desimal (titik lalu dianggap pemisah ribuan); lebih dari satu titik berarti
 * pemisah ribuan; satu titik saja adalah desimal. Teks yang tidak terbaca menjadi 0.0.
 */
fun toDoubleLocale(teks: String?): Double {
    // "Rp" and all whitespace are removed first, so "Rp 1.500,5" is read like "1.500,5" and "1
    // 500" like "1500".
    var s = teks.orEmpty().replace("Rp", "").filterNot { it.isWhitespace() }
    // Worked cases: "1.500,5" has a comma, so dots are dropped and the comma becomes the point,
    // giving 1500.5. "1.234.567" has two dots, giving 1234567. "1.500" has one dot and is read as
    // 1.5.
    s = when {
        ',' in s -> s.replace(".", "").replace(',', '.')
        s.count { it == '.' } > 1 -> s.replace(".", "")
        else -> s
    }
    // Anything still unparsable, the empty string included, becomes 0.0 rather than null.
    return s.toDoubleOrNull() ?: 0.0
}
@JvmName("toDoubleLocaleExt") fun String?.toDoubleLocale(): Double = toDoubleLocale(this)

/** Huruf pertama tiap kata besar, sisanya kecil: "budi SANTOSO" -> "Budi Santoso". */
fun toProperCase(teks: String): String =
    teks.split(" ").joinToString(" ") { kata -> kata.lowercase().replaceFirstChar { it.uppercaseChar() } }
@JvmName("toProperCaseExt") fun String.toProperCase(): String = toProperCase(this)

/** "2025-03-01 14:05:30" atau "2025-03-01T14:05" -> "01-03-2025 14:05"; hanya tanggal -> "01-03-2025". */
fun formatDateTimeString(teks: String?): String {
    val s = teks.orEmpty().trim()
    // The pattern is anchored only at the start, so trailing seconds, fractions or zone text are
    // ignored. Text not starting with yyyy-MM-dd is returned trimmed but otherwise unchanged.
    val cocok = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[ T](\d{2}):(\d{2}))?""").find(s) ?: return s
    // Unmatched optional groups destructure as empty strings, which is how the date-only case is
    // recognised below.
    val (th, bl, tg, jam, mnt) = cocok.destructured
    return "$tg-$bl-$th" + if (jam.isNotEmpty()) " $jam:$mnt" else ""
}
@JvmName("formatDateTimeStringExt") fun String?.formatDateTimeString(): String = formatDateTimeString(this)

/**
 * Indexed by month number minus one.
 */
private val BULAN_SINGKAT = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

/** Tanggal cara Indonesia dari "yyyy-MM-dd...", mis. "2025-12-31" -> "31 Des 2025"; selain itu apa adanya. */
fun formatDateStringRegional(teks: String): String {
    val cocok = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(teks.trim()) ?: return teks
    val (th, bl, tg) = cocok.destructured
    // Month numbers outside 01..12, such as "00" or "13", find no entry, and the original text is
    // returned untouched.
    val bulan = BULAN_SINGKAT.getOrNull(bl.toInt() - 1) ?: return teks
    return "$tg $bulan $th"
}

/**
 * Menampilkan teks isian polos dengan pemisah ribuan '.' dan desimal ',' tanpa mengubah nilai
 * yang disimpan: "1234567.5" tampil "1.234.567,5". Teks yang bukan angka tampil apa adanya.
 */
class ThousandSeparatorTransformation : VisualTransformation {
    /**
     * Text that is not an optional minus, digits and at most one '.' or ',' fraction is shown
     * unchanged with identity offsets.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val asli = text.text
        val cocok = Regex("""^(-?)(\d*)([.,]\d*)?$""").find(asli)
            ?: return TransformedText(text, OffsetMapping.Identity)
        val (tanda, bulat, pecahan) = cocok.destructured
        val tampil = StringBuilder(tanda)
        // keTampil[i] = posisi di teks tampil untuk posisi i di teks asli.
        val keTampil = IntArray(asli.length + 1)
        for (i in tanda.indices) keTampil[i] = i
        bulat.forEachIndexed { i, c ->
            if (i > 0 && (bulat.length - i) % 3 == 0) tampil.append('.')
            keTampil[tanda.length + i] = tampil.length
            tampil.append(c)
        }
        pecahan.forEachIndexed { i, c ->
            keTampil[tanda.length + bulat.length + i] = tampil.length
            // The separator is shown as ',' whether '.' or ',' was typed; the digits after it are
            // copied with no grouping.
            tampil.append(if (i == 0) ',' else c)
        }
        keTampil[asli.length] = tampil.length
        val keAsli = IntArray(tampil.length + 1)
        var j = 0
        // Each display position maps to the first stored position whose display position is not
        // smaller. Worked on "1234": keTampil is [0,2,3,4,5], so display positions 1 and 2, on
        // either side of the dot, both map back to stored position 1.
        for (t in 0..tampil.length) {
            while (j < asli.length && keTampil[j] < t) j++
            keAsli[t] = j
        }
        return TransformedText(AnnotatedString(tampil.toString()), object : OffsetMapping {
            // Offsets are clamped so a caret outside the text cannot index past either array.
            override fun originalToTransformed(offset: Int) = keTampil[offset.coerceIn(0, asli.length)]
            override fun transformedToOriginal(offset: Int) = keAsli[offset.coerceIn(0, tampil.length)]
        })
    }

    /**
     * All instances compare equal because the class holds no state, so a new instance on each
     * recomposition is not seen as a changed transformation.
     */
    override fun equals(other: Any?) = other is ThousandSeparatorTransformation
    override fun hashCode() = javaClass.hashCode()
}

/**
 * Teks isian untuk sebuah angka beserta penangan perubahannya. Teks yang diketik disimpan apa
 * adanya (polos, tanpa pemisah ribuan); tiap perubahan yang terbaca sebagai angka diteruskan ke
 * [onChange]. Bila [nilai] berubah dari luar, teks diganti dengan bentuk polos nilai itu.
 */
@Composable
fun ingatTeksAngka(nilai: Double, onChange: (Double) -> Unit): Pair<String, (String) -> Unit> {
    // Remembered once. Later changes of nilai reach the screen through tampil below rather than by
    // resetting this state.
    var teks by remember { mutableStateOf(formatInputNumber(nilai)) }
    // Typed text is kept while it still parses to nilai, so partial forms survive. Typing "1."
    // reports 1.0, nilai becomes 1.0, and "1." stays on screen; "" also stays because it counts as
    // 0.0. A different nilai set from outside shows its plain form instead.
    val tampil = if ((teks.toDoubleOrNull() ?: 0.0) == nilai) teks else formatInputNumber(nilai)
    // Keyed on onChange, so a new callback produces a new handler rather than calling the old one.
    val ubah: (String) -> Unit = remember(onChange) {
        { baru ->
            val bersih = baru.replace(',', '.').filter { it.isDigit() || it == '.' }
            // Edits that leave no valid number, such as a second point in "1.2.3", are ignored, so
            // neither the text nor the caller changes.
            if (bersih.isEmpty() || bersih.toDoubleOrNull() != null) {
                teks = bersih
                // Empty text is reported to the caller as 0.0.
                onChange(bersih.toDoubleOrNull() ?: 0.0)
            }
        }
    }
    return tampil to ubah
}

/** Arah aliran uang sebuah komponen kas. */
enum class ArahUang { MASUK, KELUAR, NETRAL }

/** Warna nilai uang menurut arahnya: masuk hijau, keluar merah, netral warna teks biasa. */
@Composable
fun warnaUang(arah: ArahUang): Color = when (arah) {
    ArahUang.MASUK -> successSoft
    ArahUang.KELUAR -> MaterialTheme.colorScheme.error
    ArahUang.NETRAL -> MaterialTheme.colorScheme.onSurface
}
