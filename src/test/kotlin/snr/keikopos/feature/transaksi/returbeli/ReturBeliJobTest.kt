/*
 * Each test points user.dir at a fresh temporary folder, opens the account "uji@toko" through
 * DatabaseHelper and seeds it through DAOs before running the purchase-return flow. The view-model
 * test adds stock at the view model's own location and puts one row in the cart. It sets the
 * potong_nota payment, saves, and checks stock, invoice sisa and supplier saldo. It then deletes
 * and undeletes the return through the supervisor password dialog. The screen test does the same
 * through the composed screen, and tutup restores the working directory after every test.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ReturBeliDao
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Retur beli lewat view model layarnya, dipotong dari faktur beli: stok keluar di lokasi baris,
 * sisa hutang faktur dan saldo pemasok turun; hapus (dengan otorisasi atasan) membatalkan keduanya.
 * Lewat layar: dua baris ditambah (satuan, qty, harga, TAMBAH) lalu retur disimpan.
 */
class ReturBeliJobTest {
    /**
     * Created while the test instance is built, before init points user.dir at it; JUnit builds a
     * new instance for each test method, so each test gets its own folder.
     */
    private val folder = Files.createTempDirectory("returbeli").toFile()
    /**
     * Read before init changes the property, so tutup can put the real working directory back.
     */
    private val userDirLama = System.getProperty("user.dir")

    @get:Rule
    val rule = createComposeRule()

    init {
        // user.dir is JVM-wide, so every later call in this process sees the temporary folder
        // until tutup restores it.
        System.setProperty("user.dir", folder.path)
    }

    @AfterTest
    fun tutup() {
        // The order matters: DatabaseHelper is closed before the folder it was opened under is
        // deleted.
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    @Test
    fun hargaTermasukPpnDiambilDasarnya() {
        // At an 11% rate with INCLUDED input, the single taxable (bkp = 1) row of 11100 already
        // holds the tax: 11100 / 1.11 = 10000 base and 1100 tax, and the amount paid stays 11100
        // instead of growing.
        val s = ReturBeliState(cartItems = listOf(ReturBeliModel(total = 11100.0, bkp = 1)), ppnRate = 11.0, inputTipePpn = "INCLUDED")
        // Values are rounded to two decimals first, because dividing by 1.11 in doubles need not
        // land exactly on 10000.
        assertEquals(listOf(10000.0, 1100.0, 11100.0), listOf(s.dpp, s.ppnAmount, s.totalBayar).map { Math.round(it * 100) / 100.0 })
    }

    @Test
    fun simpanReturBeliMengurangiStokDanHapusMengembalikan() {
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula", satuan = "PCS", hpp = 1000.0, h_jual = 1500.0))
        db.upsert(SupplierEntity(kode = "S1", nama = "PT Manis", saldo = 10000.0))
        // Supplier saldo and the invoice's sisa both start at 10000, so a 3000 return should bring
        // each down to 7000.
        db.upsert(BeliHeadEntity(noTrx = "F-001", supplier = "S1", total = 10000.0, sisa = 10000.0))
        db.upsert(HakAksesEntity(level = "SPV", hakAkses = "[\"Editing\"]"))
        // Level SPV gets the Editing right and user spv has that level; it is the user the delete
        // dialog later offers, and "rahasia" is the password that passes it.
        db.upsert(UserEntity(id = "U1", userId = "spv", userName = "spv", password = "rahasia", level = "SPV"))
        val sesi = SessionManager.getInstance()
        val vm = ReturBeliViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), sesi)
        // The supplier list and the new return number arrive after construction; reading
        // selectedLokasi or noTrx before this wait could see empty values.
        tunggu { vm.state.listSupplier.isNotEmpty() && vm.state.returHead.noTrx.isNotBlank() }
        val lokasi = vm.state.selectedLokasi
        // Stock is put at the view model's selected location so the return moves that same row; 10
        // units leave room for the 3 returned.
        db.stockDao().gerakStok("B1", lokasi, 10.0)
        // single throws when B1 has no row or more than one row at that location.
        fun stok() = db.stockDao().selectByKode("B1").single { it.lokasi == lokasi }.qty
        fun sisaFaktur() = db.beliDao().selectHeadByNoTrx("F-001")!!.sisa
        fun saldo() = db.supplierDao().selectByKode("S1")?.saldo

        vm.onSupplierChange("S1")
        vm.checkBarang("B1")
        // The lookup result reaches state later; calling addItem before selectedBarang is set
        // would have nothing to add.
        tunggu { vm.state.selectedBarang?.kode == "B1" }
        vm.onQtyChange(3.0)
        vm.addItem()
        assertEquals(listOf(3.0), vm.state.cartItems.map { it.qty })
        // 3 units at the item's hpp of 1000 give 3000; h_jual 1500 is not used here.
        assertEquals(3000.0, vm.state.grandTotal)
        vm.onMetodeBayarChange("potong_nota")
        tunggu { vm.state.listFakturBelumLunas.isNotEmpty() }
        // F-001 is the only unpaid invoice, so single() picks it and the return is cut from it.
        vm.onFakturPotongSelected(vm.state.listFakturBelumLunas.single())
        val noRetur = vm.state.returHead.noTrx
        vm.saveTransaction()
        // Waiting for isLoading to clear as well means historyResult is filled before it is read
        // below.
        tunggu { vm.state.showList && !vm.state.isLoading }
        // Stock 10 − 3 = 7, invoice sisa 10000 − 3000 = 7000, supplier saldo 10000 − 3000 = 7000.
        assertEquals(7.0, stok())
        assertEquals(7000.0, sisaFaktur())
        assertEquals(7000.0, saldo())

        val retur = vm.state.historyResult!!.items.single { it.noTrx == noRetur }
        // User sesi tanpa hak Editing: hapus menunggu otorisasi atasan.
        vm.deleteHistory(retur)
        // The dialog appears and the delete does not run yet; authUsers must hold exactly the one
        // spv user for single() below.
        tunggu { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authUsers.single())
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        // A wrong password must set authError and leave the data alone, as the stock check right
        // after confirms.
        tunggu { vm.state.authState.authError != null }
        assertEquals(7.0, stok())
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        // Deleting reverses all three effects: stock 7 + 3 = 10, and sisa and saldo go back to
        // 10000.
        tunggu { stok() == 10.0 }
        assertEquals(10000.0, sisaFaktur())
        assertEquals(10000.0, saldo())
        // The history item was read while it was still active, so the copy marks it deleted before
        // undeleteHistory gets it.
        vm.undeleteHistory(retur.copy(isDeleted = true))
        tunggu { vm.state.authState.showAuthDialog }
        // No user is picked again; the test relies on the dialog keeping the earlier choice.
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        // Undeleting applies the return again: stock goes back to 7 and sisa back to 7000.
        tunggu { stok() == 7.0 }
        assertEquals(7000.0, sisaFaktur())
    }

    /**
     * performKeyInput and pressKey are experimental Compose test APIs.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun returBeliDuaBarisDariLayar() {
        // Set before the database is opened and the screen composed, as the other test fixtures
        // also do.
        KeikoDatabase.konteksPantau = EmptyCoroutineContext
        val db = DatabaseHelper.openFor("uji@toko")
        listOf("B1" to "Gula", "B2" to "Kopi").forEach { (k, n) ->
            db.barangDao().upsert(BarangEntity(kode = k, nama = n, satuan = "PCS", hpp = 1000.0, h_jual = 1500.0))
            // The check below sums over all locations, so the test does not depend on which
            // location the screen returns from.
            db.stockDao().gerakStok(k, "TK", 10.0)
        }
        rule.setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides RepositorySwitcher(OperationMode.STAND_ALONE)) { ReturBeliScreen() }
        }
        // hasSetTextAction keeps plain text with the same words, such as labels elsewhere, from
        // matching.
        fun isian(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
        fun tambah(kode: String, nama: String, qty: String) {
            isian("Barcode / Nama Barang (F5)").performTextReplacement(kode)
            isian("Barcode / Nama Barang (F5)").performKeyInput { pressKey(Key.Enter) }
            // A node showing both the item name and the "Nama Barang" label means the Enter lookup
            // has filled the name field.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(nama) and hasText("Nama Barang")).fetchSemanticsNodes().isNotEmpty() }
            isian("Qty").performTextReplacement(qty)
            // waitForIdle lets the new row settle before the next item is typed into the same
            // fields.
            rule.onNodeWithText("TAMBAH").performClick(); rule.waitForIdle()
        }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Barcode / Nama Barang (F5)")).fetchSemanticsNodes().isNotEmpty() }
        tambah("B1", "Gula", "3")
        tambah("B2", "Kopi", "2")
        rule.onNodeWithText("SIMPAN TRANSAKSI").performClick()
        // Saving finishes in the background, so the DAO is polled with an empty search and a date
        // range wide enough to include the save date.
        rule.waitUntil(10_000) { ReturBeliDao(db).selectPaged("", "2000-01-01", "2999-12-31", false, 5, 0).isNotEmpty() }
        val retur = ReturBeliDao(db).selectPaged("", "2000-01-01", "2999-12-31", false, 5, 0).single()
        // B1 goes to 10 − 3 = 7 and B2 to 10 − 2 = 8.
        assertEquals(listOf(7.0, 8.0), listOf("B1", "B2").map { k -> db.stockDao().selectByKode(k).sumOf { it.qty } })
        // (3 + 2) units × hpp 1000 = 5000.
        assertEquals(5000.0, retur.totalNominal)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(retur.idRetur, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
