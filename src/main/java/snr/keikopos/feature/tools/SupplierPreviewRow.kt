/*
 * Renders one read-only row of the supplier preview: the code as muted info text, the name, and a
 * BARU/ADA badge. It takes a single item and no list state, so nothing here can change the preview
 * data.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.neonAqua

/**
 * Row untuk preview supplier.
 * Kode tampil sebagai info saja, tidak bisa diedit.
 */
@Composable
private fun SupplierPreviewRow(item: SupplierPreviewItem) {
    // The layout matches the item-type preview row: 10dp padding, extra-small spacing between
    // children, and vertical centering.
    Row(
        modifier = Modifier.padding(10.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kode tampil sebagai teks info — tidak bisa diedit
        Text(
            text     = item.kode,
            modifier = Modifier.weight(1f),
            style    = MaterialTheme.typography.bodySmall,
            color    = MaterialTheme.colorScheme.outline
        )
        // The badge is measured first, and the leftover width is split 1:2 between code and name.
        Text(item.nama,
            modifier   = Modifier.weight(2f),
            style      = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
        // New suppliers use neonAqua rather than the theme's primary color.
        BadgeBox(
            text     = if (item.isNew) "BARU" else "ADA",
            color    = if (item.isNew) neonAqua else MaterialTheme.colorScheme.secondary,
            fontSize = 9.sp
        )
    }
}
