/*
 * Holds the screen state for service tickets and their line items, and changes it through actions
 * called by the UI. Each action that touches data runs in a background coroutine, reads or writes
 * through the DAOs of the shared database, and then replaces the whole state with a copy. Writes
 * set syncStatus to 0 and call BackgroundSyncManager.triggerMasterSync, and deletes only mark rows
 * with isDeleted = 1. Ticket-level writes end by calling load(), which rereads tickets, devices
 * and mechanics. Item writes instead recompute the ticket's part and labour totals from the stored
 * items and save the ticket again.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.shared.repository.AppErrorLog

class ServiceTicketViewModel {
  /**
   * The SupervisorJob keeps one failed coroutine from cancelling the scope, so later actions can
   * still launch. Work runs on Dispatchers.Default, so state is assigned from worker threads.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Every change in this class assigns a new copy rather than mutating fields, and that assignment
   * is what lets Compose see the change.
   */
  var state by mutableStateOf(ServiceTicketUiState())
    private set

  /**
   * A getter, so DatabaseHelper.database is read again on each access instead of being held by the
   * view model.
   */
  private val db: KeikoDatabase get() = DatabaseHelper.database

  /**
   * Devices and mechanics are read in their own try blocks, so a failure there gives an empty list
   * while tickets still load. Only a failure in selectRiwayat leaves all three lists unchanged,
   * and loading is set false either way.
   */
  fun load() {
    scope.launch {
      try {
        val tickets = db.serviceTicketDao().selectRiwayat()
        val devices = try { db.deviceCustomerDao().selectAll() } catch (_: Exception) { emptyList() }
        val mekanik = try { db.mekanikDao().selectAll() } catch (_: Exception) { emptyList() }
        state = state.copy(tickets = tickets, devices = devices, mekanikList = mekanik, loading = false)
      } catch (e: Exception) {
        println("[ServiceTicketVM] Error load: ${e.message}")
        state = state.copy(loading = false)
      }
    }
  }

  fun clearToast() { state = state.copy(message = null) }

  /**
   * searchQuery is set at once so the field updates. The full history is then read again and
   * filtered case-insensitively, and a blank query shows every ticket.
   */
  fun onSearch(q: String) {
    state = state.copy(searchQuery = q)
    scope.launch {
      try {
        val all = db.serviceTicketDao().selectRiwayat()
        val filtered = if (q.isBlank()) all else all.filter {
          // The device is looked up in the devices from the last load(). A ticket with no matching
          // device can only match on its number or technician, because the missing device fields
          // become empty strings.
          val dev = state.devices.find { d -> d.id == it.deviceId }
          it.noTicket.contains(q, true) || (it.teknisi ?: "").contains(q, true) ||
          (dev?.merek ?: "").contains(q, true) || (dev?.model ?: "").contains(q, true) ||
          (dev?.serialNumber ?: "").contains(q, true)
        }
        state = state.copy(tickets = filtered)
      } catch (e: Exception) {
        println("[ServiceTicketVM] search err: ${e.message}")
        AppErrorLog.lapor("UI", "onSearch", "[ServiceTicketVM] search err: ${e.message}", e::class.simpleName)
      }
    }
  }

  /**
   * Only an exact, case-sensitive status match is kept, and a blank status shows all tickets.
   */
  fun onFilterStatus(status: String) {
    state = state.copy(statusFilter = status)
    scope.launch {
      try {
        val all = db.serviceTicketDao().selectRiwayat()
        val filtered = if (status.isBlank()) all else all.filter { it.status == status }
        state = state.copy(tickets = filtered)
      } catch (e: Exception) {
        println("[ServiceTicketVM] filter err: ${e.message}")
        AppErrorLog.lapor("UI", "onFilterStatus", "[ServiceTicketVM] filter err: ${e.message}", e::class.simpleName)
      }
    }
  }

  // Form
  fun openAdd() {
    // The first known device is preselected. With no devices deviceId stays blank, and saveTicket
    // then rejects the form.
    val firstDevice = state.devices.firstOrNull()
    state = state.copy(showForm = true, editing = null,
      deviceId = firstDevice?.id ?: "", estimasiBiaya = "", estimasiSelesai = "",
      teknisi = "", mekanikId = "", catatan = "", errorMessage = null)
  }

  fun openEdit(ticket: ServiceTicketEntity) {
    // The cost is shown with no decimals, so 150000.0 becomes "150000". Null fields show as empty
    // text.
    state = state.copy(showForm = true, editing = ticket,
      deviceId = ticket.deviceId ?: "", estimasiBiaya = ticket.estimasiBiaya?.let { "%.0f".format(it) } ?: "",
      estimasiSelesai = ticket.estimasiSelesai ?: "", teknisi = ticket.teknisi ?: "",
      mekanikId = ticket.mekanikId ?: "", catatan = ticket.catatan ?: "", errorMessage = null)
  }

  fun closeForm() { state = state.copy(showForm = false, editing = null, errorMessage = null) }

  /**
   * Any unknown field name falls through to catatan, and every edit clears errorMessage.
   */
  fun update(field: String, value: String) {
    state = when (field) {
      "deviceId" -> state.copy(deviceId = value, errorMessage = null)
      "estimasiBiaya" -> state.copy(estimasiBiaya = value, errorMessage = null)
      "estimasiSelesai" -> state.copy(estimasiSelesai = value, errorMessage = null)
      "teknisi" -> state.copy(teknisi = value, errorMessage = null)
      "mekanikId" -> {
        // Picking a mechanic also fills teknisi with that mechanic's name. If the id is not in
        // mekanikList, the typed teknisi is kept.
        val mk = state.mekanikList.find { m -> m.id == value }
        state.copy(mekanikId = value, teknisi = mk?.nama ?: state.teknisi, errorMessage = null)
      }
      else -> state.copy(catatan = value, errorMessage = null)
    }
  }

  fun saveTicket() {
    // The device check runs before launching, so a blank device only sets an error and writes
    // nothing.
    if (state.deviceId.isBlank()) {
      state = state.copy(errorMessage = "Pilih device terlebih dahulu.")
      return
    }
    scope.launch {
      state = state.copy(saving = true)
      try {
        val old = state.editing
        val now = System.currentTimeMillis()
        // An edited ticket keeps its number. A new one scans every ticket from selectAfter(0),
        // keeps those named exactly "TK-" plus digits, and formats the highest number plus one.
        // With TK-0007 and TK-0012 stored the next is TK-0013, and with none it is TK-0001. Past
        // 9999 the width grows, giving TK-10000.
        val noTicket = old?.noTicket ?: run {
          val all = db.serviceTicketDao().selectAfter(0)
          val nums = all.mapNotNull { t ->
            Regex("^TK-(\\d+)$").matchEntire(t.noTicket)?.groupValues?.get(1)?.toIntOrNull()
          }
          val maxNum = nums.maxOrNull() ?: 0
          "TK-%04d".format(maxNum + 1)
        }
        // Fields not on the form (status, entry and finish dates, totals, serverId) carry over
        // from the edited ticket. A new ticket starts as DITERIMA with zero totals and the current
        // local time as tglMasuk. Blank text is stored as null, and so is a cost that does not
        // parse as a number.
        val e = ServiceTicketEntity(
          id = old?.id ?: UUID.randomUUID().toString(),
          noTicket = noTicket,
          deviceId = state.deviceId,
          estimasiBiaya = state.estimasiBiaya.toDoubleOrNull(),
          estimasiSelesai = state.estimasiSelesai.ifBlank { null },
          status = old?.status ?: "DITERIMA",
          teknisi = state.teknisi.ifBlank { null },
          mekanikId = state.mekanikId.ifBlank { null },
          catatan = state.catatan.ifBlank { null },
          tglMasuk = old?.tglMasuk ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
          tglSelesai = old?.tglSelesai, totalPart = old?.totalPart ?: 0.0, totalJasa = old?.totalJasa ?: 0.0,
          totalBiaya = old?.totalBiaya ?: 0.0, updatedAt = now, isDeleted = 0, syncStatus = 0,
          serverId = old?.serverId)
        db.serviceTicketDao().upsert(e)
        BackgroundSyncManager.triggerMasterSync()
        state = state.copy(saving = false, showForm = false, editing = null, message = "Tiket tersimpan")
        // load() launches its own coroutine, so this returns before the list is refreshed.
        load()
      } catch (e: Exception) {
        println("[ServiceTicketVM] save err: ${e.message}")
        state = state.copy(saving = false, errorMessage = "Gagal simpan: ${e.message}")
      }
    }
  }

  fun updateStatus(ticket: ServiceTicketEntity, newStatus: String) {
    scope.launch {
      // The status change goes through the repository by ticket number. Its boolean result only
      // chooses the message and whether the open detail is patched, and load() runs in both cases.
      val success = snr.keikopos.feature.service.ServiceTicketRepository.updateTicketStatus(ticket.noTicket, newStatus)
      if (success) {
        state = state.copy(message = "Status diubah ke $newStatus")
        // Update selectedTicket kalau detail terbuka
        if (state.showDetail && state.selectedTicket?.id == ticket.id) {
          // The ticket is looked up in the current list, which load() hasn't refreshed yet, so only
          // its status is changed. If it isn't there, the passed-in ticket is used the same way.
          val updated = (state.tickets.find { it.id == ticket.id } ?: ticket).copy(status = newStatus)
          state = state.copy(selectedTicket = updated, selectedItems = state.selectedItems)
        }
      } else {
        state = state.copy(message = "Gagal update status")
      }
      load()
    }
  }

  fun createInvoice(ticket: ServiceTicketEntity, userId: String?) {
    scope.launch {
      state = state.copy(saving = true)
      // saving stays true while the invoice service runs. On success the message shows the invoice
      // number and the total with grouping, so 1250000.0 reads "1,250,000" in an English locale.
      val result = ServiceInvoiceService.createInvoice(ticket.noTicket, null, userId)
      state = if (result.success) {
        state.copy(saving = false, message = "Invoice ${result.noTrx} berhasil dibuat (Rp ${"%,.0f".format(result.total)})")
      } else {
        state.copy(saving = false, message = result.message)
      }
      load()
    }
  }

  fun deleteTicket(ticket: ServiceTicketEntity) {
    scope.launch {
      try {
        // The ticket is marked deleted rather than removed, and syncStatus 0 lets the deletion
        // reach the sync step.
        val deleted = ticket.copy(updatedAt = System.currentTimeMillis(), isDeleted = 1, syncStatus = 0)
        db.serviceTicketDao().upsert(deleted)
        val items = db.ticketItemDao().selectByTicket(ticket.noTicket)
        // Each item returned for the ticket number is marked deleted in the same way, with its own
        // timestamp.
        items.forEach { item ->
          db.ticketItemDao().upsert(item.copy(updatedAt = System.currentTimeMillis(), isDeleted = 1, syncStatus = 0))
        }
        state = state.copy(message = "Tiket dihapus")
        BackgroundSyncManager.triggerMasterSync()
        load()
      } catch (e: Exception) { println("[ServiceTicketVM] delete err: ${e.message}"); state = state.copy(message = "Gagal hapus: ${e.message}") }
    }
  }

  fun restoreTicket(ticket: ServiceTicketEntity) {
    scope.launch {
      try {
        val now = System.currentTimeMillis()
        // The ticket is restored by clearing isDeleted. Its items are restored by ticket number
        // with the same timestamp.
        db.serviceTicketDao().upsert(ticket.copy(updatedAt = now, isDeleted = 0, syncStatus = 0))
        db.ticketItemDao().restoreByNoTicket(ticket.noTicket, now)
        state = state.copy(message = "Tiket ${ticket.noTicket} dipulihkan")
        BackgroundSyncManager.triggerMasterSync()
        load()
      } catch (e: Exception) { println("[ServiceTicketVM] restore err: ${e.message}"); state = state.copy(message = "Gagal memulihkan: ${e.message}") }
    }
  }

  // Detail & Items
  fun openDetail(ticket: ServiceTicketEntity) {
    scope.launch {
      try {
        // showDetail is set only after both reads succeed. On failure the detail stays closed and
        // only a console line is printed.
        val items = db.ticketItemDao().selectByTicket(ticket.noTicket)
        // Refresh ticket dari DB supaya status/total selalu terbaru
        val fresh = db.serviceTicketDao().selectByNo(ticket.noTicket) ?: ticket
        state = state.copy(showDetail = true, selectedTicket = fresh, selectedItems = items)
      } catch (e: Exception) { println("[ServiceTicketVM] openDetail err: ${e.message}") }
    }
  }

  fun closeDetail() { state = state.copy(showDetail = false, selectedTicket = null, selectedItems = emptyList()) }

  fun openAddItem() {
    // A new item defaults to KOMPONEN with quantity "1" and an empty price.
    state = state.copy(showAddItem = true, editingItem = null,
      itemTipeItem = "KOMPONEN", itemName = "", itemQty = "1", itemHarga = "", itemMekanikId = "", errorMessage = null)
  }

  fun openEditItem(item: TicketItemEntity) {
    state = state.copy(showAddItem = true, editingItem = item,
      itemTipeItem = item.tipeItem, itemName = item.namaItem ?: "",
      itemQty = if (item.qty > 0.0) "%.0f".format(item.qty) else "1",
      itemHarga = if (item.harga > 0.0) "%.0f".format(item.harga) else "",
      itemMekanikId = item.mekanikId ?: "", errorMessage = null)
  }

  fun closeAddItem() { state = state.copy(showAddItem = false, editingItem = null, errorMessage = null) }

  fun updateItem(field: String, value: String) {
    // Any unknown field name falls through to itemHarga.
    state = when (field) {
      "tipeItem" -> state.copy(itemTipeItem = value, itemMekanikId = "", errorMessage = null) // reset mekanik saat tipe berubah
      "namaItem" -> state.copy(itemName = value, errorMessage = null)
      "qty" -> state.copy(itemQty = value, errorMessage = null)
      "itemMekanikId" -> state.copy(itemMekanikId = value, errorMessage = null)
      else -> state.copy(itemHarga = value, errorMessage = null)
    }
  }

  fun saveItem() {
    // Does nothing when no ticket is selected.
    val ticket = state.selectedTicket ?: return
    if (state.itemName.isBlank()) {
      state = state.copy(errorMessage = "Nama item wajib diisi.")
      return
    }
    // Text is parsed before launching: an unparsable quantity counts as 1 and an unparsable price
    // as 0. Quantity "2" and price "75000" give a subTotal of 150000.
    val qty = state.itemQty.toDoubleOrNull() ?: 1.0
    val harga = state.itemHarga.toDoubleOrNull() ?: 0.0
    val subTotal = qty * harga
    scope.launch {
      try {
        val old = state.editingItem
        val now = System.currentTimeMillis()
        // A new item's urutan is one past the count of items currently in selectedItems, and an
        // edited item keeps its own.
        val entity = TicketItemEntity(
          id = old?.id ?: UUID.randomUUID().toString(),
          noTicket = ticket.noTicket,
          urutan = old?.urutan ?: (state.selectedItems.size + 1),
          tipeItem = state.itemTipeItem,
          kodeBarang = old?.kodeBarang,
          varianId = old?.varianId,
          unitId = old?.unitId,
          noBatch = old?.noBatch,
          namaItem = state.itemName.ifBlank { null },
          qty = qty, harga = harga, subTotal = subTotal,
          mekanikId = state.itemMekanikId.ifBlank { null },
          updatedAt = now, isDeleted = 0, syncStatus = 0,
          serverId = old?.serverId, null)
        db.ticketItemDao().upsert(entity)
        // Update total tiket
        val allItems = db.ticketItemDao().selectByTicket(ticket.noTicket)
        // Totals are rebuilt from the stored items rather than adjusted. Non-deleted KOMPONEN
        // items sum into totalPart and JASA items into totalJasa, and any other tipeItem counts in
        // neither. One KOMPONEN at 150000 and one JASA at 50000 give a totalBiaya of 200000.
        val totalPart = allItems.filter { it.tipeItem == "KOMPONEN" && it.isDeleted == 0 }.sumOf { it.subTotal }
        val totalJasa = allItems.filter { it.tipeItem == "JASA" && it.isDeleted == 0 }.sumOf { it.subTotal }
        // The copy starts from the ticket captured when saveItem was called, so other fields keep
        // their values from that moment.
        val updatedTicket = ticket.copy(totalPart = totalPart, totalJasa = totalJasa, totalBiaya = totalPart + totalJasa, updatedAt = now, syncStatus = 0)
        db.serviceTicketDao().upsert(updatedTicket)
        BackgroundSyncManager.triggerMasterSync()
        state = state.copy(showAddItem = false, editingItem = null, selectedItems = allItems,
          selectedTicket = updatedTicket, message = "Item tersimpan")
      } catch (e: Exception) {
        println("[ServiceTicketVM] saveItem err: ${e.message}")
        state = state.copy(errorMessage = "Gagal simpan item: ${e.message}")
      }
    }
  }

  fun deleteItem(item: TicketItemEntity) {
    // Does nothing without a selected ticket. The totals are then rebuilt the same way as in
    // saveItem.
    val ticket = state.selectedTicket ?: return
    scope.launch {
      try {
        db.ticketItemDao().upsert(item.copy(updatedAt = System.currentTimeMillis(), isDeleted = 1, syncStatus = 0))
        // Update total
        val allItems = db.ticketItemDao().selectByTicket(ticket.noTicket)
        val totalPart = allItems.filter { it.tipeItem == "KOMPONEN" && it.isDeleted == 0 }.sumOf { it.subTotal }
        val totalJasa = allItems.filter { it.tipeItem == "JASA" && it.isDeleted == 0 }.sumOf { it.subTotal }
        val updatedTicket = ticket.copy(totalPart = totalPart, totalJasa = totalJasa, totalBiaya = totalPart + totalJasa, updatedAt = System.currentTimeMillis(), syncStatus = 0)
        db.serviceTicketDao().upsert(updatedTicket)
        BackgroundSyncManager.triggerMasterSync()
        // Only items with isDeleted == 0 stay in the detail list.
        state = state.copy(selectedItems = allItems.filter { it.isDeleted == 0 }, selectedTicket = updatedTicket, message = "Item dihapus")
      } catch (e: Exception) { println("[ServiceTicketVM] deleteItem err: ${e.message}"); state = state.copy(message = "Gagal hapus item: ${e.message}") }
    }
  }
}
