package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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

/** Baris tugas yang dapat diklik: ikon, judul, keterangan, dan tanda panah. */
@Composable
private fun BarisTugas(
    ikon: ImageVector,
    warna: Color,
    judul: String,
    keterangan: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 6 dp vertical padding is part of the tap area rather
    // than a gap outside it.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 26 dp box around the 15 dp icon leaves 5.5 dp of tinted fill on each side.
        Box(
            modifier = Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(isianLembut(warna)),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description keeps the icon out of accessibility; the title text
            // carries the meaning.
            Icon(ikon, null, modifier = Modifier.size(15.dp), tint = warna)
        }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        // Weight 1f gives both texts only the width left after the icon box and arrow, so a long
        // title or description ends in an ellipsis instead of pushing the arrow out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                judul, fontWeight = FontWeight.SemiBold, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                keterangan, fontSize = DesktopMetrics.fsEyebrow,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text("›", fontSize = DesktopMetrics.fsUi, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
