package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.NavigationItem
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.theme.appPrimary
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

// Full-width shortcut card with an icon, a title and a subtitle.
@Composable
private fun KartuPintasan(
    ikon: ImageVector,
    warna: Color,
    judul: String,
    sub: String,
    onClick: () -> Unit
) {
    // The whole card is the click target.
    CommonSurfaceCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription makes the icon decorative, so accessibility services read
            // only the title and subtitle.
            Icon(ikon, null, tint = warna)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(judul, fontWeight = FontWeight.Bold)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// Accent colour for each navigation section.
private fun warnaBagianDesk(bagian: NavigationItem): Color = when (bagian) {
    // Any section not listed here falls through to appPrimary.
    NavigationItem.MasterData -> successSoft
    NavigationItem.Laporan -> violet
    NavigationItem.Tools -> orangeMaterial
    else -> appPrimary
}

// Returns the block's result when the condition holds, otherwise null.
private inline fun <T> jika(kondisi: Boolean, blok: () -> T): T? = if (kondisi) blok() else null

// Card header row: title on the left, optional text on the right.
@Composable
private fun JudulKartu(judul: String, kanan: String) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kept to one line and cut with an ellipsis rather than wrapped. A line height equal to
        // the font size keeps the header row compact.
        Text(
            judul,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
            lineHeight = DesktopMetrics.fsEyebrow,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // Takes all width left over after the two texts, so the right-hand text sits flush against
        // the row's end.
        Spacer(Modifier.weight(1f))
        // When kanan is blank, nothing is drawn on the right, but the spacer still keeps the title
        // pinned to the left edge.
        if (kanan.isNotBlank()) {
            Text(
                kanan,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsEyebrow,
                lineHeight = DesktopMetrics.fsEyebrow,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

// Empty-state row with a warning icon and a message.
@Composable
private fun Kosong(teks: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Drawn at 14.dp in the outline colour so it matches the small eyebrow-sized message
        // beside it.
        Icon(
            Icons.Default.Warning,
            null,
            Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.outline
        )
        Spacer(Modifier.width(6.dp))
        Text(
            teks,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            lineHeight = DesktopMetrics.fsEyebrow
        )
    }
}
