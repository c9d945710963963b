/*
 * Defines the program's fixed accent colors and helpers that derive fill and line shades by
 * setting a fixed alpha on a base color. statusRona maps a status word to one of these accents or
 * to the current Material theme's error or primary color, so it must be called from composition.
 * Example: " lunas " is trimmed and uppercased, then gets successSoft.
 */
package snr.keikopos.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Warna aksen tetap yang dipakai layar (menu, grafik, badge). Satu tampilan untuk seluruh program.

val appPrimary = Color(0xFF1565C0)
/**
 * successSoft and errorSoft also feed the light extra color set in KeikoTheme.
 */
val successSoft = Color(0xFF2E9E5B)
val errorSoft = Color(0xFFD9534F)
val orangeMaterial = Color(0xFFF57C00)
val orangeSoft = Color(0xFFFFA24D)
val neonAqua = Color(0xFF00A7B5)
val violet = Color(0xFF7E57C2)

/** Ejaan lain dari nama warna di atas; pemanggil memakai keduanya. */
@get:JvmName("getSuccessSoftBesar") val SuccessSoft = successSoft
/**
 * Each capitalized alias needs its JvmName because its getter would otherwise compile to the same
 * JVM name as the lowercase property's getter. Both names return the same value.
 */
@get:JvmName("getErrorSoftBesar") val ErrorSoft = errorSoft
@get:JvmName("getOrangeMaterialBesar") val OrangeMaterial = orangeMaterial
@get:JvmName("getNeonAquaBesar") val NeonAqua = neonAqua

/** Latar snackbar per tingkat pesan. */
val toastInfoBg = Color(0xFF37474F)
val toastSuccessBg = Color(0xFF2E7D32)
val toastWarningBg = Color(0xFFEF6C00)
val toastErrorBg = Color(0xFFC62828)

/** Warna primer pratinjau kartu gaya di layar pengaturan. */
val iosLightPrimary = Color(0xFF007AFF)
val iosDarkPrimary = Color(0xFF0A84FF)
val cleanLightPrimary = Color(0xFF1E88E5)
val cleanDarkPrimary = Color(0xFF64B5F6)
val glassLightPrimary = Color(0xFF3F51B5)
val glassPrimary = Color(0xFF8C9EFF)

// Turunan warna: isian (latar) dan garis dibuat dari warna dasar dengan alpha tetap.
// Tersedia sebagai fungsi biasa `isianTegas(c)` dan sebagai ekstensi `c.isianTegas()`.

/** Isian kuat untuk latar kartu/badge. */
fun isianTegas(c: Color): Color = c.copy(alpha = 0.16f)
/**
 * This extension and the plain function would both compile to a static isianTegas(Color), so the
 * JvmName avoids the clash; the other Ext helpers follow suit. copy replaces the alpha instead of
 * multiplying it, so even a translucent base ends at exactly 0.16.
 */
@JvmName("isianTegasExt") fun Color.isianTegas(): Color = isianTegas(this)

/** Isian lembut. */
fun isianLembut(c: Color): Color = c.copy(alpha = 0.10f)
@JvmName("isianLembutExt") fun Color.isianLembut(): Color = isianLembut(this)

/** Isian sangat lembut. */
fun Color.isianSangatLembut(): Color = copy(alpha = 0.05f)

/** Garis tipis pemisah. */
fun garisLembut(c: Color): Color = c.copy(alpha = 0.30f)
@JvmName("garisLembutExt") fun Color.garisLembut(): Color = garisLembut(this)

/** Garis tepi yang jelas terlihat. */
fun garisTegas(c: Color): Color = c.copy(alpha = 0.60f)
@JvmName("garisTegasExt") fun Color.garisTegas(): Color = garisTegas(this)

/** Teks sekunder yang diredupkan. */
fun teksRedup(c: Color): Color = c.copy(alpha = 0.70f)

/** Warna sebuah status dokumen; [ink] dipakai untuk teks dan tepi badge. */
class StatusRona(val ink: Color)

/**
 * Rona untuk teks status (huruf besar/kecil sama saja): deleted/batal merah, hutang/piutang
 * oranye, lunas/aktif/selesai/terkirim hijau, lainnya (mis. OPEN) warna primer.
 */
@Composable
fun statusRona(status: String): StatusRona = StatusRona(
    when (status.trim().uppercase()) {
        "DELETED", "BATAL" -> MaterialTheme.colorScheme.error
        "HUTANG", "PIUTANG" -> orangeMaterial
        "LUNAS", "AKTIF", "SELESAI", "TERKIRIM" -> successSoft
        else -> MaterialTheme.colorScheme.primary
    }
)
