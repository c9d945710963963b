/*
 * Exercises the device, mechanic and warranty view models directly and through their screens. It
 * checks validation messages, search, deletes, a computed warranty end date and the remaining or
 * overdue days shown. View-model calls run against the store that TokoMasterUji opens, and results
 * are read back from its DAOs. The screen tests render with the compose rule and assert on visible
 * text.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.WarrantyEntity

/** Master device, mekanik dan garansi: simpan (dengan isian wajib), hapus, riwayat servis device, sisa hari garansi. */
class ServisMasterTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun deviceDanMekanik() {
        val dev = DeviceViewModel()
        // Saving an empty form is rejected with the message checked below.
        dev.openAdd(); dev.save()
        assertEquals("Isi merek, model atau serial number.", dev.error)
        dev.update(DeviceCustomerEntity(id = "D1", merek = "Honda", model = "Beat", noPolisi = "B 1 A")); dev.save()
        // The lower-case search "beat" must match the model "Beat" through tampil.
        dev.search = "beat"
        assertEquals(listOf("D1"), dev.tampil().map { it.id })
        dev.delete(dev.devices.single())
        assertEquals(emptyList(), toko.db.deviceCustomerDao().selectAll())

        val mek = MekanikViewModel()
        mek.openAdd(); mek.save()
        assertEquals("Nama mekanik wajib diisi.", mek.error)
        // The name is padded with spaces and the rate is given as text; the saved row must hold
        // the trimmed "Andi" and 50,000.0.
        mek.update(mek.form!!.copy(nama = " Andi ")); mek.updateTarif("50000"); mek.save()
        assertEquals(listOf("Andi" to 50_000.0), toko.db.mekanikDao().selectAll().map { it.nama to it.tarifPerJam })
        mek.delete(mek.items.single())
        assertEquals(emptyList(), toko.db.mekanikDao().selectAll())
    }

    @Test
    fun garansiMenghitungMundur() {
        toko.db.barangDao().upsert(BarangEntity(kode = "HP1", nama = "Ponsel"))
        val vm = WarrantyViewModel()
        vm.load(); vm.openAdd()
        // updateLama takes the length in days as text; 30 days from 2025-01-01 gives the end date
        // 2025-01-31 checked next.
        vm.update(vm.state.form!!.copy(kodeBarang = "HP1", tglMulai = "2025-01-01")); vm.updateLama("30"); vm.save()
        assertEquals("2025-01-31", toko.db.warrantyDao().selectAll().single().tglSelesai)
        vm.klaim(vm.state.items.single())
        assertEquals("KLAIM", toko.db.warrantyDao().selectAll().single().status)

        // The end dates of W2 and W3 are set relative to today, so "sisa 3 hari" and "lewat 2
        // hari" hold whatever day the test runs.
        val hariIni = LocalDate.now()
        toko.db.warrantyDao().upsert(WarrantyEntity(id = "W2", kodeBarang = "HP1", tglMulai = "2025-01-01", tglSelesai = hariIni.plusDays(3).toString()))
        // W3 names product X9, which is not in the barang table, yet its overdue line is still
        // expected on screen.
        toko.db.warrantyDao().upsert(WarrantyEntity(id = "W3", kodeBarang = "X9", tglMulai = "2025-01-01", tglSelesai = hariIni.minusDays(2).toString()))
        rule.setContent { WarrantyScreen(onBack = {}) }
        rule.waitForIdle()
        rule.onNodeWithText("sisa 3 hari", substring = true).assertExists()
        rule.onNodeWithText("lewat 2 hari", substring = true).assertExists()
    }

    @Test
    fun riwayatServisDevice() {
        toko.db.deviceCustomerDao().upsert(DeviceCustomerEntity(id = "D1", merek = "Honda", model = "Beat"))
        toko.db.serviceTicketDao().upsert(ServiceTicketEntity(noTicket = "TK-0009", deviceId = "D1", totalBiaya = 50_000.0))
        rule.setContent { DeviceScreen(onBack = {}) }
        rule.onNodeWithContentDescription("Riwayat Servis").performClick()
        // The history appears only after the click, so the test waits up to 10,000 ms for ticket
        // TK-0009 of device D1 to be shown.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("TK-0009").fetchSemanticsNodes().isNotEmpty() }
    }
}
