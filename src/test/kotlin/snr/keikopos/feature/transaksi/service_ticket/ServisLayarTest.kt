/*
 * Seeds the test database with one device and two tickets, then mounts one Compose host that
 * switches among five service screens through a state index and checks each screen for text built
 * from those rows. The helper tampil drives every check by polling until matching text appears,
 * nudging the layout on each poll. Rows must be written before content is set, and the new-ticket
 * dialog is opened on the first screen before switching to the others.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import kotlin.test.AfterTest
import kotlin.test.Test
import org.junit.Rule
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.ServiceTicketEntity

/** Tiap layar servis terbuka dan menampilkan tiket dari database. */
class ServisLayarTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoServisUji()

    /**
     * Runs after each test to close the shop fixture.
     */
    @AfterTest
    fun tutup() = toko.tutup()

    /** Lebar konten bergeser 1 dp tiap tunggu, agar daftar diukur ulang walau tanda ukur-ulangnya hilang di uji. */
    private var geser by mutableStateOf(0)

    /**
     * Polls for up to 10,000 ms and fails the test if no node ever contains teks as a substring.
     */
    private fun tampil(teks: String) = rule.waitUntil(10_000) {
        geser++
        Snapshot.sendApplyNotifications()
        // Sends the geser write, and any layar write made in the test body, so the composition
        // sees them before waiting for idle.
        rule.waitForIdle()
        rule.onAllNodes(hasText(teks, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun layarServis() {
        toko.db.deviceCustomerDao().upsert(DeviceCustomerEntity(id = "D1", merek = "Asus", model = "X441", serialNumber = "SN1"))
        toko.db.serviceTicketDao().upsert(ServiceTicketEntity(noTicket = "TK-0001", deviceId = "D1", tglMasuk = "2025-01-02 10:00:00"))
        // This second ticket for the same device already has status DIAMBIL and a finish date, and
        // it is the ticket expected on the history and reminder screens.
        toko.db.serviceTicketDao().upsert(ServiceTicketEntity(noTicket = "TK-0002", deviceId = "D1", status = "DIAMBIL", tglSelesai = "2020-01-01 10:00:00"))
        var layar by mutableStateOf(0)
        rule.setContent {
            // geser % 2 alternates the end padding between 0 and 1 dp, so geser 3 gives 1 dp.
            Box(Modifier.padding(end = (geser % 2).dp)) {
                // Index 4, or any value above it, falls to the else branch and shows
                // DiagnostikScreen.
                when (layar) {
                    0 -> ServiceTicketScreen()
                    1 -> ServiceHistoryScreen()
                    2 -> ServiceDashboardScreen()
                    3 -> ReminderServisScreen()
                    else -> DiagnostikScreen()
                }
            }
        }
        tampil("TK-0001")
        rule.onNodeWithText("+ Tiket Baru").performClick()
        tampil("Estimasi Biaya")
        // -Dservis.shot=berkas.png menyimpan gambar layar tiket dan dialog tiket baru untuk diperiksa mata.
        System.getProperty("servis.shot")?.let { f ->
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
                javax.imageio.ImageIO.write(rule.onAllNodes(isRoot())[i].captureToImage().toAwtImage(), "png", java.io.File("$f.$i.png"))
            }
        }
        layar = 1; tampil("TK-0002")
        // The expected text joins ticket TK-0001 with device D1's merek, model and serial number.
        layar = 2; tampil("TK-0001 • Asus X441 (SN1)")
        layar = 3; tampil("Servis terakhir TK-0002")
        layar = 4; tampil("Simpan Diagnostik")
    }
}
