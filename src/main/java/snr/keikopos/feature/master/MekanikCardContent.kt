/*
 * Draws one mechanic as a card row: name with a status badge, specialisation and hourly rate on
 * the left, and edit and delete buttons on the right. Editing goes straight to the view model's
 * startEdit. Deleting only places the mechanic in a shared state held by the caller.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.successSoft

/** Isi kartu satu mekanik: nama, status, spesialisasi dan tarif, tombol edit dan hapus. */
@Composable
fun MekanikCardContent(
    mekanik: MekanikEntity,
    viewModel: MekanikViewModel,
    deleteTarget: MutableState<MekanikEntity?>,
) {
    // Local aliases only; the parameters are used unchanged.
    val entity = mekanik
    val model = viewModel
    Row(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take all the width the buttons leave, so long text does not
        // push the buttons off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    entity.nama,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(8.dp))
                // The success colour is used only when the status is exactly "AKTIF", compared
                // with case. Any other value uses the muted colour.
                BadgeBox(
                    entity.status,
                    if (entity.status == "AKTIF") successSoft else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A null specialisation shows as "UMUM". "%,.0f" rounds the rate to a whole number and
            // adds the default locale's grouping, so 25000.0 becomes "25,000" in an English
            // locale.
            Text(
                text = "Spesialisasi: ${entity.spesialisasi ?: "UMUM"} • Tarif: Rp ${"%,.0f".format(entity.tarifPerJam)}/jam",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The click lambda is remembered per view model and entity, so it is rebuilt only when
            // one of them changes.
            CustomIconButton(
                Icons.Default.Edit,
                onClick = remember(model, entity) { { model.startEdit(entity) } },
                iconDescription = "Edit",
                tooltip = "Edit mekanik",
            )
            // Only records the pending row in deleteTarget; the delete itself happens wherever
            // that state is observed, so a click never deletes straight away.
            CustomIconButton(
                Icons.Default.Delete,
                onClick = remember(entity) { { deleteTarget.value = entity } },
                iconDescription = "Hapus",
                iconTint = MaterialTheme.colorScheme.error,
                tooltip = "Hapus mekanik",
            )
        }
    }
}
