/*
 * Renders a preview table of fixed sample rows, so the row height set in DesktopMetrics can be
 * judged on screen. The header and body rows share the same column weights, so the cells line up
 * under their headings. No state or outside data is used. The table and its total line are built
 * only from literals.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Part of the GaleriKomponenSheet preview: the "datagrid density" section.
 * It draws a heading, then a small table of sample rows with a total line.
 */
@Composable
private fun DensityPreviewSection() {
    Column(Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingMd)) {
        // The row height is shown as a whole number because toInt truncates, so 28.5 dp would be
        // shown as 28.
        JudulBagian("6 · Kerapatan baris (pratinjau datagrid)", "Baris ${snr.keikopos.global.DesktopMetrics.rowH.value.toInt()} dp vs kartu ±40-48 dp: satu layar muat ~2× lebih banyak. Datagrid sungguhan menyusul di fase 2.")
        Spacer(Modifier.height(snr.keikopos.global.CommonUiDimens.spacingSm))
        Column(Modifier.fillMaxWidth()) {
            // Header baris grid
            Row(Modifier.fillMaxWidth().height(snr.keikopos.global.DesktopMetrics.gridHdH).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = snr.keikopos.global.DesktopMetrics.cellPadX), verticalAlignment = Alignment.CenterVertically) {
                // The weights 1.2, 1 and 0.8 add up to 3. After the horizontal padding, the
                // columns take 40%, about 33% and about 27% of the width.
                Text("No. Bayar", Modifier.weight(1.2f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                Text("Supplier", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                Text("Bayar", Modifier.weight(0.8f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
            }
            // Each Triple is destructured into three cell texts. The amounts are already formatted
            // strings, so no number formatting is done here.
            listOf(Triple("HT-2610090001", "KAIN JAYA", "1.500.000"), Triple("HT-2610080007", "TEKSTIL MURNI", "500.000"), Triple("HT-2610070003", "SINAR ABADI", "0")).forEach { (nota, supp, bayar) ->
                Row(Modifier.fillMaxWidth().height(snr.keikopos.global.DesktopMetrics.rowH).padding(horizontal = snr.keikopos.global.DesktopMetrics.cellPadX), verticalAlignment = Alignment.CenterVertically) {
                    // These weights must match the header weights, or the cells will no longer
                    // line up under their headings.
                    Text(nota, Modifier.weight(1.2f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                    Text(supp, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(bayar, Modifier.weight(0.8f), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Baris total tipis
            Row(Modifier.fillMaxWidth().height(snr.keikopos.global.DesktopMetrics.gridHdH).padding(horizontal = snr.keikopos.global.DesktopMetrics.cellPadX), verticalAlignment = Alignment.CenterVertically) {
                // This weighted spacer takes up the leftover width, which pushes the total text to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // The fixed amount equals 1.500.000 + 500.000 + 0 from the sample rows. It is not
                // recalculated when those rows change.
                Text("Total bayar  Rp 2.000.000", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(snr.keikopos.global.CommonUiDimens.spacingSm))
    }
}
