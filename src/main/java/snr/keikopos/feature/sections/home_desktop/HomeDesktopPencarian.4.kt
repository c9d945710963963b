package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.theme.isianLembut

/** Satu baris hasil pencarian. */
@Composable
private fun BarisHasil(
    hasil: HasilCari,
    terpilih: Boolean,
    onKlik: () -> Unit,
) {
    // Background comes before clickable and padding, so the selection highlight and the click area
    // both cover the padded edges of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (terpilih) Modifier.background(isianLembut(MaterialTheme.colorScheme.primary)) else Modifier)
            .clickable(onClick = onKlik)
            .padding(horizontal = CommonUiDimens.spacingSm, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(isianLembut(hasil.warna)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(hasil.ikon, contentDescription = null, tint = hasil.warna,
                modifier = Modifier.size(15.dp))
        }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        // Weight gives the text column whatever width the icon and hint leave, so a long title
        // ellipsizes instead of pushing the hint out of the row.
        Column(Modifier.weight(1f)) {
            Text(hasil.judul, fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle is left out, so that row shows the title alone and is shorter.
            if (hasil.keterangan.isNotBlank()) {
                Text(hasil.keterangan, fontSize = DesktopMetrics.fsEyebrow,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // This is always composed. Unselected rows get an empty string, and softWrap off keeps the
        // hint on one line.
        Text(
            if (terpilih) "Enter ↵" else "", fontSize = DesktopMetrics.fsEyebrow,
            color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1
        )
    }
}
