/*
 * Syncs a client shop against a shop server run in-process. Each test instance starts a CIO server
 * on a free localhost port with ruteToko over its own database, points the session at it in
 * CLOUD_VPS mode and seeds customer C1. The tests upload master data from ForceSyncChoicesScreen,
 * send a pending sale from TransaksiPendingScreen and call syncNow, checking results by counting
 * rows in the server database. The last test runs Sync Data from ToolsSection with no server
 * address, then in STAND_ALONE mode.
 */
package snr.keikopos.feature.tools

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.navigator.Navigator
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.sections.SyncManager
import snr.keikopos.feature.sections.ToolsSection
import snr.keikopos.feature.sync.TransaksiPendingScreen
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.ruteToko

/** Sinkron paksa, antrean transaksi pending dan sync sekarang terhadap server toko di port bebas localhost; Sync Data tanpa server. */
class SinkronPaksaTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoToolsUji("klien@toko")
    /**
     * The server database lives in the client's temp folder, so tutup removes it too.
     */
    private val serverDb = KeikoDatabase(toko.folder.resolve("server.db").path)
    /**
     * Free port chosen by the OS; JUnit builds a new instance per test, so each test gets its own
     * server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing { ruteToko({ serverDb }, { _, _ -> }, { false }) }
    }.start(wait = false)

    init {
        SessionManager.getInstance().apply {
            operationMode = "CLOUD_VPS"
            cloudServerUrl = "http://127.0.0.1:$port"
        }
        // rowVersion is set to the current time; the upload and sync tests expect this row on the
        // server afterwards.
        toko.db.upsert(CustomerEntity("C1", "Budi", rowVersion = System.currentTimeMillis()))
    }

    @AfterTest
    fun tutup() {
        // The server stops and its database closes before the folder is deleted.
        server.stop(0, 0)
        serverDb.close()
        toko.tutup()
    }

    /**
     * Counts come back as numbers and are compared as Int.
     */
    private fun diServer(sql: String, vararg args: Any?) = serverDb.angka(sql, *args).toInt()

    @Test
    fun uploadMasterDariPilihanSinkronPaksa() {
        rule.setContent { ForceSyncChoicesScreen(onBack = {}) }
        // Clicks the second "Upload Sekarang" match, then the last one; the wait then expects a
        // report for "Upload Master Data".
        rule.onAllNodesWithText("Upload Sekarang")[1].performClick()
        rule.onAllNodesWithText("Upload Sekarang").onLast().performClick()
        rule.waitUntil(10_000) { BackgroundSyncManager.forceSyncReport.value?.action == "Upload Master Data" }
        // The report's message is used as the assertion message, so a failure shows its text.
        assertTrue(BackgroundSyncManager.forceSyncReport.value!!.success, BackgroundSyncManager.forceSyncReport.value!!.message)
        assertEquals(1, diServer("SELECT COUNT(*) FROM Customer WHERE kode = ?", "C1"))
    }

    @Test
    fun transaksiPendingDikirimDariLayarnya() = runBlocking {
        // Grants level ADMIN the SyncData permission, which refreshLocalData loads into the
        // session.
        toko.db.upsert(HakAksesEntity("H1", "ADMIN", "[\"SyncData\"]"))
        SessionManager.getInstance().level = "ADMIN"
        SessionManager.getInstance().refreshLocalData()
        toko.db.upsert(JualHeadEntity(noTrx = "F1", tanggal = "2026-03-01 10:00:00", total = 10_000.0))
        rule.setContent { TransaksiPendingScreen(onBack = {}) }
        // Waits for the screen to count the one sale, F1.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("1 transaksi belum sampai ke server.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Kirim Sekarang").performClick()
        // First the server must hold F1, then the screen must show the queue as clean.
        rule.waitUntil(10_000) { diServer("SELECT COUNT(*) FROM JualHead WHERE noTrx = ?", "F1") == 1 }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Antrean bersih").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun syncSekarangMengirimPerubahan() {
        // The server is polled for up to 10 s after syncNow.
        SyncManager().syncNow(SessionManager.getInstance())
        rule.waitUntil(10_000) { diServer("SELECT COUNT(*) FROM Customer WHERE kode = ?", "C1") == 1 }
    }

    @Test
    fun syncDataTanpaServerMengabarkanPesannya() {
        val sesi = SessionManager.getInstance()
        toko.db.upsert(HakAksesEntity("H1", "ADMIN", "[\"SyncData\"]"))
        sesi.level = "ADMIN"
        runBlocking { sesi.refreshLocalData() }
        // The mode is still CLOUD_VPS from init, so the first Sync Data reports the missing
        // address.
        sesi.cloudServerUrl = ""
        rule.setContent { Navigator(Layar { ToolsSection(sesi) }) }
        val tampil = { teks: String -> rule.waitUntil(5_000) { rule.onAllNodesWithText(teks).fetchSemanticsNodes().isNotEmpty() } }
        rule.onNodeWithText("Sync Data").performClick()
        tampil("Sinkron gagal: Alamat server cloud belum diatur")
        // In STAND_ALONE mode the same button reports there is no server.
        sesi.operationMode = "STAND_ALONE"
        rule.onNodeWithText("Sync Data").performClick()
        tampil("Tidak ada server untuk disinkron: data hanya di perangkat ini")
    }
}
