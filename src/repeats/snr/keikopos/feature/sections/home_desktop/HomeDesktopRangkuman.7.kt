/*
 * Draws a card of pending operational work from three counts: unsynced records, unpaid notes and
 * low stock. If no count is above zero, it shows one "Semua beres" row that is tapped through
 * onTugasPending. Otherwise it shows one tile per positive count, each wired to its own callback.
 * onTugasPending defaults to onTugasTools and serves both the all-clear row and the sync tile, so
 * passing null disables both taps while the sync tile still shows.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber

/* ===============================================================================================
 * PERLU DIKERJAKAN
 *
 * Kartu berisi tugas operasional yang tertunda: sinkron, nota belum lunas, dan stok menipis.
 * =============================================================================================== */
@Composable
fun DeskPerluDikerjakan(
    belumSinkron: Int,
    notaPending: Int,
    stokMenipis: Int,
    onTugasTools: () -> Unit,
    onTugasPenjualan: () -> Unit,
    onTugasBarang: () -> Unit,
    onTugasPending: (() -> Unit)? = onTugasTools,
    modifier: Modifier = Modifier,
) {
    // A task counts only when its count is above zero, so zero or negative counts all fall through
    // to the "Semua beres" state.
    val adaTugas = belumSinkron > 0 || notaPending > 0 || stokMenipis > 0
    // The caller's modifier goes to the card itself; the inner rows build their own modifiers from
    // scratch.
    CommonSurfaceCard(
        modifier = modifier,
    ) {
        // Colors come from LocalAppVisuals, read inside the card content, so they follow whatever
        // value the nearest provider above supplies.
        val v = LocalAppVisuals.current
        // This eyebrow label is drawn in both states, above the gap and the branch.
        Text(
            "Perlu dikerjakan",
            color = v.textSecondary,
            fontSize = DesktopMetrics.fsEyebrow,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
        )
        // Spacing.S10 is also the gap between the icon and the text in the all-clear row.
        Spacer(Modifier.height(Spacing.S10))

        if (!adaTugas) {
            // The clip comes before clickable so the press ripple follows the rounded corners. The
            // row is tappable only when onTugasPending is non-null, and by default that is
            // onTugasTools.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clip(RoundedCornerShape(Radius.R10)).clickable(enabled = onTugasPending != null) { onTugasPending?.invoke() }.padding(CommonUiDimens.spacingXs)) {
                // contentDescription is null, so accessibility services skip the icon and rely on
                // the two texts beside it.
                Icon(Icons.Rounded.CheckCircle, null, tint = v.profitPositive, modifier = Modifier.size(DesktopMetrics.iusizeActionSm))
                Spacer(Modifier.width(Spacing.S10))
                Column {
                    Text("Semua beres", color = v.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("Tidak ada tugas operasional yang tertunda.", color = v.textSecondary, fontSize = 11.5.sp)
                }
            }
        } else {
            // Each visible row takes weight 1f, so the shown tasks split the width evenly: two
            // tasks get half each, and one task fills the row.
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.S8)) {
                // If onTugasPending is null, this row still shows but tapping it does nothing.
                if (belumSinkron > 0) LowStockRow("$belumSinkron pending sinkron", "Cek tools offline dan kirim ke Google Sheet.", v.warning, onTugasPending ?: {}, Modifier.weight(1f))
                // The string template puts the count first, so notaPending = 3 reads "3 nota belum
                // lunas". This tile always calls onTugasPenjualan, which cannot be null.
                if (notaPending > 0) LowStockRow("$notaPending nota belum lunas", "Tagih piutang dari listrik atau layanan online.", v.negativity, onTugasPenjualan, Modifier.weight(1f))
                // The low-stock tile reuses v.warning, the same color as the sync tile, while
                // unpaid notes use v.negativity.
                if (stokMenipis > 0) LowStockRow("$stokMenipis barang menipis", "Restock sebelum item favorit hilang dari rak POS.", v.warning, onTugasBarang, Modifier.weight(1f))
            }
        }
    }
}
