/*
 * Renders one row of a lazy list of period statuses: the month/year, a closed or open label, and a
 * reopen button on one row only. The MutableState fields belong to the caller. Reading lastClosed
 * decides which row offers the button. Pressing it writes that row's period into periodToReopen
 * and sets showReopenDialog, and whatever observes those states shows the confirmation.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.theme.successSoft

/** Item list periode Tutup Buku. */
internal class TutupBukuItemContent(
    private val items: List<PeriodStatusEntity>,
    private val lastClosed: MutableState<Pair<Int, Int>?>,
    private val periodToReopen: MutableState<Pair<Int, Int>?>,
    private val showReopenDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val ps = items[index]
        val lc = lastClosed.value
        // Only a closed row whose bulan and tahun equal lastClosed's first and second qualifies.
        // Open rows and closed rows for any other period get no button. A null lastClosed hides
        // the button on every row.
        val bisaDibukaKembali = ps.isClosed == 1 && lc != null && ps.bulan == lc.first && ps.tahun == lc.second
        CommonSurfaceCard {
            Row(
                modifier = Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No zero padding is applied, so month 3 renders as "3/" followed by the year.
                Text("${ps.bulan}/${ps.tahun}", fontWeight = FontWeight.Medium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only isClosed == 1 counts as closed; any other value shows "Buka" in the
                    // neutral colour.
                    Text(
                        if (ps.isClosed == 1) "Ditutup" else "Buka",
                        color = if (ps.isClosed == 1) successSoft else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (bisaDibukaKembali) {
                        // Tandai periode yang akan dibuka kembali lalu tampilkan dialog konfirmasi
                        val onCancel = remember(ps) {
                            {
                                // The period is stored before the dialog flag is raised, so the
                                // dialog can read this row's period when it opens.
                                periodToReopen.value = ps.bulan to ps.tahun
                                showReopenDialog.value = true
                            }
                        }
                        CustomButton(
                            onClick = onCancel,
                            text = "Buka Kembali",
                            accessibilityContentDescription = "Batalkan tutup buku periode ini",
                            variant = CustomButtonVariant.Neutral
                        )
                    }
                }
            }
        }
    }
}
