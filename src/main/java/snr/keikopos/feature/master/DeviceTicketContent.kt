/*
 * Renders one service ticket as a padded, full-width row. The first line shows the ticket number
 * in bold beside a status badge, coloured by statusColor from the same status string. Technician,
 * total cost and intake date each follow on their own line, but only when that field holds a
 * value.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.feature.transaksi.service_ticket.statusColor
import snr.keikopos.global.BadgeBox

@Composable
fun DeviceTicketContent(ticket: ServiceTicketEntity) {
    Row(
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all width left in the row, so long text wraps inside it;
        // with only one child, SpaceBetween has nothing to spread.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = ticket.noTicket,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(8.dp))
                BadgeBox(
                    text = ticket.status,
                    color = statusColor(ticket.status)
                )
            }
            // A null, empty or whitespace-only technician name hides this line entirely.
            if (!ticket.teknisi.isNullOrBlank()) {
                Text(
                    text = "Teknisi: ${ticket.teknisi}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The total is hidden when it is zero or negative.
            if (ticket.totalBiaya > 0) {
                Text(
                    text = "Total: Rp ${"%,.0f".format(ticket.totalBiaya)}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // A null intake date skips the line; otherwise the value is printed through its string
            // form unchanged.
            ticket.tglMasuk?.let {
                Text(
                    text = "Masuk: $it",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
