package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.MaterialTheme
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.theme.successSoft

/** Urutan status tiket servis, dari diterima sampai diambil pelanggan. */
val STATUS_TIKET = listOf("DITERIMA", "DIKERJAKAN", "SELESAI", "DIAMBIL", "BATAL")

/** Isi layar tiket servis: daftar, form tiket, detail dan form item part/jasa. */
data class ServiceTicketUiState(
    val tickets: List<ServiceTicketEntity> = emptyList(),
    val devices: List<DeviceCustomerEntity> = emptyList(),
    val mekanikList: List<MekanikEntity> = emptyList(),
    val loading: Boolean = true,
    val saving: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null,
    val searchQuery: String = "",
    val statusFilter: String = "",
    val showForm: Boolean = false,
    val editing: ServiceTicketEntity? = null,
    val deviceId: String = "",
    val estimasiBiaya: String = "",
    val estimasiSelesai: String = "",
    val teknisi: String = "",
    val mekanikId: String = "",
    val catatan: String = "",
    val showDetail: Boolean = false,
    val selectedTicket: ServiceTicketEntity? = null,
    val selectedItems: List<TicketItemEntity> = emptyList(),
    val showAddItem: Boolean = false,
    val editingItem: TicketItemEntity? = null,
    val itemTipeItem: String = "KOMPONEN",
    val itemName: String = "",
    val itemQty: String = "1",
    val itemHarga: String = "",
    val itemMekanikId: String = "",
)

/** Warna lencana status tiket (huruf besar/kecil sama saja). */
@Composable
fun statusColor(status: String): Color = when (status.uppercase()) {
    "SELESAI", "DIAMBIL" -> successSoft
    "DIKERJAKAN", "DALAM_PROSES" -> MaterialTheme.colorScheme.tertiary
    "BATAL" -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.primary
}
