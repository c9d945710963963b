/*
 * Renders one row of the item-type preview with an editable code field, the name as read-only
 * text, and a BARU/ADA status badge. The caller owns the list state; an edit in this row replaces
 * the whole list with a new one in which only the item at this row's position changes. Assigning
 * that new list to the state is what makes the rows recompose.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput

/**
 * Row untuk preview jenis barang.
 * Kode bisa diedit di sini, nama tampil sebagai teks, lalu badge BARU/ADA.
 */
@Composable
private fun JenisPreviewRow(
    item: JenisPreviewItem,
    index: Int,
    jenisItems: MutableState<List<JenisPreviewItem>>
) {
    // The change handler is remembered per index, so it is rebuilt only when the row's position
    // changes. For index 1 in a three-item list, typing replaces element 1 with a copy that
    // carries the new kode, and elements 0 and 2 stay as they were.
    Row(
        modifier = Modifier.padding(10.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kode bisa diedit — perubahan ditulis ke item pada index ini
        CustomInput(
            inputData = item.kode,
            valueChange = remember(index) {
                { newKode ->
                    jenisItems.value = jenisItems.value.mapIndexed { i, ji ->
                        if (i == index) ji.copy(kode = newKode) else ji
                    }
                }
            },
            label = "Kode",
            modifier = Modifier.weight(1f),
            contentDescription = "Ubah kode jenis barang"
        )
        // The badge has no weight, so its width is taken first. The remaining width is split 1:2
        // between code and name, so the name gets twice the code's share.
        Text(item.nama,
            modifier   = Modifier.weight(2f),
            style      = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
        // A new item shows BARU in the theme's primary color, and any other item shows ADA in the
        // secondary color.
        BadgeBox(
            text     = if (item.isNew) "BARU" else "ADA",
            color    = if (item.isNew) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.secondary,
            fontSize = 9.sp
        )
    }
}
