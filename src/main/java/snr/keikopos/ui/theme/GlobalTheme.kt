/*
 * Shared small and medium corner radii, in dp, for cards and buttons.
 */
package snr.keikopos.ui.theme

import androidx.compose.ui.unit.dp

/** Radius sudut bersama untuk kartu dan tombol. */
object GlobalTheme {
    val cornerRadiusSmall = 6.dp
    val cornerRadiusMedium = 10.dp
}
