package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.BadgeBox
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.theme.errorSoft

// Lays out the pending-sync summary, its sync button, the first five queued
// transactions and the "see all" button.
@Composable
private fun HomeSTAND_ALONETransactions(
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    items: List<STAND_ALONETransaction>,
    onLihatSemua: () -> Unit,
) {
    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement
                    .SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text take all the width the sync button leaves, keeping the button
            // pinned at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "Perlu Dikirim",
                    style =
                        MaterialTheme
                            .typography
                            .titleMedium,
                    color = errorSoft,
                )
                // The count uses the full list size, not the five rows rendered below.
                Text(
                    "Ada ${items.size} transaksi belum sinkron.",
                    style =
                        MaterialTheme
                            .typography
                            .bodySmall,
                )
            }
            // The button is disabled while isSyncing is true, so onSyncNow cannot fire again
            // during a running sync. The same flag drives isthinking.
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

        Column {
            // The header weights 1 : 1.5 : 2 must match the row weights below, or the columns
            // drift apart. Out of a total of 4.5, the id column gets about 22% of the width and
            // the status column about 44%.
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
            // Shows at most the first five queued items in list order. An empty list leaves only
            // the header and divider.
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
                        // Only the last six characters of the id are shown to save width. An id
                        // shorter than six characters is shown whole.
                        Text(
                            tx.id.takeLast(
                                6,
                            ),
                            style =
                                MaterialTheme
                                    .typography
                                    .bodySmall,
                        )
                        // The retry count appears only after at least one attempt, so a fresh item
                        // takes a single line.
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
                        // Status is matched as an exact, case-sensitive string. Only "Failed" and
                        // "Syncing" get their own colors; any other value, including a different
                        // casing, falls back to the amber color.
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
            // Mirrors the take(5) cap above, so the remainder counts only hidden rows. With 8
            // items, five rows show and this reads "...dan 3 lainnya"; with exactly 5, nothing is
            // added.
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
            // This button is always rendered, even when the list is empty or has five items or
            // fewer.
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
