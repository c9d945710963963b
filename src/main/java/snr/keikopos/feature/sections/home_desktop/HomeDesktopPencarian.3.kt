package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics

// Group title row: a colored marker, the group name and the result count.
@Composable
private fun JudulGrup(grup: String, jumlah: Int) {
    // Bottom padding is only 2.dp, so the title sits closer to the rows below it than to the
    // content above.
    Row(modifier = Modifier.fillMaxWidth().padding(start = CommonUiDimens.spacingSm, top = CommonUiDimens.spacingXs, end = CommonUiDimens.spacingSm, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(2.dp)).background(warnaGrup(grup)))
        Spacer(Modifier.width(6.dp))
        Text(grup, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The weighted spacer takes all leftover width, pushing the count to the right edge of the
        // full-width row.
        Spacer(Modifier.weight(1f))
        // The count is always suffixed with "hasil", with no plural handling: 0 shows "0 hasil", 3
        // shows "3 hasil".
        Text("$jumlah hasil", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsEyebrow, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
