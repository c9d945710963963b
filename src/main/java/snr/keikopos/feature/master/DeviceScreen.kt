/*
 * Device master screen driven by DeviceViewModel. The view model supplies the searched list, the
 * customers, the open form and its error, and it receives every edit, save and delete. The screen
 * itself keeps only the device chosen for deletion, plus the device whose ticket history is open
 * and that history list. Three dialogs depend on state: the form dialog whenever vm.form is set,
 * the history dialog whenever showTicketHistory is set, and the delete confirmation whenever
 * deleteTarget is set.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketFullScreenBinding
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.SrDropdown

/**
 * Master device pelanggan: cari, tambah, ubah, hapus, riwayat servis per device dan tombol tiket baru
 * ([onCreateServiceTicket], bawaannya membuka layar tiket lewat navigator). [onBackButton] = [onBack] bila tidak diisi.
 */
@Composable
fun DeviceScreen(onBack: () -> Unit = {}, onCreateServiceTicket: (() -> Unit)? = null, onBackButton: () -> Unit = onBack) {
    val navigator = LocalNavigator.current
    // Without a callback, the default pushes the service ticket screen. When no navigator is
    // present, the button does nothing.
    val tiketBaru: () -> Unit = onCreateServiceTicket ?: { navigator?.push(ServiceTicketFullScreenBinding()) }
    // The view model is created once while the screen stays in composition and is loaded on first
    // composition by the LaunchedEffect below.
    val vm = remember { DeviceViewModel() }
    val scope = rememberCoroutineScope()
    val deleteTarget = remember { mutableStateOf<DeviceCustomerEntity?>(null) }
    val showTicketHistory = remember { mutableStateOf<DeviceCustomerEntity?>(null) }
    val ticketHistoryList = remember { mutableStateOf<List<ServiceTicketEntity>>(emptyList()) }
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        CommonTopAppBar("Master Device", onBack = onBackButton)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomInput(vm.search, { vm.search = it }, "Cari Device", Modifier.weight(1f))
            CustomButton("+ Tambah Device", vm::openAdd)
            CustomButton("Tiket Baru", tiketBaru, variant = CustomButtonVariant.Secondary)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by device id, so each card keeps its identity when the list changes.
            items(vm.tampil(), key = { it.id }) { d ->
                CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The title falls back in order: merek and model, then serial number,
                            // then the word Device when both are blank.
                            Text("${d.merek.orEmpty()} ${d.model.orEmpty()}".trim().ifBlank { d.serialNumber.orEmpty().ifBlank { "Device" } }, fontWeight = FontWeight.SemiBold)
                            Text("${d.tipeDevice.orEmpty()} • ${d.serialNumber.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                            // Shows the customer's name when its kode is among vm.customers,
                            // otherwise the raw customerKode.
                            Text("Customer: ${vm.customers.firstOrNull { it.kode == d.customerKode }?.nama ?: d.customerKode.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                            if (!d.keluhan.isNullOrBlank()) Text("Keluhan: ${d.keluhan}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                        // Actions are remembered per device, so they are rebuilt only when that
                        // row's device changes.
                        CustomIconButton(Icons.Default.Edit, remember(d) { EditDeviceAction(vm, d) }, contentDescription = "Edit")
                        CustomIconButton(Icons.Default.CheckCircle, remember(d) { ShowTicketHistoryAction(scope, d, ticketHistoryList, showTicketHistory) }, contentDescription = "Riwayat Servis")
                        // The delete action is given deleteTarget. Setting it opens the
                        // confirmation dialog below, which calls vm.delete.
                        CustomIconButton(Icons.Default.Delete, remember(d) { DeleteDeviceAction(d, deleteTarget) }, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    // The title reads Edit when the form's id already belongs to a device in vm.devices, otherwise
    // Tambah.
    vm.form?.let { f ->
        AlertDialog(
            onDismissRequest = CloseFormAction(vm),
            title = { Text(if (vm.devices.any { it.id == f.id }) "Edit Device" else "Tambah Device") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Options are "kode - nama" strings. The current one is found by its "kode - "
                    // prefix, and a pick stores only the part before " - " as customerKode.
                    val nama = vm.customers.map { "${it.kode} - ${it.nama}" }
                    SrDropdown(nama.firstOrNull { it.startsWith("${f.customerKode} - ") }.orEmpty(), nama,
                        { p -> vm.update(f.copy(customerKode = p.substringBefore(" - "))) }, "Customer", 360.dp)
                    // Each field copies the form with one value changed and hands it to vm.update.
                    // Null values display as empty text.
                    CustomInput(f.tipeDevice.orEmpty(), { vm.update(f.copy(tipeDevice = it)) }, "Tipe Device", Modifier.fillMaxWidth())
                    CustomInput(f.merek.orEmpty(), { vm.update(f.copy(merek = it)) }, "Merek", Modifier.fillMaxWidth())
                    CustomInput(f.model.orEmpty(), { vm.update(f.copy(model = it)) }, "Model", Modifier.fillMaxWidth())
                    CustomInput(f.serialNumber.orEmpty(), { vm.update(f.copy(serialNumber = it)) }, "Serial Number", Modifier.fillMaxWidth())
                    CustomInput(f.noPolisi.orEmpty(), { vm.update(f.copy(noPolisi = it)) }, "No. Polisi", Modifier.fillMaxWidth())
                    CustomInput(f.keluhan.orEmpty(), { vm.update(f.copy(keluhan = it)) }, "Keluhan", Modifier.fillMaxWidth())
                    // The view model's error message, if any, shows under the fields.
                    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { CustomButton("Simpan", SaveAction(vm)) },
            dismissButton = { CustomButton("Batal", CloseFormAction(vm), variant = CustomButtonVariant.Secondary) },
        )
    }

    // Only the chosen device's title is taken from d. The list shown is whatever ticketHistoryList
    // holds.
    showTicketHistory.value?.let { d ->
        AlertDialog(
            onDismissRequest = { showTicketHistory.value = null },
            title = { Text("Riwayat Servis ${d.merek.orEmpty()} ${d.model.orEmpty()}") },
            text = {
                Column {
                    // An empty history shows a placeholder line instead of nothing.
                    if (ticketHistoryList.value.isEmpty()) Text("Belum ada tiket servis.")
                    ticketHistoryList.value.forEach { DeviceTicketContent(it) }
                }
            },
            confirmButton = { CustomButton("Tutup", { showTicketHistory.value = null }) },
        )
    }

    // Confirm deletes through the view model and clears the target, while dismiss only clears it.
    // Either way the dialog closes.
    deleteTarget.value?.let { d ->
        CustomDialog(
            title = "Hapus Device", message = "Hapus device ${d.merek.orEmpty()} ${d.model.orEmpty()}?",
            onConfirm = { vm.delete(d); deleteTarget.value = null }, onDismiss = { deleteTarget.value = null },
            confirmText = "Hapus", dismissText = "Batal",
        )
    }
}
