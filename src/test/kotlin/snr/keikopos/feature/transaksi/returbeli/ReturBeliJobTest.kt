package snr.keikopos.feature.transaksi.returbeli

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.pembelian.tunggu
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Retur beli lewat view model layarnya, dipotong dari faktur beli: stok keluar di lokasi baris,
 * sisa hutang faktur dan saldo pemasok turun; hapus (dengan otorisasi atasan) membatalkan keduanya.
 */
class ReturBeliJobTest {
    private val folder = Files.createTempDirectory("returbeli").toFile()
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
    fun simpanReturBeliMengurangiStokDanHapusMengembalikan() {
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula", satuan = "PCS", hpp = 1000.0, h_jual = 1500.0))
        db.upsert(SupplierEntity(kode = "S1", nama = "PT Manis", saldo = 10000.0))
        db.upsert(BeliHeadEntity(noTrx = "F-001", supplier = "S1", total = 10000.0, sisa = 10000.0))
        db.upsert(HakAksesEntity(level = "SPV", hakAkses = "[\"Editing\"]"))
        db.upsert(UserEntity(id = "U1", userId = "spv", userName = "spv", password = "rahasia", level = "SPV"))
        val sesi = SessionManager.getInstance()
        val vm = ReturBeliViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), sesi)
        tunggu { vm.state.listSupplier.isNotEmpty() && vm.state.returHead.noTrx.isNotBlank() }
        val lokasi = vm.state.selectedLokasi
        db.stockDao().gerakStok("B1", lokasi, 10.0)
        fun stok() = db.stockDao().selectByKode("B1").single { it.lokasi == lokasi }.qty
        fun sisaFaktur() = db.beliDao().selectHeadByNoTrx("F-001")!!.sisa
        fun saldo() = db.supplierDao().selectByKode("S1")?.saldo

        vm.onSupplierChange("S1")
        vm.checkBarang("B1")
        tunggu { vm.state.selectedBarang?.kode == "B1" }
        vm.onQtyChange(3.0)
        vm.addItem()
        assertEquals(listOf(3.0), vm.state.cartItems.map { it.qty })
        assertEquals(3000.0, vm.state.grandTotal)
        vm.onMetodeBayarChange("potong_nota")
        tunggu { vm.state.listFakturBelumLunas.isNotEmpty() }
        vm.onFakturPotongSelected(vm.state.listFakturBelumLunas.single())
        val noRetur = vm.state.returHead.noTrx
        vm.saveTransaction()
        tunggu { vm.state.showList && !vm.state.isLoading }
        assertEquals(7.0, stok())
        assertEquals(7000.0, sisaFaktur())
        assertEquals(7000.0, saldo())

        val retur = vm.state.historyResult!!.items.single { it.noTrx == noRetur }
        // User sesi tanpa hak Editing: hapus menunggu otorisasi atasan.
        vm.deleteHistory(retur)
        tunggu { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authUsers.single())
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        tunggu { vm.state.authState.authError != null }
        assertEquals(7.0, stok())
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        tunggu { stok() == 10.0 }
        assertEquals(10000.0, sisaFaktur())
        assertEquals(10000.0, saldo())
        vm.undeleteHistory(retur.copy(isDeleted = true))
        tunggu { vm.state.authState.showAuthDialog }
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        tunggu { stok() == 7.0 }
        assertEquals(7000.0, sisaFaktur())
    }
}
