/*
 * Runs the Kelola Database jobs against a temp shop. backupSaveJob and restoreDatabaseFile
 * round-trip the contents, a file that is not a database is refused, and resetDataJob takes a
 * backup and marks transactions deleted. The jobs report through the shared sibuk, level and
 * snackbar states. After the first write, the tests go through DatabaseHelper.database, the handle
 * the maintenance calls receive.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.maintenance.daftarBackupDatabase
import snr.keikopos.db.maintenance.restoreDatabaseFile
import snr.keikopos.global.ToastLevel

/** Backup, pulihkan dan reset database lewat pekerjaan halaman Kelola Database. */
class KelolaDatabaseTest {
    private val toko = TokoToolsUji()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Busy flag passed to each job.
     */
    private val sibuk = mutableStateOf(false)
    /**
     * Starts at Info; each job sets it, and Success means the job finished.
     */
    private val level = mutableStateOf(ToastLevel.Info)
    private val snackbar = SnackbarHostState()

    @AfterTest
    fun tutup() {
        // Cancelled before the shop folder is deleted.
        scope.cancel()
        toko.tutup()
    }

    /**
     * Map of kode to nama, read through DatabaseHelper.database so it sees whichever database is
     * current after a restore.
     */
    private fun jenis() = DatabaseHelper.database.daftar<JenisEntity>("SELECT * FROM Jenis ORDER BY kode").associate { it.kode to it.nama }

    @Test
    fun backupLaluPulihkanMengembalikanIsiDanMenyimpanIsiLama() = runBlocking {
        toko.db.upsert(JenisEntity("J1", "Asli"))
        backupSaveJob(sibuk, scope, level, snackbar)
        assertEquals(ToastLevel.Success, level.value)
        // single() requires exactly one backup at this point.
        val cadangan = daftarBackupDatabase(DatabaseHelper.database).single()

        DatabaseHelper.database.upsert(JenisEntity("J1", "Diubah"))
        DatabaseHelper.database.upsert(JenisEntity("J2", "Baru"))
        Thread.sleep(1_100) // nama cadangan memakai detik
        // Returns the path of the backup taken of the contents being replaced.
        val isiLama = restoreDatabaseFile(DatabaseHelper.database, cadangan.path, toko.email)
        assertEquals(mapOf("J1" to "Asli"), jenis())

        // Isi sebelum dipulihkan tersimpan sebagai cadangan baru yang bisa dipulihkan lagi.
        assertTrue(daftarBackupDatabase(DatabaseHelper.database).any { it.path == isiLama })
        // Another pause so the backup made by this restore gets a different name from the previous
        // one.
        Thread.sleep(1_100)
        restoreDatabaseFile(DatabaseHelper.database, isiLama, toko.email)
        // Restoring that saved copy brings back both the change to J1 and the new J2.
        assertEquals(mapOf("J1" to "Diubah", "J2" to "Baru"), jenis())
    }

    @Test
    fun berkasBukanDatabaseDitolakDanDatabaseTetap() {
        toko.db.upsert(JenisEntity("J1", "Asli"))
        val palsu = File(toko.folder, "palsu.db").apply { writeText("bukan database") }
        // Plain text is rejected with IllegalArgumentException, and the next assertion shows the
        // contents were not replaced.
        assertFailsWith<IllegalArgumentException> { restoreDatabaseFile(DatabaseHelper.database, palsu.path, toko.email) }
        assertEquals(mapOf("J1" to "Asli"), jenis())
    }

    @Test
    fun resetMenandaiTransaksiTerhapusSetelahBackup() = runBlocking {
        toko.db.upsert(JualHeadEntity(noTrx = "F1", total = 10_000.0))
        toko.db.upsert(JenisEntity("J1", "Master tetap"))
        resetDataJob(sibuk, scope, level, snackbar)
        assertEquals(ToastLevel.Success, level.value)
        // Reset takes exactly one backup first.
        assertEquals(1, daftarBackupDatabase(DatabaseHelper.database).size)
        // The sale row stays but isDeleted becomes 1; angka returns it as a Double.
        assertEquals(1.0, DatabaseHelper.database.angka("SELECT isDeleted FROM JualHead WHERE noTrx = ?", "F1"))
        // Master data such as Jenis is left as it was.
        assertEquals(mapOf("J1" to "Master tetap"), jenis())
    }
}
