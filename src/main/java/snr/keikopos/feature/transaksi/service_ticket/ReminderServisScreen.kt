/*
 * Finds customer devices whose periodic service is due soon or overdue and lists them.
 * daftarReminder is a pure function over tickets, devices, an interval and today's date. The
 * screen feeds it rows from the DB and LocalDate.now() on the IO dispatcher, rerunning whenever
 * the interval text changes. Each ReminderServis carries the matching device, or null when none
 * matches, together with the last finished ticket, the due date and the days left.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomInput

/** Servis berkala [device] berikutnya jatuh pada [jatuhTempo]; [sisaHari] < 0 berarti sudah lewat. */
data class ReminderServis(val device: DeviceCustomerEntity?, val terakhir: ServiceTicketEntity, val jatuhTempo: LocalDate, val sisaHari: Long)

/**
 * Per device, servis terakhir yang selesai/diambil (tanggal selesai, atau masuk bila kosong) ditambah
 * [intervalHari]; yang jatuh tempo paling lambat [batasHari] dari [hariIni] didaftar, paling dekat dulu.
 */
fun daftarReminder(
    tickets: List<ServiceTicketEntity>, devices: List<DeviceCustomerEntity>,
    intervalHari: Int, hariIni: LocalDate, batasHari: Int = 7,
): List<ReminderServis> {
    /**
     * Uses tglSelesai, falling back to tglMasuk, and parses its first 10 characters as an ISO
     * yyyy-MM-dd date. A null or unparseable value gives null, and that ticket is skipped.
     */
    fun tanggal(t: ServiceTicketEntity) = (t.tglSelesai ?: t.tglMasuk)?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    /**
     * Only non-deleted tickets with a device and status SELESAI or DIAMBIL count, so open tickets
     * never move a due date.
     */
    return tickets.filter { it.isDeleted == 0 && it.deviceId != null && (it.status == "SELESAI" || it.status == "DIAMBIL") }
        .groupBy { it.deviceId }
        .mapNotNull { (id, daftar) ->
            val akhir = daftar.mapNotNull { t -> tanggal(t)?.let { t to it } }.maxByOrNull { it.second } ?: return@mapNotNull null
            // Example: last service on epoch day 100 with interval 90 is due on day 190, and today
            // as day 185 gives sisaHari 5.
            val jatuh = akhir.second.plusDays(intervalHari.toLong())
            ReminderServis(devices.firstOrNull { it.id == id }, akhir.first, jatuh, jatuh.toEpochDay() - hariIni.toEpochDay())
        }
        .filter { it.sisaHari <= batasHari }
        .sortedBy { it.jatuhTempo }
}

/** Daftar device yang jatuh tempo servis berkala; interval bisa diubah. */
@Composable
fun ReminderServisScreen(onBack: () -> Unit = {}) {
    var interval by remember { mutableStateOf("90") }
    var daftar by remember { mutableStateOf<List<ReminderServis>>(emptyList()) }
    // Keyed on the interval text, so each edit relaunches the load and cancels the one still
    // running.
    LaunchedEffect(interval) {
        // An empty field or digits too long for Int end the effect, and the previous list stays
        // shown.
        val hari = interval.toIntOrNull() ?: return@LaunchedEffect
        daftar = withContext(Dispatchers.IO) {
            val db = DatabaseHelper.database
            daftarReminder(db.serviceTicketDao().selectRiwayat(), db.deviceCustomerDao().selectAll(), hari, LocalDate.now())
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        CommonTopAppBar("Reminder Servis", onBack = onBack)
        // Non-digits are stripped, so the field only ever holds digits or nothing.
        CustomInput(interval, { interval = it.filter(Char::isDigit) }, "Interval Servis (hari)", Modifier.fillMaxWidth())
        // Also shown before the first load finishes, because the list starts empty.
        if (daftar.isEmpty()) Text("Tidak ada servis yang jatuh tempo.", Modifier.padding(8.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(daftar) { r ->
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(labelDevice(r.device), fontWeight = FontWeight.SemiBold)
                            Text("Servis terakhir ${r.terakhir.noTicket} • Jatuh tempo ${r.jatuhTempo}", style = MaterialTheme.typography.bodySmall)
                        }
                        // A negative value is negated for display in the error color, so sisaHari
                        // -3 shows "lewat 3 hari".
                        Text(if (r.sisaHari >= 0) "${r.sisaHari} hari lagi" else "lewat ${-r.sisaHari} hari",
                            color = if (r.sisaHari < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

class ReminderServisFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { ReminderServisScreen(onBack = { navigator.pop() }) }
    }
}
