package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

@Composable
private fun HomeNotificationRow(item: NotificationItem, color: Color) {

    // Top alignment keeps the 20.dp icon level with the title line when the message wraps onto
    // several lines.
    Row(
        modifier = Modifier.padding(
            CommonUiDimens.spacingSm
        ), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = item.icon,
            contentDescription = "",
            modifier = Modifier.size(20.dp),
            tint = color
        )
        Spacer(modifier = Modifier.width(CommonUiDimens.spacingSm))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the title and icon take the row's color.
            Text(text = item.title, color = color, style = MaterialTheme.typography.labelMedium)
            // The message is shrunk to 80% of labelSmall, so it sits below the title's
            // labelMedium; a labelSmall of 11.sp gives 8.8.sp.
            Text(
                text = item.message,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.8f)
            )
        }
    }

}
