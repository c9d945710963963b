/*
 * Shows active service tickets grouped by status as a dashboard. antrianPerStatus builds the
 * groups in the order of STATUS_TIKET, followed by any other statuses found. The screen loads
 * devices and tickets on the IO dispatcher and reloads when the refresh button bumps the muat
 * counter. Each status card shows the ticket count, the sum of totalBiaya, and one line per ticket
 * with its device label and technician.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar

/** Tiket aktif dikelompokkan per status menurut urutan [STATUS_TIKET]; status kosong tetap tampil. */
fun antrianPerStatus(tickets: List<ServiceTicketEntity>): Map<String, List<ServiceTicketEntity>> {
    // Deleted tickets never reach any group.
    val aktif = tickets.filter { it.isDeleted == 0 }
    // Statuses present in the tickets but missing from STATUS_TIKET, in first-seen order, are
    // added after the known ones so that no ticket disappears from the dashboard.
    val lain = aktif.map { it.status }.distinct() - STATUS_TIKET.toSet()
    // associateWith keeps key insertion order, and a known status with no tickets maps to an empty
    // list. Example: STATUS_TIKET [A, B] and tickets with statuses B and X give A → [], B → [its
    // tickets], X → [its tickets].
    return (STATUS_TIKET + lain).associateWith { st -> aktif.filter { it.status == st } }
}

/** Antrian tiket servis per status, dengan jumlah dan total biaya tiap status. */
@Composable
fun ServiceDashboardScreen(onBack: () -> Unit = {}) {
    var antrian by remember { mutableStateOf<Map<String, List<ServiceTicketEntity>>>(emptyMap()) }
    var devices by remember { mutableStateOf<List<DeviceCustomerEntity>>(emptyList()) }
    // A reload counter whose value means nothing; only its change restarts the effect.
    var muat by remember { mutableStateOf(0) }
    LaunchedEffect(muat) {
        withContext(Dispatchers.IO) {
            val db = DatabaseHelper.database
            devices = db.deviceCustomerDao().selectAll()
            antrian = antrianPerStatus(db.serviceTicketDao().selectRiwayat())
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
        CommonTopAppBar("Dashboard Servis", onBack = onBack, onRefreshClick = { muat++ })
        antrian.forEach { (status, daftar) ->
            CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BadgeBox(status, statusColor(status))
                    // Count and total are taken from the group's tickets, so an empty group shows
                    // a count of 0.
                    Text("${daftar.size} tiket • Rp ${snr.keikopos.global.formatNumber(daftar.sumOf { it.totalBiaya })}", fontWeight = FontWeight.SemiBold)
                }
                daftar.forEach { t ->
                    Text("${t.noTicket} • ${labelDevice(devices.firstOrNull { it.id == t.deviceId })} • ${t.teknisi ?: "-"}",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

class ServiceDashboardFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { ServiceDashboardScreen(onBack = { navigator.pop() }) }
    }
}
