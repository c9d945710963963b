/*
 * Checks that session settings survive a reload from a properties file in the working directory,
 * and that SessionManager and AppSettingService see the same values. Before each test, user.dir is
 * pointed at a fresh temporary folder and PenyimpanPengaturan is reloaded, so the store reads and
 * writes there. Teardown closes the database, puts user.dir back and reloads again, so later tests
 * do not see this folder. The second test checks that shop data written through the replace calls
 * comes back from the local database after the session is cleared.
 */
package snr.keikopos.data

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.UsersModel

class SessionManagerTest {
    /**
     * Captured when the object is built, before the BeforeTest method changes user.dir.
     */
    private val folderAsli = System.getProperty("user.dir")
    private val folder: File = Files.createTempDirectory("sesi").toFile()

    @BeforeTest
    fun pakaiFolderSementara() {
        // The property must be set before muatUlang runs, or the reload would still read the
        // previous folder.
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
    }

    @AfterTest
    fun kembalikan() {
        // The database is closed first, then user.dir is restored and the settings are reloaded,
        // and only then is the folder deleted.
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", folderAsli)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    @Test
    fun nilaiBertahanSetelahDibukaLagiDanSatuNamaSatuNilai() {
        val sesi = SessionManager.getInstance()
        sesi.printerName = "EPSON-TM"
        sesi.barcodePrinterWidth = "80"
        sesi.operationMode = "LOCAL_LAN"
        sesi.setMuExpired("2030-01-31")
        sesi.setStoreName("Toko Maju")
        sesi.autoQty = true
        sesi.pointKonversi = 1500.0
        sesi.printerFormat = ReceiptFormat.entries.last()
        sesi.iakPhone = "0812"
        // Setting the value to null after giving it one is expected to clear it; the check after
        // the reload expects null.
        sesi.iakPhone = null
        // Written through a different object than the session; after the reload it must still read
        // 96.
        AppSettingService().mediumCpl = 96

        // Seperti aplikasi dibuka lagi: memori dibuang, nilai dibaca dari berkas di folder kerja.
        PenyimpanPengaturan.muatUlang()
        assertTrue(File(folder, "pengaturan.properties").isFile)
        assertEquals("EPSON-TM", sesi.printerName)
        assertEquals("LOCAL_LAN", sesi.getOperationMode())
        assertEquals("2030-01-31", sesi.muExpired)
        assertEquals(true, sesi.getAutoQty())
        assertEquals(1500.0, sesi.pointKonversi)
        assertEquals(ReceiptFormat.entries.last(), sesi.printerFormat)
        assertNull(sesi.getIakPhone())
        val app = AppSettingService()
        assertEquals(96, app.mediumCpl)
        // Nilai yang ditulis layar pengaturan lewat sesi dibaca layar lain lewat AppSettingService.
        assertEquals("EPSON-TM", app.getPrinterName())
        assertEquals("Toko Maju", app.getStoreName())
        // The width was stored as the string "80" but is read back here as the Int 80.
        assertEquals(80, app.barcodePrinterWidth)

        // Reset pengaturan: semua kembali ke bawaan.
        sesi.clear()
        PenyimpanPengaturan.muatUlang()
        assertEquals("STAND_ALONE", sesi.operationMode)
        assertNull(sesi.muExpired)
        assertEquals("", app.getStoreName())
    }

    @Test
    fun dataTokoDariServerTersimpanDiDatabaseLokal() = runBlocking {
        val sesi = SessionManager.getInstance()
        DatabaseHelper.openFor("toko@contoh.id")
        sesi.replacePerusahaan(listOf(PerusahaanModel(id = "P1", naPer = "Toko Maju", tipeUsaha = "RETAIL")))
        sesi.replaceHakAkses(listOf(HakAksesModel("H1", "Kasir", "[\"Penjualan\"]")))
        sesi.replaceUsers(listOf(UsersModel("U1", "ani", "Ani", "rahasia", "Kasir")))
        sesi.userId = "ani"

        // Seperti aplikasi dibuka lagi: data toko dibaca dari database, bukan dari memori.
        sesi.clear()
        // userId is set again after clear because the current user and access lookups below are
        // keyed on it.
        sesi.userId = "ani"
        sesi.refreshLocalData()
        assertEquals("Toko Maju", sesi.getCurrentPerusahaan()?.naPer)
        assertEquals("Ani", sesi.getCurrentUser()?.userName)
        // The access record's permission list holds only "Penjualan", so "Setting" is expected to
        // be false.
        assertEquals(true, sesi.currentHakAkses?.hasPermission("Penjualan"))
        assertEquals(false, sesi.getCurrentHakAkses()?.hasPermission("Setting"))
    }
}
