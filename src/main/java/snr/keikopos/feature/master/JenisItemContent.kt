/*
 * Draws one row of a lazy list of JenisModel entries: a badge with the code, the name, an edit
 * button, and a divider below. Tapping the row and tapping the button do the same thing: each
 * calls the function returned by onClickListJenis, built from the item, the wide-screen flag, the
 * form-apply callback and the dialog flag.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.JenisModel
import snr.keikopos.theme.garisTegas

@Composable
private fun LazyItemScope.JenisItemContent(
    item: JenisModel,
    isWideScreen: State<Boolean>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    showListDialog: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(item, isWideScreen) {
                { onClickListJenis(terapkanJenisKeForm, item, isWideScreen, showListDialog)() }
            })
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box( // ✅ Batasi area badge agar tidak lebih lebar dari kolom 1f
            modifier = Modifier.weight(1f)
        ) {
            BadgeBox(item.kode, MaterialTheme.colorScheme.secondary)
        }
        Text(
            text = item.nama ?: "",
            modifier = Modifier.weight(2f),
            fontSize = 14.sp
        )
        CustomIconButton(
            imageVector = Icons.Default.Edit,
            onClick = remember(item, isWideScreen) {{ onClickListJenis(terapkanJenisKeForm, item, isWideScreen, showListDialog)() }},
            contentDescription = "Edit",
            contentColor = MaterialTheme.colorScheme.primary,
            size = 38.dp,
            prefix = "Edit",
        )
    }
    // The divider is outside the Row, so it sits under the whole entry and separates it from the
    // next one.
    HorizontalDivider(
        color = garisTegas(MaterialTheme.colorScheme.outlineVariant)
    )
}
