package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.successSoft

@Composable
private fun KartuPerKasirContent(daftar: List<KasirRingkas>, puncak: Double) {
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        // The header count is blank when there are no cashiers, so the empty card shows only the
        // message.
        JudulKartu("PER KASIR HARI INI", if (daftar.isEmpty()) "" else "${daftar.sumOf { it.nota }} nota")
        // Dividers go only between rows, never above the first.
        if (daftar.isEmpty()) Kosong("Belum ada transaksi hari ini.") else daftar.forEachIndexed { i, k ->
            if (i > 0) HorizontalDivider(color = garisLembut(MaterialTheme.colorScheme.outlineVariant))
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weighted name column takes whatever width the fixed bar and total leave, so
                // long names shrink first.
                Column(Modifier.weight(1f)) {
                    Text(k.nama, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${k.nota} nota · tunai Rp ${k.tunai.formatNumber()}", fontSize = DesktopMetrics.fsEyebrow, lineHeight = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
                // Bar length is this cashier's total relative to the highest total
                Box(Modifier.width(90.dp).height(6.dp).clip(RoundedCornerShape(99.dp)).background(garisLembut(MaterialTheme.colorScheme.outlineVariant))) {
                    // The fraction is clamped so a very small total still shows a 2% sliver and a
                    // total above the peak stops at the full 90dp. For example, 50,000 against a
                    // peak of 200,000 gives 0.25, a 22.5dp bar.
                    Box(Modifier.fillMaxWidth((k.total / puncak).coerceIn(0.02, 1.0).toFloat()).fillMaxHeight().background(Brush.horizontalGradient(listOf(successSoft, neonAqua))))
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
                // The fixed 96dp width lines totals up right-aligned across rows; larger numbers
                // are cut with an ellipsis instead of pushing the bar.
                Text(k.total.formatNumber(), fontSize = 12.sp, lineHeight = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.width(96.dp), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
