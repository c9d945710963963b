/*
 * Tests PPOB prepaid and postpaid sales through PenjualanViewModel against PpobStandIn, served
 * over HTTP by a local Ktor server. siapkan moves user.dir to a temp folder, opens the database
 * and starts the server. It then points the session's PPOB base URL, phone and key at that server,
 * activates credentials and waits for the price list; bereskan undoes these steps in roughly
 * reverse order. The first two tests see a purchase refused for lack of balance, deposit funds
 * through ServerPulsa, then repeat the same purchase and check history and the cart line. The last
 * test drives the Compose screen and checks, through the product codes the server received, that
 * dropdown choices reach the provider.
 */
package snr.keikopos.feature.transaksi.penjualan.ppob

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cafe.adriel.voyager.navigator.Navigator
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.master.isian
import snr.keikopos.feature.transaksi.penjualan.Layar
import snr.keikopos.feature.transaksi.penjualan.PenjualanScreen
import snr.keikopos.feature.transaksi.penjualan.kerjaLatarSelesai
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.buyMopul
import snr.keikopos.feature.transaksi.penjualan.confirmBuyMopul
import snr.keikopos.feature.transaksi.penjualan.onKodePulsaInputChange
import snr.keikopos.feature.transaksi.penjualan.onNoHpInputChange
import snr.keikopos.feature.transaksi.penjualan.onServiceSelect
import snr.keikopos.feature.transaksi.penjualan.payPostpaid
import snr.keikopos.feature.transaksi.penjualan.reloadMopulPriceList
import snr.keikopos.feature.transaksi.penjualan.selectPascaBayarCategory
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.ServerPulsa
import snr.keikopos.shared.ppob.simpanMarginSatuPpob
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.stubs.ppob.PpobStandIn

/**
 * Beli pulsa dan bayar tagihan lewat logika panel PPOB kasir, terhadap stand-in penyedia: saldo
 * awal kosong menolak, setelah deposit uji diterima dan masuk keranjang.
 */
class PpobPenjualanTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Saved so that bereskan can restore user.dir and reload settings from the real folder.
     */
    private val folderAsli = System.getProperty("user.dir")
    private val folder: File = Files.createTempDirectory("ppob").toFile()
    /**
     * Created in siapkan before every test and stopped in bereskan.
     */
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var vm: PenjualanViewModel
    private val sesi get() = SessionManager.getInstance()
    /** Panggilan berkode produk yang sampai ke stand-in: "jalur kode". */
    private val diterima = mutableListOf<String>()

    @BeforeTest
    fun siapkan() {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        DatabaseHelper.openFor("ppob@toko.id")
        // Binding port 0 picks a free port, which is released straight away and handed to the
        // server.
        val port = ServerSocket(0).use { it.localPort }
        val penyedia = PpobStandIn()
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                // Catch-all POST route. jalur is the full request path, such as prepaid/topup.
                post("/{jalur...}") {
                    val jalur = call.parameters.getAll("jalur").orEmpty().joinToString("/")
                    val isi = Json.parseToJsonElement(call.receiveText()).jsonObject
                    (isi["code"] ?: isi["kode_produk"])?.let { diterima += "$jalur ${it.jsonPrimitive.content}" }
                    call.respondText(penyedia.jawab(jalur, isi).toString(), ContentType.Application.Json)
                }
            }
        }.start()
        // Points the session's PPOB calls at the local server.
        sesi.iakBaseUrl = "http://127.0.0.1:$port"
        sesi.iakPhone = "081200000001"
        sesi.iakApiKey = "kunci-uji"
        // A pulsa upsell of 1.000 gives 10.450 + 1.000 = 11.450 in the catalog. In the bill test,
        // a per-product margin replaces the 1.500 postpaid upsell.
        sesi.pulsaUpsell = "1000"
        sesi.postpaidUpsell = "1500"
        // rc "00" is the success code expected from activation. Setup stops here if it differs.
        runBlocking { assertEquals("00", KredensialPpob.aktifkan("AG01", "rahasia", "ppob@toko.id", "Toko Uji", "kasir").rc) }
        vm = PenjualanViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), sesi, ReceiptService())
        // The price list loads asynchronously, so setup waits until the catalog is not empty.
        vm.reloadMopulPriceList()
        tunggu("daftar harga") { vm.state.katalogPpob.isNotEmpty() }
    }

    @AfterTest
    fun bereskan() {
        // Cancelling the view model first stops its coroutines before the server and database go
        // away.
        vm.scope.cancel()
        // Clears the company list that the screen test sets, so it does not carry into later
        // tests.
        runBlocking { sesi.replacePerusahaan(emptyList()) }
        // Allows 100 ms for calls in flight and at most 500 ms before the server is forced down.
        server.stop(100, 500)
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", folderAsli)
        // Reloads settings after user.dir is restored, so later tests read the real folder's
        // settings again.
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    private fun tunggu(apa: String, syarat: () -> Boolean) {
        val batas = System.currentTimeMillis() + 10_000
        while (!syarat()) {
            // The current toast goes into the failure message, since the view model reports PPOB
            // errors there.
            if (System.currentTimeMillis() > batas) fail("Tidak tercapai: $apa (toast: ${vm.state.toastMessage})")
            Thread.sleep(20)
        }
    }

    private fun deposit(jumlah: Int) = runBlocking {
        // The request carries the session's phone and key plus the amount. It has no code field,
        // so it never appears in diterima.
        ServerPulsa.kirim("deposit", mapOf("username" to sesi.iakPhone, "api_key" to sesi.iakApiKey, "jumlah" to jumlah))
    }

    /**
     * Prepaid attempts stored locally, including refused ones.
     */
    private fun riwayatPrabayar() = vm.repositorySwitcher.localMopulPrepaidRepository.getHistory()

    @Test
    fun beliPulsaDitolakTanpaSaldoLaluDiterimaSetelahDeposit() {
        // Upsell kelompok pulsa 1.000 di atas modal penyedia 10.450.
        assertEquals(11_450.0, vm.state.katalogPpob.first { it.kode == "HTELKOMSEL10" }.harga)
        vm.onServiceSelect("Pulsa")
        vm.onNoHpInputChange("081234567890")
        // Entered in lower case; the cart line later shows HTELKOMSEL10 in upper case.
        vm.onKodePulsaInputChange("htelkomsel10")

        vm.buyMopul()
        tunggu("dialog konfirmasi") { vm.state.showPpobConfirmDialog }
        // No recent purchase to this number exists yet, so there is no repeat warning.
        assertEquals("", vm.state.mopulPeringatanBeliUlang)
        vm.confirmBuyMopul()
        // A refused purchase is still written to history, with status FAILED, and adds nothing to
        // the cart.
        tunggu("transaksi ditolak tercatat") { riwayatPrabayar().isNotEmpty() }
        assertEquals("FAILED", riwayatPrabayar().single().status)
        assertTrue(vm.state.toastMessage.orEmpty().contains("Saldo PPOB tidak cukup"), vm.state.toastMessage)
        assertTrue(vm.state.cartItems.isEmpty())

        deposit(100_000)
        Thread.sleep(3_100) // jeda minimal antar klik Beli
        vm.buyMopul()
        tunggu("dialog konfirmasi kedua") { vm.state.showPpobConfirmDialog }
        // Nomor yang sama baru saja diproses: peringatan beli ulang.
        assertTrue(vm.state.mopulPeringatanBeliUlang.contains("081234567890"), vm.state.mopulPeringatanBeliUlang)
        vm.confirmBuyMopul()
        tunggu("baris keranjang") { vm.state.cartItems.isNotEmpty() }
        // The test expects the successful attempt to be the first history entry.
        val sukses = riwayatPrabayar().first()
        assertEquals("SUCCESS", sukses.status)
        assertTrue(!sukses.sn.isNullOrBlank())
        val baris = vm.state.cartItems.single()
        assertEquals("HTELKOMSEL10 - 081234567890", baris.namaBarang)
        // The cart price is the catalog price with upsell: 10.450 + 1.000 = 11.450.
        assertEquals(11_450.0, baris.subTotal)
        // The phone field is cleared after a successful sale.
        assertEquals("", vm.state.noHpInput)
    }

    @Test
    fun bayarTagihanDitolakTanpaSaldoLaluLunasSetelahDeposit() {
        // A 3.000 margin is stored for PLNPOSTPAID before the inquiry.
        simpanMarginSatuPpob(DatabaseHelper.database.settingTokoDao(), "PLNPOSTPAID", 3_000.0)
        vm.selectPascaBayarCategory()
        // Postpaid products load asynchronously after the category switch.
        tunggu("produk tagihan") { vm.state.availableServices.any { it.first == "PLNPOSTPAID" } }
        vm.onServiceSelect(vm.state.availableServices.first { it.first == "PLNPOSTPAID" }.second)
        vm.onNoHpInputChange("5123456789")

        vm.buyMopul() // "Cek Tagihan"
        tunggu("hasil inquiry") { vm.state.selectedPostpaidItem != null }
        // Stand-in: pokok 100.000, denda 5.000, admin 2.500; margin produk 3.000 menggantikan upsell.
        val tagihan = vm.state.selectedPostpaidItem!!
        assertEquals(listOf(100_000.0, 5_500.0, 5_000.0, 110_500.0), listOf(tagihan.nominal, tagihan.admin, tagihan.denda, tagihan.sellingPrice))

        vm.payPostpaid(tagihan)
        // A refused payment is reported by a toast that starts with Pembayaran Gagal.
        tunggu("pembayaran ditolak") { vm.state.toastMessage.orEmpty().startsWith("Pembayaran Gagal") }
        assertTrue(vm.state.toastMessage.orEmpty().contains("Saldo PPOB tidak cukup"), vm.state.toastMessage)
        assertTrue(vm.state.cartItems.isEmpty())

        deposit(200_000)
        // The same inquiry result is paid again after the deposit, with no new inquiry.
        vm.payPostpaid(tagihan)
        tunggu("baris keranjang") { vm.state.cartItems.isNotEmpty() }
        // The paid bill is found by the inquiry's refId and must carry a reference number and a
        // pay date.
        val lunas = vm.repositorySwitcher.localMopulPostpaidRepository.getHistory().single { it.refId == tagihan.refId }
        assertTrue(!lunas.noref.isNullOrBlank() && lunas.tglBayar != null)
        val baris = vm.state.cartItems.single()
        assertEquals("PLNPOSTPAID - 5123456789", baris.namaBarang)
        // The cart line is charged the full 110.500 selling price.
        assertEquals(110_500.0, baris.subTotal)
    }

    /** Layar kasir toko PPOB: produk tagihan dan tipe topup yang dipilih di dropdown dipakai sampai ke penyedia. */
    @Test
    fun pilihanDropdownLayarDipakaiSampaiKePenyedia() {
        // Registers a company with tipeUsaha PPOB before the screen is composed.
        runBlocking { sesi.replacePerusahaan(listOf(PerusahaanModel("P1", "Toko PPOB", tipeUsaha = "PPOB"))) }
        deposit(200_000)
        // Layar wraps the screen so it can sit in a Voyager Navigator.
        rule.setContent { Navigator(Layar { PenjualanScreen(viewModel = vm) }) }
        // Opens the PPOB panel; Topup then selects the Prabayar category.
        rule.onNodeWithContentDescription("Buka").performClick()
        rule.onNodeWithText("Topup").performClick()
        rule.waitUntil(5_000) { vm.state.selectedCategory == "Prabayar" }
        // Typing into the Tipe field filters the dropdown so the Pulsa option can be clicked.
        rule.isian("Tipe").performTextReplacement("Pul")
        rule.onNodeWithText("Pulsa").performClick()

        rule.onNodeWithText("Tagihan").performClick()
        rule.waitUntil(5_000) { vm.state.availableServices.any { it.first == "PLNPOSTPAID" } }
        rule.isian("Brand / Tagihan").performTextReplacement("PLN")
        rule.onNodeWithText("PLN · PLN Pascabayar").performClick()
        rule.isian("No. HP/IDPEL").performTextInput("5123456789")
        rule.onNodeWithText("Cek Tagihan").performClick()
        rule.waitUntil(10_000) { vm.state.selectedPostpaidItem != null }
        rule.onNodeWithText("Cek Sekarang").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Produk: PLNPOSTPAID").fetchSemanticsNodes().isNotEmpty() }
        // Several nodes read Bayar; the last one is clicked.
        rule.onAllNodesWithText("Bayar").onLast().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("PLNPOSTPAID - 5123456789").fetchSemanticsNodes().isNotEmpty() }
        // Pembayaran masih menulis state sesudah baris masuk (struk, tutup detail); kasir lanjut sesudahnya.
        rule.waitUntil(10_000) { vm.kerjaLatarSelesai() }
        rule.onAllNodesWithContentDescription("Tutup").onLast().performClick()

        rule.onNodeWithText("Topup").performClick()
        rule.waitUntil(5_000) { vm.state.selectedCategory == "Prabayar" }
        // Topup → Tagihan → Topup: the field shows the category's first type, the one a sale would use.
        rule.isian("Tipe").assertTextContains(vm.state.selectedService)
        rule.isian("Tipe").performTextReplacement("Pul")
        rule.onNodeWithText("Pulsa").performClick()
        rule.isian("No. HP/IDPEL").performTextReplacement("081234567890")
        rule.isian("Kode").performTextInput("HTELKOMSEL10")
        rule.onNodeWithText("Beli").performClick()
        // The purchase first asks for confirmation in a Konfirmasi Prabayar dialog.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Konfirmasi Prabayar").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ya, Beli").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("HTELKOMSEL10 - 081234567890").fetchSemanticsNodes().isNotEmpty() }
        // The list must hold exactly the inquiry and then the topup. No other call in this test
        // may carry a code or kode_produk field.
        assertEquals(listOf("postpaid/inquiry PLNPOSTPAID", "prepaid/topup HTELKOMSEL10"), diterima)
    }
}
