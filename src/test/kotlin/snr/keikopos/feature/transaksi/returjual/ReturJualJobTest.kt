/*
 * One test builds a sales-return cart in the larger DUS unit and merges a repeated row into it. It
 * cuts the return against an unpaid sale, saves through the view model, then deletes through the
 * repository. The folder and user.dir handling follow the same order as the purchase-return test:
 * redirect in init, then close, restore and delete in tutup.
 */
package snr.keikopos.feature.transaksi.returjual

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.shared.repository.ReturJualRepository
import kotlin.test.assertTrue
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Retur jual lewat view model layarnya, dipotong dari nota jualnya: qty dalam satuan dasar, stok
 * masuk kembali di lokasi baris, sisa piutang nota dan saldo pelanggan turun; hapus membatalkan.
 */
class ReturJualJobTest {
    private val folder = Files.createTempDirectory("returjual").toFile()
    private val userDirLama = System.getProperty("user.dir")

    init {
        System.setProperty("user.dir", folder.path)
    }

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    @Test
    fun returJualSatuanBesarMenaikkanStokDalamSatuanDasar() {
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Mie", satuan = "PCS", hpp = 2500.0, h_jual = 3000.0))
        // One DUS holds 40 PCS, the base unit.
        db.barangMultiPriceDao().upsert(BarangMultiPriceEntity(id = "M1", kodeBarang = "B1", satuan = "DUS", qty = 40.0, harga = 2800.0))
        db.upsert(CustomerEntity(kode = "C1", nama = "Ani", saldo = 500000.0))
        // Customer saldo and the sale's sisa both start at 500000, so the 360000 taken off can be
        // seen.
        db.upsert(JualHeadEntity(noTrx = "J-001", customer = "C1", total = 500000.0, sisa = 500000.0, lunas = 0))
        val vm = ReturJualViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), SessionManager.getInstance())
        tunggu { vm.state.listCustomer.isNotEmpty() && vm.state.returHead.noTrx.isNotBlank() }

        vm.onCustomerChange("C1")
        vm.checkBarang("B1")
        tunggu { vm.state.selectedBarang?.kode == "B1" }
        vm.onSatuanChange("DUS")
        vm.onQtyChange(2.0)
        vm.addItem()
        // Baris kedua barang & satuan sama digabung ke baris pertama.
        vm.checkBarang("B1")
        // Waiting until satuan2 is back to PCS shows the lookup has finished, so it cannot
        // overwrite the DUS chosen next.
        tunggu { vm.state.inputKodeBrg == "B1" && vm.state.satuan2 == "PCS" }
        vm.onSatuanChange("DUS")
        vm.onQtyChange(1.0)
        vm.addItem()
        val baris = vm.state.cartItems.single()
        // 2 DUS + 1 DUS = 3 DUS = 3 × 40 = 120 PCS in one row.
        assertEquals(120.0, baris.qty)
        // The price is per base unit, h_jual 3000 rather than the DUS row's 2800, so the total is
        // 120 × 3000 = 360000.
        assertEquals(3000.0, baris.harga)
        assertEquals(360000.0, baris.total)

        vm.onMetodeBayarChange("potong_nota")
        tunggu { vm.state.listFakturBelumLunas.isNotEmpty() }
        vm.onFakturPotongSelected(vm.state.listFakturBelumLunas.single())
        val noRetur = vm.state.returHead.noTrx
        vm.saveTransaction()
        tunggu { vm.state.showList && !vm.state.isSaving }
        // Falls back to TK when the row carries no location.
        val lokasi = baris.lokasi ?: "TK"
        fun stok() = db.stockDao().selectByKode("B1").single { it.lokasi == lokasi }.qty
        // B1 had no stock before, so 0 + 120 = 120.
        assertEquals(120.0, stok())
        // 500000 − 360000 = 140000, for the sale's sisa and the customer's saldo alike.
        assertEquals(140000.0, db.jualDao().selectHeadByNoTrx("J-001")!!.sisa)
        assertEquals(140000.0, db.customerDao().selectByKode("C1")?.saldo)

        // The repository is called directly, so no authorisation is involved; it must return true,
        // take the 120 out again and put sisa back to 500000.
        assertTrue(ReturJualRepository().deleteTransaction(noRetur))
        assertEquals(0.0, stok())
        assertEquals(500000.0, db.jualDao().selectHeadByNoTrx("J-001")!!.sisa)
    }
}
