/*
 * Takes a purchase note through PembelianViewModel: choose a supplier and an item, add 5 units at
 * 1,000, pay 2,000 cash and save. It then checks location stock, supplier saldo, the bayar column
 * and the history sum. Next it deletes the note as a user without rights: the view model opens an
 * authorization dialog, and the test picks the single supervisor, enters the password and
 * confirms. Finally it checks that stock and saldo return to zero.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.toModel

/** Nota beli lewat view model layar pembelian: stok naik di lokasi, sisa jadi hutang, hapus mengembalikan. */
class PembelianJobTest {
    private val folder = Files.createTempDirectory("beli").toFile()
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
    fun simpanNotaBeliMenaikkanStokDanHutangLaluHapusMengembalikan() {
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula", satuan = "PCS", hpp = 1000.0, h_jual = 1500.0))
        db.upsert(SupplierEntity(kode = "S1", nama = "PT Manis", saldo = 0.0))
        val sesi = SessionManager.getInstance().apply { muEmail = "uji@toko" }
        val vm = PembelianViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), sesi)
        // Waits for the supplier list to load while noTrx is still blank, before the test enters
        // its own number.
        tunggu { vm.state.listSupplier.isNotEmpty() && vm.state.beliHead.noTrx == "" }

        vm.onNoTrxChange("F-001")
        vm.onSupplierChange("S1")
        // The item lookup is asynchronous, hence the wait for selectedBarang.
        vm.checkBarang("B1", null)
        tunggu { vm.state.selectedBarang?.kode == "B1" }
        vm.onQtyChange(5.0)
        vm.onHPPChange(1000.0)
        vm.addItem()
        assertEquals(listOf(5.0), vm.state.cartItems.map { it.qty })
        // 5 × 1,000 = 5,000, all still unpaid.
        assertEquals(5000.0, vm.state.sisa)

        vm.onTunaiChange(2000.0)
        // 5,000 − 2,000 cash leaves 3,000, which becomes the supplier saldo.
        vm.saveTransaction()
        tunggu { !vm.state.isSaving && vm.state.showList }
        // The stock row is picked by the location held in the view model state.
        assertEquals(5.0, db.stockDao().selectByKode("B1").single { it.lokasi == vm.state.selectedLokasi }.qty)
        assertEquals(3000.0, db.supplierDao().selectByKode("S1")?.saldo)
        // Kolom bayar = yang dibayar, bukan total nota; riwayat menjumlah bayar yang sama.
        assertEquals(2000.0, db.beliDao().selectHeadByNoTrx("F-001")?.bayar)
        // History loads asynchronously; bayarSum adds up the bayar column, 2,000 for this single
        // note.
        vm.loadHistory()
        tunggu { vm.state.historyResult?.items?.size == 1 && !vm.state.isHistoryLoading }
        assertEquals(2000.0, vm.state.bayarSum)

        // Hapus nota (pengguna tanpa hak akses: minta otorisasi atasan dulu).
        db.upsert(snr.keikopos.db.entities.UserEntity(id = "U1", userId = "spv", userName = "spv", password = "rahasia", level = "SPV"))
        db.upsert(snr.keikopos.db.entities.HakAksesEntity(level = "SPV", hakAkses = "[\"Editing\"]"))
        val nota = db.beliDao().selectHeadByNoTrx("F-001")!!.toModel()
        // Deleting does not happen at once; it waits for the authorization dialog.
        vm.deleteHistory(nota)
        tunggu { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authUsers.single())
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        // The note is marked isDeleted = 1 rather than removed. Stock goes from 5 back to 0, and
        // saldo from 3,000 back to 0.
        tunggu { db.beliDao().selectHeadByNoTrx("F-001")?.isDeleted == 1 }
        assertEquals(0.0, db.stockDao().selectByKode("B1").single().qty)
        assertEquals(0.0, db.supplierDao().selectByKode("S1")?.saldo)
        // Passes when there is no toast or when the toast is not Danger.
        assertTrue(vm.state.toastMessage == null || vm.state.toastLevel != snr.keikopos.global.ToastLevel.Danger)
    }
}
