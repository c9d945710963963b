/*
 * Renders one table entity as a compact card showing its number, name or location, a colored
 * status chip, its seat count and a delete button. The card deletes nothing itself. The button
 * only records the table in deleteTargetState and raises showDeleteConfirmState, so whoever owns
 * those two states decides what happens next, such as showing a confirmation.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.isianTegas

class MejaCardContent(private val meja: MejaEntity, private val statusColor: Color, private val deleteTargetState: MutableState<MejaEntity?>, private val showDeleteConfirmState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = meja.nomor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(2.dp))
            // Falls back to the location when the table has no name
            val lokasi = meja.nama.ifBlank { meja.lokasi }
            // Limited to a single line, so a long name or location is cut off rather than making
            // the card taller.
            Text(text = lokasi, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(4.dp))
            // The chip background comes from isianTegas applied to the same statusColor used for
            // the status text, so the chip and its label stay tied to one color.
            Surface(shape = MaterialTheme.shapes.small, color = isianTegas(statusColor), content = @Composable() {
                Text(text = meja.status, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = statusColor, style = MaterialTheme.typography.labelSmall)
            })
            Spacer(modifier = Modifier.height(4.dp))
            // A capacity of 4 shows as "4 kursi".
            Text(text = "${meja.kapasitas} kursi", style = MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(4.dp))
            // Because it is keyed on meja, the click lambda is rebuilt only when a different table
            // is passed; otherwise the same lambda is reused across recompositions.
            IconButton(onClick = remember(meja) { 
                {
                    // The target is set in the same click as the flag, so once the flag reads true
                    // the target names this card's table.
                    deleteTargetState.value = meja
                    showDeleteConfirmState.value = true
                 }
             }, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
    }
}
