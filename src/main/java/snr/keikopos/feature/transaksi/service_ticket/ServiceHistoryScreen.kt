/*
 * Shows the service ticket history through ServiceHistoryViewModel. The screen keeps one view
 * model across recompositions, loads it on entry and on refresh, and passes the search-filtered
 * tickets from tampil() with the device, mechanic and item lookups to ServiceHistoryDesktopGrid.
 * Row toggles and restores go back to the view model. ServiceHistoryCard renders one ticket as a
 * card, with item lines when expanded.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatNumber

/** Riwayat servis dalam tabel; klik baris membuka rincian item, tiket terhapus bisa dipulihkan. */
@Composable
fun ServiceHistoryScreen(onBack: () -> Unit = {}) {
    // remember keeps the same instance, with its loaded state, across recompositions. Because
    // state is snapshot state, reading it here recomposes the screen when the view model replaces
    // it.
    val vm = remember { ServiceHistoryViewModel() }
    val s = vm.state
    // The first load runs once; later ones come from the refresh button or from the view model's
    // own actions.
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        CommonTopAppBar("Riwayat Servis", onBack = onBack, onRefreshClick = vm::load)
        CustomInput(s.searchQuery, vm::onSearch, "Cari Riwayat", Modifier.fillMaxWidth())
        s.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        ServiceHistoryDesktopGrid(
            daftar = vm.tampil(), devices = s.devices, mekanikList = s.mekanikList, itemsByTicket = s.itemsByTicket,
            onToggle = { vm.toggleExpand(it.noTicket) }, onRestore = vm::restore, modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Kartu riwayat satu tiket (tampilan daftar): ringkasan, lalu item bila [expanded]. */
@Composable
fun ServiceHistoryCard(
    ticket: ServiceTicketEntity,
    device: DeviceCustomerEntity?,
    mekaniks: List<MekanikEntity>,
    expanded: Boolean,
    sis: List<TicketItemEntity>,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
) {
    // A tap anywhere on the card calls onFirstAction, while the button below calls onSecondAction.
    CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = onFirstAction) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ticket.noTicket, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            BadgeBox(ticket.status, statusColor(ticket.status))
        }
        Text("${labelDevice(device)} • Rp ${formatNumber(ticket.totalBiaya)}", style = MaterialTheme.typography.bodySmall)
        if (expanded) sis.forEach { i ->
            val mek = mekaniks.firstOrNull { it.id == i.mekanikId }?.nama?.let { " • $it" }.orEmpty()
            // subTotal is shown as stored, not recomputed from qty and harga.
            Text("${i.tipeItem} ${i.namaItem.orEmpty()} ${formatNumber(i.qty)} × ${formatNumber(i.harga)} = ${formatNumber(i.subTotal)}$mek",
                style = MaterialTheme.typography.bodySmall)
        }
        CustomButton(if (expanded) "Tutup" else "Rincian", onSecondAction)
    }
}
