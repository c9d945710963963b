/*
 * Checks the pharmacy, SIPNAP and service reports that dataLaporan builds from data entered
 * through the real screens' view models rather than inserted rows. apotek() opens the TokoUji
 * store and seeds two drugs with their categories and a supplier. It then buys both drugs with
 * batches through PembelianViewModel, sells them through the cashier view model with the SIPNAP
 * patient form, and saves one prescription. The service test uses TokoServisUji and drives
 * ServiceTicketViewModel instead. Each setup stores its own close action in tutup, which selesai
 * runs after every test. All reads go through laporan() with a filter for today only.
 */
package snr.keikopos.feature.laporan

import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.ResepEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.sections.dataLaporan
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.pembelian.addItem
import snr.keikopos.feature.transaksi.pembelian.checkBarang
import snr.keikopos.feature.transaksi.pembelian.onBatchDialogSelect
import snr.keikopos.feature.transaksi.pembelian.onHPPChange
import snr.keikopos.feature.transaksi.pembelian.onNoTrxChange
import snr.keikopos.feature.transaksi.pembelian.onQtyChange
import snr.keikopos.feature.transaksi.pembelian.onTunaiChange
import snr.keikopos.feature.transaksi.pembelian.openBatchDialog
import snr.keikopos.feature.transaksi.pembelian.saveTransaction
import snr.keikopos.feature.transaksi.penjualan.TokoUji
import snr.keikopos.feature.transaksi.penjualan.confirmSipnapForm
import snr.keikopos.feature.transaksi.penjualan.onCashInputChange
import snr.keikopos.feature.transaksi.penjualan.openBatchDialog as pilihBarisBatch
import snr.keikopos.feature.transaksi.penjualan.pilihBatch
import snr.keikopos.feature.transaksi.penjualan.scan
import snr.keikopos.feature.transaksi.penjualan.simpan
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.feature.transaksi.resep.ResepItemUi
import snr.keikopos.feature.transaksi.resep.nomorResepBaru
import snr.keikopos.feature.transaksi.resep.simpanResep
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketViewModel
import snr.keikopos.feature.transaksi.service_ticket.TokoServisUji
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/** Laporan apotek (batch, kadaluarsa, resep), SIPNAP dan servis dari data yang dicatat lewat layar-layarnya. */
class LaporanFarmasiServisTest {
    /**
     * Read once per test instance, so the batch expiry dates and the report filter share the same
     * day, and A1's days-left comes out at exactly 30.
     */
    private val hariIni = LocalDate.now()
    /**
     * Covers today only; the filter helper extends the end date to 23:59:59, so sales made at any
     * hour today are counted.
     */
    private val f = filter(hariIni.toString(), hariIni.toString())
    /**
     * Starts as a no-op so the AfterTest hook has something to call; each setup then replaces it
     * with the close function of the store it opened.
     */
    private var tutup: () -> Unit = {}

    @AfterTest
    fun selesai() = tutup()

    /**
     * The !! makes the test fail at once if dataLaporan returns null for the report name.
     */
    private fun laporan(nama: String) = dataLaporan(nama, f, RepositoryHelper.switcher)!!

    /**
     * Apotek: beli Amoksisilin (OBAT KERAS) 10 batch A1 exp 30 hari lagi dan Diazepam (PSIKOTROPIKA)
     * 5 batch D1 yang kemarin kadaluarsa; jual 2 Amoksisilin dari A1 dan 1 Diazepam dengan form SIPNAP; satu resep.
     */
    private fun apotek(): KeikoDatabase {
        val db = TokoUji.buka()
        tutup = TokoUji::tutup
        db.barangDao().upsert(BarangEntity(kode = "OB1", nama = "Amoksisilin", satuan = "TAB", hpp = 1000.0, h_jual = 1500.0))
        db.barangDao().upsert(BarangEntity(kode = "OB2", nama = "Diazepam", satuan = "TAB", hpp = 2000.0, h_jual = 3000.0))
        db.upsert(BarangFarmasiEntity("OB1", "OBAT KERAS"))
        db.upsert(BarangFarmasiEntity("OB2", "PSIKOTROPIKA"))
        db.upsert(SupplierEntity(kode = "S1", nama = "PBF Sehat"))
        // Stand-alone purchase view model on the test session; apply sets muEmail and still hands
        // the session itself to the constructor.
        val beli = PembelianViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), TokoUji.sesi.apply { muEmail = "kasir@toko.uji" })
        // Waits for the view model's initial load (suppliers present, invoice number still blank)
        // before typing, so the typed number is not replaced by that load.
        tunggu { beli.state.listSupplier.isNotEmpty() && beli.state.beliHead.noTrx == "" }
        beli.onNoTrxChange("F-1")
        beli.onSupplierChange("S1")
        // Each triple is code, quantity and batch; A1 expires 30 days from today and D1 expired
        // yesterday, which splits them between the near-expiry and expired reports.
        for ((kode, qty, batch) in listOf(Triple("OB1", 10.0, "A1"), Triple("OB2", 5.0, "D1"))) {
            beli.checkBarang(kode, null)
            // checkBarang looks the item up asynchronously, so quantity and HPP are applied only
            // once the matching item is selected.
            tunggu { beli.state.selectedBarang?.kode == kode }
            beli.onQtyChange(qty)
            beli.onHPPChange(if (kode == "OB1") 1000.0 else 2000.0)
            beli.addItem()
            // lastIndex points at the row addItem just appended, so each batch lands on its own
            // item.
            beli.openBatchDialog(beli.state.cartItems.lastIndex)
            beli.onBatchDialogSelect(batch, (if (batch == "A1") hariIni.plusDays(30) else hariIni.minusDays(1)).toString())
        }
        // Cash equals the invoice total: 10 × 1,000 + 5 × 2,000 = 20,000.
        beli.onTunaiChange(20000.0)
        beli.saveTransaction()
        tunggu { !beli.state.isSaving && beli.state.showList }

        val jual = TokoUji.vm()
        jual.scan("OB1", qty = "2")
        // Opens the batch dialog for cart row 0 (the two Amoksisilin) and picks A1, so the sale
        // draws from that batch.
        jual.pilihBarisBatch(0)
        tunggu { jual.state.showBatchDialog }
        jual.pilihBatch("A1", "")
        // No quantity given, so one Diazepam is sold, and no batch is picked for it.
        jual.scan("OB2")
        // Covers 2 × 1,500 + 3,000 = 6,000.
        jual.onCashInputChange("10000")
        jual.simpan(isPrint = false)
        // A sale containing a psychotropic drug stops at the SIPNAP form here instead of
        // finishing.
        tunggu { jual.state.showSipnapForm }
        // The patient fields are written straight into state; the NAFZA report later reads back
        // exactly these values.
        jual.state = jual.state.copy(sipnapNamaPasien = "Budi", sipnapNIK = "3301", sipnapDokter = "dr. Sari", sipnapNoSIP = "SIP-9")
        jual.confirmSipnapForm()
        // The change dialog appears only after the sale has been saved.
        tunggu { jual.state.showChangeModal }

        // Two items with quantities 10 and 1, which the prescription report shows as 2 items and
        // 11 units in total.
        simpanResep(db, ResepEntity(noResep = nomorResepBaru(db), tanggal = hariIni.toString(), namaPasien = "Budi", dokter = "dr. Sari"),
            listOf(ResepItemUi("OB1", "Amoksisilin", "TAB", "10"), ResepItemUi("OB2", "Diazepam", "TAB", "1")))
        return db
    }

    @Test
    fun laporanApotekDariBatchPenjualanDanResep() {
        apotek()
        // Column 5 is batch stock: A1 is 10 − 2 = 8. D1 stays at 5 because the Diazepam sale
        // picked no batch.
        assertEquals(listOf("OB1" to "8", "OB2" to "5"), laporan("Stok per Batch").rows.map { it[0] to it[5] })
        val segera = laporan("Segera Kadaluarsa")
        // A1 has 30 days left; 8 units × HPP 1,000 = 8,000 at risk.
        assertEquals(listOf(listOf("OB1", "Amoksisilin", "A1", "TK", hariIni.plusDays(30).toString(), "30", "8", "1,000", "8,000")), segera.rows)
        // D1 is the only expired batch: 5 × 2,000 = 10,000 lost.
        assertEquals(listOf("TOTAL KERUGIAN", "1 batch", "", "", "", "", "5", "", "10,000"), laporan("Kadaluarsa").footerRow)
        val kartuA1 = laporan("Kartu Stok Batch").groups.first()
        // A1's card closes with 10 in, 2 out and a balance of 8.
        assertEquals(listOf("SALDO AKHIR", "", "", "10", "2", "8"), kartuA1.totalRow)
        // Per-category stock does count the unbatched sale: Diazepam shows 5 − 1 = 4.
        assertEquals(listOf("OBAT KERAS" to "8", "PSIKOTROPIKA" to "4"),
            laporan("Stok per Kategori").groups.take(2).map { it.infoValues[0] to it.totalRow[3] })
        // Sales value per category: 2 × 1,500 = 3,000 and 1 × 3,000 = 3,000.
        assertEquals(listOf("OBAT KERAS" to "3,000", "PSIKOTROPIKA" to "3,000"), laporan("Penjualan per Kategori Obat").rows.map { it[0] to it[3] })
        // The first number from nomorResepBaru is RSP-0001, with 2 items and 10 + 1 = 11 units.
        assertEquals(listOf("RSP-0001", "Budi", "2", "11"), laporan("Resep per Periode").rows.single().let { listOf(it[0], it[2], it[6], it[7]) })
    }

    @Test
    fun sipnapDariFormPasienSaatJual() {
        apotek()
        // Only the psychotropic sale is listed: 1 unit worth 3,000.
        assertEquals(listOf("OB2", "Diazepam", "PSIKOTROPIKA", "TAB", "1", "1", "3,000"), laporan("Rekap Narkotika/Psikotropika").rows.single())
        // Picks the drug, the quantity and the four SIPNAP form values out of the row.
        assertEquals(listOf("Diazepam", "1", "Budi", "3301", "dr. Sari", "SIP-9"),
            laporan("Laporan Pasien NAFZA").rows.single().let { listOf(it[2], it[3], it[5], it[6], it[8], it[9]) })
    }

    @Test
    fun laporanServisDariTiket() {
        val toko = TokoServisUji()
        // Replaces the no-op so this store is closed after the test.
        tutup = toko::tutup
        toko.db.deviceCustomerDao().upsert(DeviceCustomerEntity(id = "D1", merek = "Asus", model = "X441", serialNumber = "SN1"))
        toko.db.mekanikDao().upsert(MekanikEntity(id = "M1", nama = "Joko"))
        val vm = ServiceTicketViewModel()
        // load fills the device and mechanic lists asynchronously; opening the form before they
        // arrive would leave nothing to pick.
        vm.load(); tunggu { vm.state.devices.isNotEmpty() && vm.state.mekanikList.isNotEmpty() }
        // Two tickets estimated at 200,000 each, one for M1 and one with no mechanic; together
        // they make the 400,000 in the status footer.
        for (mekanik in listOf("M1", "")) {
            vm.openAdd(); vm.update("mekanikId", mekanik); vm.update("estimasiBiaya", "200000"); vm.saveTicket()
            // The ticket count confirms each save finished before the next form is opened.
            tunggu { !vm.state.showForm && vm.state.tickets.size == (if (mekanik == "M1") 1 else 2) }
        }
        val t1 = vm.state.tickets.single { it.mekanikId == "M1" }
        vm.openDetail(t1); tunggu { vm.state.selectedTicket != null }
        // A 2 × 50,000 = 100,000 LCD part plus a 75,000 fitting service, both on the M1 ticket.
        for ((tipe, nama, qty, harga) in listOf(listOf("KOMPONEN", "LCD", "2", "50000"), listOf("JASA", "Pasang LCD", "1", "75000"))) {
            vm.openAddItem(); vm.updateItem("tipeItem", tipe); vm.updateItem("namaItem", nama); vm.updateItem("qty", qty); vm.updateItem("harga", harga)
            vm.saveItem(); tunggu { !vm.state.showAddItem }
        }
        // Waits until the new status is in the database, since the reports read the database and
        // not view-model state.
        vm.updateStatus(t1, "SELESAI"); tunggu { toko.db.serviceTicketDao().selectByNoTicket(t1.noTicket)?.status == "SELESAI" }

        // Only Joko appears, because the other ticket has no mechanic: parts 100,000 + service
        // 75,000 = 175,000.
        assertEquals(listOf(listOf("Joko", "1", "100,000", "75,000", "175,000")), laporan("Produktivitas Teknisi").rows)
        // The finished ticket counts as SELESAI and the untouched one as DITERIMA.
        assertEquals(listOf("DITERIMA" to "1", "SELESAI" to "1"), laporan("Servis per Status").rows.map { it[0] to it[1] })
        assertEquals(listOf("TOTAL", "2", "400,000", "100,000", "75,000", "175,000"), laporan("Servis per Status").footerRow)
        // One ticket used 2 LCD units worth 100,000.
        assertEquals(listOf("", "LCD", "1", "2", "100,000"), laporan("Spare Part Terpakai").rows.single())
        val perangkat = laporan("Servis per Perangkat").groups.single()
        // Both tickets fall under the only device, so its subtotal matches the M1 ticket's amounts
        // with a count of 2 tickets.
        assertEquals("Asus X441 SN SN1" to listOf("SUBTOTAL", "2 tiket", "", "", "100,000", "75,000", "175,000"), perangkat.infoValues[0] to perangkat.totalRow)
    }
}
