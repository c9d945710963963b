package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.theme.isianLembut

/**
 * Content of a shortcut card: an icon in a tinted box beside a
 * single-line title and subtitle.
 */
@Composable
private fun KartuPintasanIsi(warna: Color, ikon: ImageVector, judul: String, sub: String) {
    // Centring vertically keeps the box level with the two lines of text.
    Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
        // The 19dp icon is half the 38dp box and sits centred in it. Its null description keeps
        // screen readers from announcing it, since the title beside it carries the meaning.
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(isianLembut(warna)),
            contentAlignment = Alignment.Center
        ) { Icon(ikon, null, Modifier.size(19.dp), tint = warna) }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        // Weight gives the text column all the width left after the 38dp box and the spacer, so
        // long titles and subtitles end in an ellipsis on their single line.
        Column(Modifier.weight(1f)) {
            Text(judul, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
