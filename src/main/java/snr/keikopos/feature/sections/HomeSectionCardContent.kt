/*
 * Renders two Home card bodies from lists and callbacks supplied by the caller: one for
 * transactions still waiting to be sent to the server, and one for important notifications. A
 * private helper draws a single notification as an icon-and-text row. None of these composables
 * holds state. Everything shown comes from their parameters, and user actions reach the caller
 * only through the given callbacks: sync now, see all, and open a screen by its layar key. Status
 * and style strings pick accent colors by exact text match, so any unmatched value gets the
 * default branch of each when.
 */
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.successSoft

// Lays out the pending-sync summary, its sync button, the first five queued
// transactions and the "see all" button.
@Composable
internal fun StandAloneTransactionsCardContent(
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    items: List<STAND_ALONETransaction>,
    onLihatSemua: () -> Unit,
) {
    // One padding for the whole card. A header row with the summary and sync button comes first,
    // then the transaction table below it.
    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement
                    .SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column the space left after the fixed 40 dp sync button, so
            // long text wraps instead of pushing the button out of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "Perlu Dikirim",
                    style =
                        MaterialTheme
                            .typography
                            .titleMedium,
                    color = errorSoft,
                )
                // The count covers the whole list, not only the rows drawn below. With 8 items
                // this reads "Ada 8 transaksi belum sinkron." while the table lists only 5.
                Text(
                    "Ada ${items.size} transaksi belum sinkron.",
                    style =
                        MaterialTheme
                            .typography
                            .bodySmall,
                )
            }
            // Both enabled and isthinking come from isSyncing, so they always flip together. While
            // a sync runs, the button shows its busy state and cannot call onSyncNow again.
            CustomIconButton(
                imageVector =
                    Icons
                        .Default
                        .Sync,
                contentDescription = "Sync Now",
                size = 40.dp,
                enabled = !isSyncing,
                isthinking = isSyncing,
                onClick = onSyncNow,
                description =
                    "Sinkronisasi data sekarang",
            )
        }
        Spacer(
            Modifier.height(CommonUiDimens
                .spacingMd),
        )

        // The header weights 1, 1.5 and 2 match the weights of the data rows, so the columns line
        // up. Out of 4.5 in total, the status column gets about 44% of the row width.
        Column {
            Row(Modifier.padding(vertical = 4.dp)) {
                Text(
                    "id",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style =
                        MaterialTheme
                            .typography
                            .labelSmall,
                )
                Text(
                    "Tipe",
                    Modifier.weight(1.5f),
                    fontWeight = FontWeight.Bold,
                    style =
                        MaterialTheme
                            .typography
                            .labelSmall,
                )
                // End alignment keeps the header over the status badges, which are arranged at the
                // end of their cell.
                Text(
                    "Status",
                    Modifier.weight(2f),
                    fontWeight = FontWeight.Bold,
                    textAlign =
                        TextAlign
                            .End,
                    style =
                        MaterialTheme
                            .typography
                            .labelSmall,
                )
            }
            HorizontalDivider()
            // Only the first five entries, in list order, get rows. An empty list draws just the
            // header and divider.
            items.take(5).forEach { tx ->
                Row(
                    Modifier.padding(
                        vertical = 6.dp,
                    ),
                    verticalAlignment =
                        Alignment
                            .CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Shows only the last six characters of the id. An id shorter than six is
                        // shown whole, because takeLast then returns the entire string.
                        Text(
                            tx.id.takeLast(
                                6,
                            ),
                            style =
                                MaterialTheme
                                    .typography
                                    .bodySmall,
                        )
                        // The retry line appears only after at least one attempt, so untried
                        // entries take a single text line.
                        if (tx.attempts >
                            0
                        ) {
                            Text(
                                "Try: ${tx.attempts}",
                                style =
                                    MaterialTheme
                                        .typography
                                        .labelSmall
                                        .copy(
                                            fontSize =
                                                9.sp,
                                        ),
                                color =
                                    MaterialTheme
                                        .colorScheme
                                        .onSurfaceVariant,
                            )
                        }
                    }
                    Text(
                        tx.type,
                        Modifier.weight(
                            1.5f,
                        ),
                        style =
                            MaterialTheme
                                .typography
                                .bodySmall,
                    )
                    Row(
                        Modifier.weight(
                            2f,
                        ),
                        horizontalArrangement =
                            Arrangement
                                .End,
                        verticalAlignment =
                            Alignment
                                .CenterVertically,
                    ) {
                        // The badge color follows the exact status text. "Failed" gets the soft
                        // error color and "Syncing" the theme primary. Any other status, including
                        // different casing, gets the fixed custom color.
                        BadgeBox(
                            tx.status,
                            when (tx.status) {
                                "Failed" -> errorSoft
                                "Syncing" -> MaterialTheme.colorScheme.primary
                                else -> Color(
                                    0xFFFFA000,
                                )
                            },
                            desc = "Status antrean kirim ke server"
                        )
                    }
                }
            }
            // The note counts the entries left out of the table. With 12 items, 5 rows are shown
            // and the text reads "...dan 7 lainnya". With 5 or fewer items nothing is added.
            if (items.size > 5) {
                Text(
                    "...dan ${items.size - 5} lainnya",
                    Modifier.padding(
                        top =
                            4.dp,
                    ),
                    style =
                        MaterialTheme
                            .typography
                            .labelSmall,
                    color =
                        MaterialTheme
                            .colorScheme
                            .onSurfaceVariant,
                )
            }
            // The button is drawn even when the list is empty. It only forwards the click to
            // onLihatSemua.
            CustomOutlinedButton(
                text = "Lihat semua",
                onClick = onLihatSemua,
                modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm),
                description = "Buka daftar lengkap transaksi yang belum terkirim",
                fullWidth = true
            )
        }
    }
}

/**
 * Draws one notification as a tinted 20 dp icon beside its title and message. The message font is
 * labelSmall scaled by 0.8, so an 11 sp labelSmall gives 8.8 sp. The title and the icon share the
 * passed color.
 */
@Composable
private fun HomeNotificationRow(item: NotificationItem, color: Color) {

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
        // A horizontal gap between the icon and the text column.
        Spacer(modifier = Modifier.width(CommonUiDimens.spacingSm))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = item.title, color = color, style = MaterialTheme.typography.labelMedium)
            Text(
                text = item.message,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.8f)
            )
        }
    }

}

/**
 * Lists every notification with no cap. Each one is a rounded chip with a colored dot and its
 * title; the item's message and icon are not drawn here. A click passes the item's layar key to
 * onBuka.
 */
@Composable
internal fun NotificationListCardContent(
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

            // An empty list replaces the whole chip column with a single fixed message.
            if (items.isEmpty()) {
                Text(
                    text = "Tidak ada notifikasi penting.",
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    // The style picks the color: "warning" gets the fixed custom color, "info" the
                    // theme primary, and anything else the soft success color. The same color
                    // fills the dot and, through isianLembut, sets the chip background.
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
                                    // The lambda captures the layar value of this item. The
                                    // modifier chain applies fillMaxWidth first, so the whole chip
                                    // width is the click target.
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
                                // An 8 dp circular Surface with empty content serves as the
                                // colored dot.
                                Surface(
                                    modifier = Modifier.size(8.dp),
                                    shape = CircleShape,
                                    color = warna
                                ) {}
                                Spacer(modifier = Modifier.width(8.dp))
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
