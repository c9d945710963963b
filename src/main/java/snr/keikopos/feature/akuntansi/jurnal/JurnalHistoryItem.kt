/*
 * Draws one journal in the Jurnal Umum history as a clickable card showing the number, date,
 * description, total and status. The card and the eye icon both call onDetailRequest. The edit,
 * delete and post icons are composed only for unposted journals, so a posted journal can only be
 * viewed. The callbacks arrive already bound to this head.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency

/** Satu jurnal di riwayat Jurnal Umum; ubah, hapus dan posting hanya untuk jurnal yang belum diposting. */
@Composable
internal fun JurnalHistoryItem(
    head: JurnalHeadEntity,
    onDetailRequest: () -> Unit,
    onEditRequest: () -> Unit,
    onDeleteRequest: () -> Unit,
    onPostRequest: () -> Unit,
) {
    // Only an intAct of 1 counts as posted; any other value is treated as a draft.
    val diposting = head.intAct == 1
    CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 2.dp), onClick = onDetailRequest) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                // take(10) keeps only the date part of the stored date-time string.
                Text("${head.jurnalNo}  ·  ${head.tanggal.take(10)}", fontWeight = FontWeight.SemiBold)
                Text(head.keterangan.orEmpty(), style = MaterialTheme.typography.bodySmall)
            }
            Text(formatCurrency(head.total))
            Text(if (diposting) "Diposting" else "Draf", color = MaterialTheme.colorScheme.onSurfaceVariant)
            CustomIconButton(Icons.Default.Visibility, onDetailRequest, contentDescription = "Rincian", tooltip = "Rincian")
            // For a posted journal these three buttons are not composed, so the row ends with the
            // status and the detail button.
            if (!diposting) {
                CustomIconButton(Icons.Default.Edit, onEditRequest, contentDescription = "Ubah", tooltip = "Ubah")
                CustomIconButton(Icons.Default.Delete, onDeleteRequest, contentDescription = "Hapus", tooltip = "Hapus")
                CustomIconButton(Icons.Default.Lock, onPostRequest, contentDescription = "Posting", tooltip = "Posting")
            }
        }
    }
}
