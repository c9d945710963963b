/*
 * Builds the service-ticket screen from a ServiceTicketViewModel. Its state drives a searchable
 * ticket list that can be filtered by status, plus three dialogs: the ticket form, the ticket
 * detail and the item form. Card buttons and dialog buttons call back into the view model, which
 * owns all data and visibility flags. The screen itself keeps only the ticket waiting for delete
 * confirmation. Two extension functions add screen-level actions: opening the item form for a
 * given ticket, and printing a receipt from the ticket, its device and, when they are loaded, its
 * items.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.SrDropdown
import snr.keikopos.global.formatNumber
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem

/** Label device: "merek model (serial)". */
internal fun labelDevice(d: DeviceCustomerEntity?): String {
    // A null device shows "-". Otherwise the brand and model are joined with a space, and a
    // non-blank serial number is appended in parentheses. For example, brand "Acer" with no model
    // and a blank serial gives "Acer". No brand, model or serial gives "Device". Only serial "X1"
    // gives "(X1)", because the leading space is trimmed away.
    if (d == null) return "-"
    val nama = listOfNotNull(d.merek, d.model).joinToString(" ").trim()
    val sn = d.serialNumber.orEmpty()
    return if (sn.isBlank()) nama.ifBlank { "Device" } else "$nama ($sn)".trim()
}

/** Buka detail [ticket] lalu langsung form item baru. */
fun ServiceTicketViewModel.openAddItem(ticket: ServiceTicketEntity) {
    // Calls the view model's no-argument openAddItem first, then openDetail for the same ticket.
    // The screen hides the detail dialog whenever showAddItem is set, so only the item form is
    // visible.
    openAddItem()
    openDetail(ticket)
}

/** Cetak tanda terima tiket ke printer struk sesi. */
fun ServiceTicketViewModel.printTicket(ticket: ServiceTicketEntity) {
    // The device is found by id among the loaded devices. When no device matches, labelDevice
    // prints "-" as the customer name.
    val dev = state.devices.firstOrNull { it.id == ticket.deviceId }
    // Item lines come from the view model only when this ticket is the one open in detail.
    // Printing any other ticket from the list produces a receipt without item lines. Items with
    // isDeleted other than 0 are left out.
    val items = if (state.selectedTicket?.id == ticket.id) state.selectedItems.filter { it.isDeleted == 0 } else emptyList()
    // The receipt's invoice id carries the ticket number and its customer name carries the device
    // label. Item lines are numbered from 1, and qty is converted with toInt. Subtotal and both
    // grand totals are all set to totalBiaya. A new ReceiptService is created for each print.
    ReceiptService().printReceipt(ReceiptData(
        invoiceId = ticket.noTicket, tanggal = ticket.tglMasuk.orEmpty(), customerNama = labelDevice(dev),
        items = items.mapIndexed { i, it -> ReceiptItem(i + 1, it.kodeBarang.orEmpty(), it.namaItem.orEmpty(), it.qty.toInt(), it.harga, it.subTotal) },
        subtotal = ticket.totalBiaya, grandTotal = ticket.totalBiaya, grandTotalAkhir = ticket.totalBiaya,
    ))
}

/** Kartu satu tiket: nomor, status, device, teknisi, total dan tombol aksinya. */
@Composable
fun ServiceTicketCard(
    ticket: ServiceTicketEntity,
    device: DeviceCustomerEntity?,
    onEdit: () -> Unit,
    onAddItem: () -> Unit,
    onDelete: () -> Unit,
    onPrint: () -> Unit,
    onStatusChange: (String) -> Unit,
    onInvoice: () -> Unit,
) {
    // The info column takes the remaining width through weight, so the status dropdown and icon
    // buttons keep their own size on the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(ticket.noTicket, fontWeight = FontWeight.Bold)
                // The badge colour comes from statusColor, which compares the status
                // case-insensitively.
                BadgeBox(ticket.status, statusColor(ticket.status))
            }
            Text("Device: ${labelDevice(device)}", style = MaterialTheme.typography.bodySmall)
            Text("Teknisi: ${ticket.teknisi ?: "-"} • Masuk: ${ticket.tglMasuk ?: "-"}", style = MaterialTheme.typography.bodySmall)
            // The invoice number is appended only when noTrx is non-null, giving "Total: Rp
            // <amount> • Invoice <noTrx>".
            Text("Total: Rp ${formatNumber(ticket.totalBiaya)}" + (ticket.noTrx?.let { " • Invoice $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // Choosing a value from STATUS_TIKET only reports it through onStatusChange. The card
        // keeps no state, so the badge changes only once the caller's ticket data changes.
        SrDropdown(ticket.status, STATUS_TIKET, onStatusChange, "Status", 150.dp)
        CustomIconButton(Icons.Default.Add, onAddItem, contentDescription = "Tambah Item", tooltip = "Tambah part/jasa")
        CustomIconButton(Icons.Default.Edit, onEdit, contentDescription = "Edit", tooltip = "Edit tiket")
        CustomIconButton(Icons.Default.Print, onPrint, contentDescription = "Cetak", tooltip = "Cetak tanda terima")
        // The invoice button appears only while the ticket has a blank or null transaction number.
        // Once an invoice number is stored, the button disappears from the card.
        if (ticket.noTrx.isNullOrBlank()) CustomIconButton(Icons.Default.Receipt, onInvoice, contentDescription = "Invoice", tooltip = "Buat invoice penjualan")
        CustomIconButton(Icons.Default.Delete, onDelete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
    }
}

/**
 * Tiket servis: cari, saring status, tambah/ubah tiket (device, keluhan, mekanik, estimasi), detail dengan
 * item part/jasa, ubah status, buat invoice penjualan, hapus. [onBackButton] = [onBack] bila tidak diisi.
 */
@Composable
fun ServiceTicketScreen(onBack: () -> Unit = {}, onBackButton: () -> Unit = onBack) {
    // The view model is created once and reused across recompositions while the screen stays in
    // composition.
    val vm = remember { ServiceTicketViewModel() }
    val s = vm.state
    val session = LocalSessionManager.current
    // Holds the ticket whose deletion awaits confirmation. A non-null value shows the confirm
    // dialog at the end of the screen.
    val deleteTarget = remember { mutableStateOf<ServiceTicketEntity?>(null) }
    // Keyed on Unit, so the data loads once on first composition and not again on recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        CommonTopAppBar("Tiket Servis", onBack = onBackButton)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomInput(s.searchQuery, vm::onSearch, "Cari Tiket", Modifier.weight(1f))
            // "SEMUA" exists only for display. Picking it sends an empty filter to the view model,
            // and an empty filter is shown as "SEMUA", so "all statuses" is always stored as an
            // empty string.
            SrDropdown(s.statusFilter.ifBlank { "SEMUA" }, listOf("SEMUA") + STATUS_TIKET, { vm.onFilterStatus(if (it == "SEMUA") "" else it) }, "Status", 160.dp)
            CustomButton("+ Tiket Baru", vm::openAdd)
        }
        s.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(4.dp)) }
        LazyColumn(Modifier.fillMaxSize()) {
            // Tickets with isDeleted other than 0 are hidden. Using the id as the key keeps each
            // card tied to its ticket as the list changes.
            items(s.tickets.filter { it.isDeleted == 0 }, key = { it.id }) { t ->
                CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = { vm.openDetail(t) }) {
                    // Each card resolves its device from the loaded list, and every callback
                    // captures that card's ticket. Invoice creation passes the current session
                    // user id.
                    ServiceTicketCard(t, s.devices.firstOrNull { it.id == t.deviceId },
                        { vm.openEdit(t) }, { vm.openAddItem(t) }, { deleteTarget.value = t }, { vm.printTicket(t) },
                        { st -> vm.updateStatus(t, st) }, { vm.createInvoice(t, session.getUserId()) })
                }
            }
        }
    }

    // One dialog serves both new and edited tickets. The title switches on whether editing is
    // null.
    if (s.showForm) AlertDialog(
        onDismissRequest = vm::closeForm,
        title = { Text(if (s.editing == null) "Tiket Baru" else "Edit ${s.editing.noTicket}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val devLabels = s.devices.map { labelDevice(it) }
                // devIdx is -1 when deviceId is empty or matches no loaded device. getOrNull then
                // yields an empty label, and no complaint line is shown.
                val devIdx = s.devices.indexOfFirst { it.id == s.deviceId }
                // The chosen label is mapped back to a device through its position. When two
                // devices share a label, indexOf resolves to the first of them.
                SrDropdown(devLabels.getOrNull(devIdx).orEmpty(), devLabels, { l -> s.devices.getOrNull(devLabels.indexOf(l))?.let { vm.update("deviceId", it.id) } }, "Device", 360.dp)
                // Shows the chosen device's stored complaint in error colour under the dropdown.
                s.devices.getOrNull(devIdx)?.keluhan?.let { Text("Keluhan: $it", color = MaterialTheme.colorScheme.error) }
                val mekNames = s.mekanikList.map { it.nama }
                // Mechanics are matched by name in both directions, so the first mechanic with a
                // given name is the one shown and stored.
                SrDropdown(s.mekanikList.firstOrNull { it.id == s.mekanikId }?.nama.orEmpty(), mekNames,
                    { n -> s.mekanikList.firstOrNull { it.nama == n }?.let { vm.update("mekanikId", it.id) } }, "Mekanik", 360.dp)
                CustomInput(s.teknisi, { vm.update("teknisi", it) }, "Teknisi", Modifier.fillMaxWidth())
                CustomInput(s.estimasiBiaya, { vm.update("estimasiBiaya", it) }, "Estimasi Biaya", Modifier.fillMaxWidth())
                CustomInput(s.estimasiSelesai, { vm.update("estimasiSelesai", it) }, "Estimasi Selesai (yyyy-MM-dd)", Modifier.fillMaxWidth())
                CustomInput(s.catatan, { vm.update("catatan", it) }, "Catatan / Keluhan", Modifier.fillMaxWidth())
                s.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { CustomButton("Simpan", vm::saveTicket, isLoading = s.saving) },
        dismissButton = { CustomButton("Batal", vm::closeForm, variant = CustomButtonVariant.Secondary) },
    )

    val detail = s.selectedTicket
    // The detail dialog needs showDetail and a selected ticket, and it is hidden while the item
    // form is open, so the two dialogs never stack. Reading selectedTicket into a local val lets
    // the null check carry into the lambdas.
    if (s.showDetail && detail != null && !s.showAddItem) AlertDialog(
        onDismissRequest = vm::closeDetail,
        title = { Text("Tiket ${detail.noTicket} • ${detail.status}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Device: ${labelDevice(s.devices.firstOrNull { it.id == detail.deviceId })}")
                // Each line shows type, name, qty × price = subtotal, using the stored subTotal
                // rather than recomputing it. Items with isDeleted other than 0 are skipped.
                s.selectedItems.filter { it.isDeleted == 0 }.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${item.tipeItem} • ${item.namaItem.orEmpty()} • ${formatNumber(item.qty)} × ${formatNumber(item.harga)} = ${formatNumber(item.subTotal)}", Modifier.weight(1f))
                        CustomIconButton(Icons.Default.Edit, { vm.openEditItem(item) }, contentDescription = "Edit Item")
                        CustomIconButton(Icons.Default.Delete, { vm.deleteItem(item) }, contentDescription = "Hapus Item", tint = MaterialTheme.colorScheme.error)
                    }
                }
                // The part, service and overall totals come from the ticket entity, not from
                // summing the lines shown above.
                Text("Part: ${formatNumber(detail.totalPart)} • Jasa: ${formatNumber(detail.totalJasa)}")
                Text("Total Biaya: ${formatNumber(detail.totalBiaya)}", fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { CustomButton("+ Item", vm::openAddItem) },
        dismissButton = { CustomButton("Tutup", vm::closeDetail, variant = CustomButtonVariant.Secondary) },
    )

    // The item form depends only on showAddItem, so it can appear from the card button or from the
    // detail dialog.
    if (s.showAddItem) AlertDialog(
        onDismissRequest = vm::closeAddItem,
        title = { Text(if (s.editingItem == null) "Tambah Item" else "Edit Item") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only "KOMPONEN" and "JASA" are offered, and the state starts at "KOMPONEN".
                SrDropdown(s.itemTipeItem, listOf("KOMPONEN", "JASA"), { vm.updateItem("tipeItem", it) }, "Tipe", 200.dp)
                CustomInput(s.itemName, { vm.updateItem("namaItem", it) }, "Nama Item", Modifier.fillMaxWidth())
                CustomInput(s.itemQty, { vm.updateItem("qty", it) }, "Qty", Modifier.fillMaxWidth())
                CustomInput(s.itemHarga, { vm.updateItem("harga", it) }, "Harga", Modifier.fillMaxWidth())
                // The mechanic picker appears only for service items. A chosen itemMekanikId stays
                // in state if the type is switched back.
                if (s.itemTipeItem == "JASA") {
                    val mekNames = s.mekanikList.map { it.nama }
                    SrDropdown(s.mekanikList.firstOrNull { it.id == s.itemMekanikId }?.nama.orEmpty(), mekNames,
                        { n -> s.mekanikList.firstOrNull { it.nama == n }?.let { vm.updateItem("itemMekanikId", it.id) } }, "Mekanik", 300.dp)
                }
                s.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { CustomButton("Simpan Item", vm::saveItem) },
        dismissButton = { CustomButton("Batal", vm::closeAddItem, variant = CustomButtonVariant.Secondary) },
    )

    // Confirming deletes the ticket and then clears the target. Dismissing only clears it. The
    // message tells the user the ticket can be restored from service history.
    deleteTarget.value?.let { t ->
        CustomDialog(
            title = "Hapus Tiket", message = "Hapus tiket ${t.noTicket}? Tiket masih bisa dipulihkan dari Riwayat Servis.",
            onConfirm = { vm.deleteTicket(t); deleteTarget.value = null }, onDismiss = { deleteTarget.value = null },
            confirmText = "Hapus", dismissText = "Batal",
        )
    }
}

