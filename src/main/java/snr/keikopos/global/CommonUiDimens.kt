package snr.keikopos.global

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.material3.SnackbarDuration
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ukuran bersama seluruh layar (jarak, sudut, tinggi kontrol, huruf) dan saklar tata letak.
 * Saklar lebar mengikuti [AppState], jadi layar yang membacanya ikut berubah saat jendela diubah.
 * Beberapa nilai punya dua ejaan karena pemanggil memakai keduanya.
 */
object CommonUiDimens {
    val spacingXXs = 2.dp
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacingLg = 16.dp
    val spacingXl = 24.dp
    @get:JvmName("getSpacingSmBesar") val SpacingSm = spacingSm
    @get:JvmName("getSpacingMdBesar") val SpacingMd = spacingMd
    val Space8 = 8.dp
    val Space12 = 12.dp
    val fieldVerticalSpacing = 8.dp
    @get:JvmName("getFieldVerticalSpacingBesar") val FieldVerticalSpacing = fieldVerticalSpacing
    val phoneFieldVerticalSpacing = 6.dp
    val trailingIconGap = 4.dp
    val spacingButtonMdV2 = 8.dp
    val minLebarInput = 120.dp
    val screenContentWidthFraction = 0.6f

    val cornerSm = 6.dp
    val cornerMd = 10.dp
    val cornerLg = 16.dp
    val wizardRadius = 16.dp
    val controlHeight = 40.dp
    val compactControlHeight = 32.dp
    val touchTargetMinimal = 40.dp
    val iconSm = 16.dp
    val barDivider = 1.dp
    val statusBarHeight = 24.dp
    val shellSurfaceTonalElevation = 1.dp

    val fsCaption = 11.sp
    val fsText = 13.sp
    val fsBody = 14.sp
    val textLabelXs = 10.sp
    fun text8(): TextUnit = 8.sp

    /** Lama tampil snackbar bila pesannya tidak membawa durasi sendiri. */
    val snackbarDismissDelay = SnackbarDuration.Short

    /** Jarak atas isi section di bawah header. */
    @get:JvmName("topPaddingValue")
    val topPadding: Dp = 8.dp
    fun getTopPadding(): Dp = topPadding

    @get:JvmName("wideScreen")
    val isWideScreen: Boolean get() = AppState.isWideScreen
    fun isWideScreen(): Boolean = AppState.isWideScreen

    /** Program berjalan di desktop, bukan Android. */
    @get:JvmName("android")
    val isAndroid: Boolean get() = false
    fun isAndroid(): Boolean = false

    /** Tata letak desktop (layar lebar di luar Android). */
    @get:JvmName("desktopLayoutActive")
    val isDesktopLayoutActive: Boolean get() = isWideScreen && !isAndroid
    fun isDesktopLayoutActive(): Boolean = isDesktopLayoutActive

    /** Ponsel Android mendatar; tidak pernah berlaku di desktop. */
    fun isAndroidPhoneLandscapeState(): Boolean = false
}

/** Ukuran kontrol, huruf dan bilah tata letak desktop. */
object DesktopMetrics {
    val fsEyebrow = 10.sp
    val fsLabel = 11.sp
    val fsGrid = 12.sp
    val fsUi = 12.5.sp
    val fsHead = 15.sp
    val ctlH = 30.dp
    val ctlHSm = 26.dp
    val ctlHLg = 36.dp
    val cellPadX = 10.dp
    val chkGap = 6.dp
    val padCard = 12.dp
    val labelW = 110.dp
    val labelGap = 8.dp
    val iconSm = 16.dp
    val iconSlot = 20.dp
    val iusizeActionSm = 14.dp
    val rCtl = 4.dp
    val rField = 4.dp
    val rCard = 6.dp
    val rDialog = 8.dp
    val menuBarH = 30.dp
    val toolbarH = 36.dp
    val tabH = 30.dp
    val statusH = 24.dp
    val gridHdH = 30.dp
    val rowHRapat = 28.dp
    val rowHNyaman = 36.dp
    val sidebarItemH = 32.dp
}

/** Kerapatan baris grid desktop: "rapat" (bawaan) atau "nyaman". */
object DesktopDensity {
    var nilai by mutableStateOf("rapat")
    val nyaman: Boolean get() = nilai == "nyaman"
}

/** Tinggi kontrol desktop di dalam sebuah bilah; toolbar menurunkannya ke ctlHSm. */
val LocalDesktopControlHeight = compositionLocalOf { DesktopMetrics.ctlH }

/** Kolom grid menu, dipakai apa adanya. */
fun menuColumns(kolom: GridCells): GridCells = kolom
@JvmName("menuColumnsExt") fun GridCells.menuColumns(): GridCells = menuColumns(this)

/** Jarak antar baris grid menu sama dengan jarak antar kolomnya. */
fun menuVerticalSpacing(jarakKolom: Dp): Dp = jarakKolom
