/*
 * Wraps content in the program's Material 3 theme, choosing both the Material color scheme and the
 * extra color set from a single dark flag. The extra colors travel through a static composition
 * local that defaults to the light set when no theme provider is above. Screens read them through
 * KeikoTheme.extraColors.
 */
package snr.keikopos.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import snr.keikopos.global.style.LayoutMode
import snr.keikopos.global.style.StyleVariant

/** Warna tambahan di luar skema Material 3, dibaca lewat [KeikoTheme.extraColors]. */
@Immutable
class KeikoExtraColors(
    val success: Color,
    val errorSoft: Color,
    val orangeMaterial: Color,
    val textDefault: Color,
    val surfaceBorder: Color,
)

/**
 * The light set reuses the accent colors from Warna.kt, with errorSoft lowered to 0.85 alpha.
 */
private val TerangTambahan = KeikoExtraColors(
    success = successSoft, errorSoft = errorSoft.copy(alpha = 0.85f), orangeMaterial = orangeMaterial,
    textDefault = Color(0xFF1B1F24), surfaceBorder = Color(0xFFD5DAE1),
)
private val GelapTambahan = KeikoExtraColors(
    success = Color(0xFF5CC98A), errorSoft = Color(0xFFE57373), orangeMaterial = orangeMaterial,
    textDefault = Color(0xFFE6E9ED), surfaceBorder = Color(0xFF3A414B),
)

/**
 * A static local suits values that rarely change: replacing it recomposes the whole subtree under
 * the provider instead of tracking individual readers.
 */
private val LocalKeikoExtraColors = staticCompositionLocalOf { TerangTambahan }

/** Akses warna tambahan tema program. */
object KeikoTheme {
    val extraColors: KeikoExtraColors
        @Composable get() = LocalKeikoExtraColors.current
}

private val SkemaTerang = lightColorScheme(
    primary = appPrimary,
    secondary = Color(0xFF455A64),
    tertiary = Color(0xFF00897B),
    error = Color(0xFFC62828),
    background = Color(0xFFF5F7FA),
    surface = Color(0xFFFFFFFF),
)
private val SkemaGelap = darkColorScheme(
    primary = Color(0xFF90CAF9),
    secondary = Color(0xFFB0BEC5),
    tertiary = Color(0xFF80CBC4),
    error = Color(0xFFEF9A9A),
    background = Color(0xFF121418),
    surface = Color(0xFF1B1E23),
)

/**
 * Tema Material 3 program. [variant] dan [layoutMode] diterima dari alat render pembanding;
 * program hanya punya satu tampilan, jadi keduanya tidak mengubah warna.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun KeekoPOSTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    variant: StyleVariant = StyleVariant.Material,
    layoutMode: LayoutMode = LayoutMode.Desktop,
    content: @Composable () -> Unit,
) {
    // Both choices follow useDarkTheme, so the extra colors and the Material scheme always switch
    // together. variant and layoutMode are never read.
    CompositionLocalProvider(LocalKeikoExtraColors provides if (useDarkTheme) GelapTambahan else TerangTambahan) {
        MaterialTheme(colorScheme = if (useDarkTheme) SkemaGelap else SkemaTerang, content = content)
    }
}
