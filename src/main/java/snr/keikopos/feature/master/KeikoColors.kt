/*
 * Maps the colour names used by the coded master forms onto the current Material colour scheme,
 * and gives the icons those forms use.
 */
package snr.keikopos.feature.master

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Warna form master berkode (EDC), diambil dari tema yang berlaku. */
object KeikoColors {
    /**
     * Each colour is a composable getter, so it is read from MaterialTheme on every access and
     * follows theme changes.
     */
    val S1: Color @Composable get() = MaterialTheme.colorScheme.surface
    val OutlineSoft: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    /**
     * surfaceVariant at half opacity.
     */
    val LabelBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    val Primary: Color @Composable get() = MaterialTheme.colorScheme.primary
    /**
     * Accent is the same colour as Primary.
     */
    val Accent: Color @Composable get() = MaterialTheme.colorScheme.primary
    val OnAccent: Color @Composable get() = MaterialTheme.colorScheme.onPrimary
    val Danger: Color @Composable get() = MaterialTheme.colorScheme.error
    val Info: Color @Composable get() = MaterialTheme.colorScheme.tertiary
    val T2: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}

/** Ikon layar master berkode. */
object AppIcons {
    /**
     * Plain getters over the default Material icon set.
     */
    val CreditCard: ImageVector get() = Icons.Default.CreditCard
    val Search: ImageVector get() = Icons.Default.Search
}
