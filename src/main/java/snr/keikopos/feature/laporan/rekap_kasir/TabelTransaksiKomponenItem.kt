/*
 * Draws one transaction row of a lazy list as a single line of six weighted text columns, then a
 * soft divider beneath it. The first five columns come from the row's dokumen, with blank text
 * shown as a dash. The last column shows the row's own value as currency, coloured by the money
 * direction the caller passes in.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.global.ArahUang
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.warnaUang
import snr.keikopos.theme.garisLembut

@Composable
fun LazyItemScope.TabelTransaksiItem(
    data: BarisKomponen,
    padding: Dp,
    arah: ArahUang
) {
    val baris = data

    val dok = baris.dokumen

    // Time part after the first space; falls back to the full date text
    val jam = dok.tanggal
        ?.substringAfter(' ')
        ?.takeIf { it.isNotBlank() }
        ?: dok.tanggal
        ?: ""

    // Column weights sum to 7.5, so the amount column gets 1.0/7.5 of the width left after the
    // spacing gaps, and the counterparty column gets 1.7/7.5.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = padding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(
            CommonUiDimens.spacingSm
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every column is capped at one line, so long text cannot make a row taller than its
        // neighbours.
        Text(
            text = dok.noTrx,
            modifier = Modifier.weight(1.5f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )

        // If the date has no space, substringAfter returns the whole text. If it ends in a space,
        // the blank remainder is rejected, so the full date shows. A null date shows as empty.
        Text(
            text = jam,
            modifier = Modifier.weight(0.6f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )

        Text(
            text = dok.lawan.ifBlank { "-" },
            modifier = Modifier.weight(1.7f),
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )

        Text(
            text = dok.metode.ifBlank { "-" },
            modifier = Modifier.weight(1.2f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )

        Text(
            text = dok.keterangan.ifBlank { "-" },
            modifier = Modifier.weight(1.5f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )

        // The amount comes from baris.nilai, not the document. Its colour depends only on arah, so
        // every row drawn with the same arah gets the same colour.
        Text(
            text = formatCurrency(baris.nilai),
            modifier = Modifier.weight(1.0f),
            color = warnaUang(arah),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // The divider sits inside the same item after the Row, so every item, including the last, ends
    // with its own line.
    HorizontalDivider(
        color = garisLembut(
            MaterialTheme.colorScheme.outlineVariant
        )
    )
}
