package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber

// Content of one KPI card: a small label above the value formatted as rupiah.
@Composable
private fun KartuKpiContent(label: String, nilai: Double, warna: Color) {
    Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        // The label is also kept to one unwrapped line, so the card height stays the same whatever
        // the label length.
        Text(
            label,
            fontSize = DesktopMetrics.fsEyebrow,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            letterSpacing = 0.6.sp
        )
        Spacer(Modifier.height(2.dp))
        // The amount is held to one unwrapped line and cut with an ellipsis, so a very large value
        // shortens visibly instead of pushing the card taller.
        Text(
            "Rp " + formatNumber(nilai),
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            color = warna,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}
