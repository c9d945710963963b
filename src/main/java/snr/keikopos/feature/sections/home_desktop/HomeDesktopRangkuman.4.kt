package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics

// Draws a value line above a label line in a column.
@Composable
private fun SelStrip(
    angka: String,
    label: String,
    warnaAngka: Color
) {
    // Padding sits only on the end side, so it spaces strips placed side by side.
    Column(
        modifier = Modifier.padding(end = CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Line height equals font size, so the value sits tight on the label, and a long value
        // ends in an ellipsis instead of wrapping, keeping each strip two lines tall.
        Text(
            text = angka,
            color = warnaAngka,
            fontSize = DesktopMetrics.fsUi,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = DesktopMetrics.fsUi,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
        // Only the value takes the caller's colour; the label always uses the theme's muted
        // variant.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            lineHeight = DesktopMetrics.fsEyebrow,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
