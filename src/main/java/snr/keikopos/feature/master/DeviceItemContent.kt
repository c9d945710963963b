/*
 * Renders one device as a card: a text column describing the device and its customer, beside a row
 * of three icon buttons for edit, service history and delete. Each button's click handler is an
 * action object created from this function's inputs and remembered across recompositions. The
 * caller owns the history list, the selected-device holder and the delete target; they are handed
 * to the action objects rather than changed here.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.global.CustomIconButton

@Composable
private fun DeviceItemContent(
    device: DeviceCustomerEntity,
    customer: CustomerEntity?,
    viewModel: DeviceViewModel,
    scope: CoroutineScope,
    ticketHistoryList: MutableState<List<ServiceTicketEntity>>,
    showTicketHistory: MutableState<DeviceCustomerEntity?>,
    deleteTarget: MutableState<DeviceCustomerEntity?>
) {
    Column(Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Weight 1f gives the text column the width the button row leaves over, so long text
            // does not push the buttons away.
            Column(Modifier.weight(1f)) {
                val title = "${device.merek.orEmpty()} ${device.model.orEmpty()}".trim()
                Text(title.ifBlank { device.serialNumber.orEmpty().ifBlank { "Device" } },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Nothing is left out here, so an empty serial still shows the type followed by a
                // trailing bullet.
                Text("${device.tipeDevice.orEmpty()} \u2022 ${device.serialNumber.orEmpty()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (!device.noPolisi.isNullOrBlank())
                    Text("No. Polisi: ${device.noPolisi}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)

                // When no customer entity is supplied, the raw customer code is shown instead of a
                // name.
                Text("Customer: ${customer?.nama ?: device.customerKode}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)

                if (!device.keluhan.isNullOrBlank())
                    Text("Keluhan: ${device.keluhan}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keyed on the view model and device, so the same action object is reused until
                // either of them changes.
                val editAction = remember(viewModel, device) { EditDeviceAction(viewModel, device) }
                CustomIconButton(
                    icon = Icons.Default.Edit,
                    onClick = editAction,
                    text = "Edit",
                    desc = "Edit device"
                )

                // Keyed on scope and device only; the two state holders are passed in but are not
                // keys.
                val actionShowTicketHistory = remember(scope, device) {
                    ShowTicketHistoryAction(scope, device, ticketHistoryList, showTicketHistory)
                }
                CustomIconButton(
                    icon = Icons.Default.CheckCircle,
                    onClick = actionShowTicketHistory,
                    text = "Riwayat Servis",
                    desc = "Lihat riwayat servis device ini"
                )

                // Rebuilt only when the device changes; it receives the caller's delete-target
                // holder.
                val deleteAction = remember(device) { DeleteDeviceAction(device, deleteTarget) }

                CustomIconButton(
                    icon = Icons.Default.Delete,
                    onClick = deleteAction,
                    text = "Hapus",
                    desc = "Hapus device",
                    color = MaterialTheme.colorScheme.error

                )
            }
        }
    }
}
