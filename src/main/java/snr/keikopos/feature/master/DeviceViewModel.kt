/*
 * Holds the screen state for a customer-device master: the device and customer lists, a search
 * text, the open form and an error message. All of these are Compose states, so the UI recomposes
 * when they change. load() reads both lists from the local database. The open/close/update calls
 * manage the form, and save() and delete() write through upsert, reload the lists and then trigger
 * a master sync. The three action classes wrap single UI events as plain () -> Unit objects; the
 * ticket-history action reads tickets off the main thread before it shows them.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.services.BackgroundSyncManager

/** Master device pelanggan: daftar, cari, form tambah/ubah ([form] null = tertutup), hapus lunak. */
class DeviceViewModel {
    /**
     * A getter rather than a stored value, so every access reads DatabaseHelper.database again.
     */
    private val db get() = DatabaseHelper.database
    /**
     * The lists and the form can only be set from inside this class; the UI reads them, and only
     * search is written from outside.
     */
    var devices by mutableStateOf<List<DeviceCustomerEntity>>(emptyList()); private set
    var customers by mutableStateOf<List<CustomerEntity>>(emptyList()); private set
    var search by mutableStateOf("")
    var form by mutableStateOf<DeviceCustomerEntity?>(null); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * Runs the DAO queries on the caller's thread and replaces both lists whole. customers feeds
     * the name lookup that tampil() uses when searching.
     */
    fun load() {
        devices = db.deviceCustomerDao().selectAll()
        customers = db.customerDao().selectAllList()
    }

    /** Device yang cocok dengan [search] (merek, model, serial, no. polisi, pelanggan). */
    fun tampil(): List<DeviceCustomerEntity> = if (search.isBlank()) devices else devices.filter { d ->
        listOf(d.merek, d.model, d.serialNumber, d.noPolisi, d.customerKode, customers.firstOrNull { it.kode == d.customerKode }?.nama)
            .any { it.orEmpty().contains(search, true) }
    }

    /**
     * A new empty entity marks an add, and clearing error drops any message left from the last
     * form.
     */
    fun openAdd() { form = DeviceCustomerEntity(); error = null }
    fun openEdit(device: DeviceCustomerEntity) { form = device; error = null }
    fun closeForm() { form = null; error = null }
    /**
     * Only swaps the edited copy in and keeps error, so a validation message stays visible while
     * the user types.
     */
    fun update(device: DeviceCustomerEntity) { form = device }

    /** Simpan form; merek, model atau serial wajib salah satu. */
    fun save() {
        // With no form open, save() does nothing.
        val f = form ?: return
        // Rejects the form only when all three fields are null or blank. For example, merek ""
        // with model "X1" and serial null passes because model is filled.
        if (f.merek.isNullOrBlank() && f.model.isNullOrBlank() && f.serialNumber.isNullOrBlank()) {
            error = "Isi merek, model atau serial number."; return
        }
        // Writes a copy stamped with the current time, and the form entity itself is not changed.
        // Upsert means an entity whose key already exists is replaced, which is how an edit is
        // saved.
        db.deviceCustomerDao().upsert(f.copy(updatedAt = System.currentTimeMillis()))
        form = null; error = null
        // Reloads after closing the form so the list shows the saved row. The sync is triggered
        // last, after the local write.
        load()
        BackgroundSyncManager.triggerMasterSync()
    }

    fun delete(device: DeviceCustomerEntity) {
        // Soft delete: the row stays and is marked isDeleted = 1 with a new updatedAt, so the sync
        // can carry the change.
        db.deviceCustomerDao().upsert(device.copy(isDeleted = 1, updatedAt = System.currentTimeMillis()))
        load()
        BackgroundSyncManager.triggerMasterSync()
    }
}

/** Buka form ubah [device]. */
class EditDeviceAction(private val viewModel: DeviceViewModel, private val device: DeviceCustomerEntity) : () -> Unit {
    /**
     * Opens the edit form for the device this object was built with.
     */
    override fun invoke() = viewModel.openEdit(device)
}

/** Tandai [device] untuk dikonfirmasi hapus. */
class DeleteDeviceAction(private val device: DeviceCustomerEntity, private val deleteTarget: MutableState<DeviceCustomerEntity?>) : () -> Unit {
    /**
     * Only records the device awaiting confirmation; nothing is deleted here.
     */
    override fun invoke() { deleteTarget.value = device }
}

/** Muat tiket servis [device] ke [ticketHistoryList] lalu tampilkan riwayatnya. */
class ShowTicketHistoryAction(
    private val scope: CoroutineScope,
    private val device: DeviceCustomerEntity,
    private val ticketHistoryList: MutableState<List<ServiceTicketEntity>>,
    private val showTicketHistory: MutableState<DeviceCustomerEntity?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The query runs on Dispatchers.IO, and the history becomes visible only after the
            // list is filled, so it never opens with stale tickets.
            ticketHistoryList.value = withContext(Dispatchers.IO) { DatabaseHelper.database.serviceTicketDao().selectByDevice(device.id) }
            showTicketHistory.value = device
        }
    }
}
