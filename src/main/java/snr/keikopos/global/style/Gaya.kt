package snr.keikopos.global.style

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/** Gaya tampilan. Program memakai satu gaya: Material. */
enum class StyleVariant { Material }

/** Mode tata letak. Program desktop memakai [Desktop]. */
enum class LayoutMode { Desktop }

/** Gaya yang berlaku secara global (dibaca kode di luar komposisi). */
object AppStyleState {
    var currentVariant by mutableStateOf(StyleVariant.Material)
}

/** Mode tata letak yang berlaku secara global. */
object AppLayoutState {
    var current by mutableStateOf(LayoutMode.Desktop)
}

val LocalStyleVariant = staticCompositionLocalOf { StyleVariant.Material }
val LocalLayoutMode = staticCompositionLocalOf { LayoutMode.Desktop }

@Composable
private fun temaGelap(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/** Gaya kaca tidak dipakai program (satu gaya Material), jadi selalu false. */
@Composable
fun isGlassStyle(): Boolean = false

/** Kaca gelap: gaya kaca pada tema gelap; selalu false karena gaya kaca tidak dipakai. */
@Composable
fun isGlassDark(): Boolean = isGlassStyle() && temaGelap()

/** Latar kartu di dalam daftar. */
val glassContainerColor: Color
    @Composable get() = MaterialTheme.colorScheme.surface

/** Tepi kartu gaya kaca. */
val glassBorderColor: Color
    @Composable get() = MaterialTheme.colorScheme.outlineVariant

/** Warna baris daftar layar sempit. */
object NarrowColors {
    @Composable
    fun isDark(): Boolean = temaGelap()

    val itemSurface: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

    val itemBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant
}

/** Ukuran baris daftar layar sempit. */
object NarrowDimens {
    val itemRowMinHeight = 56.dp
    val itemPaddingH = 12.dp
    val itemPaddingV = 8.dp
    val itemGap = 8.dp
    val touchTarget = 40.dp
}
