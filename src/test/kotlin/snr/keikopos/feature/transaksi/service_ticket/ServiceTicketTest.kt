/*
 * One test follows a service ticket from creation through items, a status change and invoicing,
 * then a soft delete and a restore from the history view model. The shared TokoServisUji field
 * supplies the database and is closed after each test. The item helper opens the add-item form,
 * fills every field as a string, saves and waits for the form to close, so each call ends before
 * the next begins. Stored totals and the invoice are checked by reading the database rather than
 * view model state.
 */
package snr.keikopos.feature.transaksi.service_ticket

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.feature.transaksi.penjualan.tunggu

/** Tiket servis: buat, item part/jasa dan totalnya, status, invoice lewat jalur jual, hapus dan pulihkan. */
class ServiceTicketTest {
    private val toko = TokoServisUji()
    private val db = toko.db

    @AfterTest
    fun tutup() = toko.tutup()

    private fun ServiceTicketViewModel.item(tipe: String, nama: String, qty: String, harga: String) {
        openAddItem()
        updateItem("tipeItem", tipe); updateItem("namaItem", nama); updateItem("qty", qty); updateItem("harga", harga)
        saveItem()
        tunggu { !state.showAddItem }
    }

    @Test
    fun tiketSampaiInvoice() {
        db.deviceCustomerDao().upsert(DeviceCustomerEntity(id = "D1", merek = "Asus", model = "X441", serialNumber = "SN1"))
        val vm = ServiceTicketViewModel()
        vm.load(); tunggu { vm.state.devices.isNotEmpty() }
        // The ticket is saved with only a note, yet ends up on D1, the single device loaded before
        // it.
        vm.openAdd(); vm.update("catatan", "Layar mati"); vm.saveTicket()
        tunggu { vm.state.tickets.size == 1 }
        val t = vm.state.tickets.single()
        // TK-0001 is the first number in an empty database, and a new ticket starts as DITERIMA.
        assertEquals("TK-0001", t.noTicket); assertEquals("D1", t.deviceId); assertEquals("DITERIMA", t.status)

        vm.openAddItem(t); tunggu { vm.state.selectedTicket != null }
        vm.item("KOMPONEN", "LCD", "2", "50000")
        vm.item("JASA", "Pasang LCD", "1", "75000")
        vm.item("KOMPONEN", "Kabel", "1", "10000")
        vm.deleteItem(vm.state.selectedItems.single { it.namaItem == "Kabel" })
        // Parts: LCD 2 × 50000 = 100000; service: 75000; total 175000 once the 10000 Kabel line is
        // removed.
        tunggu { vm.state.selectedTicket?.totalBiaya == 175_000.0 }
        val tersimpan = db.serviceTicketDao().selectByNoTicket("TK-0001")!!
        assertEquals(listOf(100_000.0, 75_000.0, 175_000.0), listOf(tersimpan.totalPart, tersimpan.totalJasa, tersimpan.totalBiaya))

        // Invoice hanya untuk tiket SELESAI/DIAMBIL.
        assertFalse(runBlocking { ServiceInvoiceService.createInvoice("TK-0001") }.success)
        // Moving to SELESAI also stamps tglSelesai, which the next line checks.
        vm.updateStatus(t, "SELESAI"); tunggu { db.serviceTicketDao().selectByNoTicket("TK-0001")?.status == "SELESAI" }
        assertNotNull(db.serviceTicketDao().selectByNoTicket("TK-0001")?.tglSelesai)
        vm.createInvoice(t, "admin"); tunggu { db.serviceTicketDao().selectByNoTicket("TK-0001")?.noTrx != null }
        val noTrx = db.serviceTicketDao().selectByNoTicket("TK-0001")!!.noTrx!!
        // The sale detail subtotals add up to the ticket's 175000.
        assertEquals(175_000.0, db.jualDao().selectDetailsByNoTrx(noTrx).sumOf { it.subTotal })
        assertNotNull(db.jualDao().selectHeadByNoTrx(noTrx))
        assertFalse(runBlocking { ServiceInvoiceService.createInvoice("TK-0001") }.success, "satu tiket satu invoice")

        // Hapus lunak dari layar tiket, pulihkan dari riwayat.
        vm.deleteTicket(t); tunggu { db.ticketItemDao().selectByTicket("TK-0001").all { it.isDeleted == 1 } }
        val riwayat = ServiceHistoryViewModel()
        riwayat.load(); tunggu { riwayat.state.tickets.isNotEmpty() }
        riwayat.restore(riwayat.state.tickets.single())
        // containsAll is used rather than equality because the Kabel line deleted earlier may stay
        // deleted after the restore.
        tunggu { db.ticketItemDao().selectByTicket("TK-0001").filter { it.isDeleted == 0 }.map { it.namaItem }.containsAll(listOf("LCD", "Pasang LCD")) }
        assertEquals(0, db.serviceTicketDao().selectByNoTicket("TK-0001")?.isDeleted)
    }
}
