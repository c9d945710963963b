package snr.keikopos.feature.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.successSoft

@Composable
private fun HomeNotificationList(
    items: List<NotificationItem>,
    onBuka: (String) -> Unit
) {
    Surface {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            Text(
                text = "Notifikasi Penting",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // An empty list shows this placeholder so the section never renders only its heading.
            if (items.isEmpty()) {
                Text(
                    text = "Tidak ada notifikasi penting.",
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    // Style matching is exact and case-sensitive: only "warning" and "info" have
                    // their own colour, and any other value, including an unknown or misspelled
                    // one, falls back to successSoft.
                    items.forEach { item ->
                        val warna = when (item.style) {
                            "warning" -> Color(0xFFFFA000)
                            "info" -> MaterialTheme.colorScheme.primary
                            else -> successSoft
                        }
                        // Only notifications that point to a screen can be opened
                        val modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (item.layar != null) {
                                    // Rows without a screen get no clickable at all, so they have
                                    // no click handling or ripple rather than a handler that does
                                    // nothing.
                                    Modifier.clickable { onBuka(item.layar) }
                                } else {
                                    Modifier
                                }
                            )

                        Surface(
                            modifier = modifier,
                            shape = RoundedCornerShape(8.dp),
                            color = warna.isianLembut()
                        ) {
                            Row(
                                modifier = Modifier.padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The dot uses the full colour and the row fill uses
                                // warna.isianLembut(), so both always come from the same style.
                                Surface(
                                    modifier = Modifier.size(8.dp),
                                    shape = CircleShape,
                                    color = warna
                                ) {}
                                Spacer(modifier = Modifier.width(8.dp))
                                // No line limit is set, so long titles wrap and make the row
                                // taller.
                                Text(
                                    text = item.title,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
