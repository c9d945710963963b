/*
 * Syncs tables by delta between a client database and a store server run on localhost with the
 * ruteToko routes. Fields create a temp working folder, reload settings, open a server database
 * file and start the embedded server. init then points the session at that server and opens the
 * client database. SinkronData works one table at a time, sending unsent rows, pulling newer rows
 * and resolving conflicts by latest change. AutoSalinDb copies the whole server database when the
 * local one is empty.
 */
package snr.keikopos.services

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomerEntity

/** Sinkron delta antara database klien dan server toko yang dijalankan di localhost. */
class SinkronDataTest {
    private val folderAsli = System.getProperty("user.dir")
    /**
     * Must run before any database is opened, so both database files and the settings land in the
     * temp folder.
     */
    private val folder = Files.createTempDirectory("sinkron").toFile().also {
        System.setProperty("user.dir", it.path)
        PenyimpanPengaturan.muatUlang()
    }
    private val serverDb = KeikoDatabase(folder.resolve("server.db").path)
    private val port = ServerSocket(0).use { it.localPort }
    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        // The first lambda gives the routes the server database. The other two arguments are a
        // callback that does nothing and a lambda that always returns false.
        routing { ruteToko({ serverDb }, { _, _ -> }, { false }) }
    }.start(wait = false)

    init {
        // SinkronData's calls take only a table name, so the mode, server URL and email set here
        // decide where they sync.
        SessionManager.getInstance().apply {
            operationMode = "CLOUD_VPS"
            cloudServerUrl = "http://localhost:$port"
            muEmail = "klien@toko"
        }
        DatabaseHelper.openFor("klien@toko")
    }

    @AfterTest
    fun tutup() {
        // Stops the server and closes both databases before restoring user.dir and deleting the
        // folder that holds their files.
        server.stop(0, 0)
        serverDb.close()
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", folderAsli)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    /**
     * Reduces a Customer table to code → name, so both sides can be compared as maps.
     */
    private fun nama(db: KeikoDatabase) = db.daftar<CustomerEntity>("SELECT * FROM Customer").associate { it.kode to it.nama }

    @Test
    fun barisBerpindahDuaArahDanPerubahanTerbaruMenang() = runBlocking {
        val klien = DatabaseHelper.database
        serverDb.upsert(CustomerEntity("C1", "dari server"))
        klien.upsert(CustomerEntity("C2", "dari klien", saldo = 0.1 + 0.2))
        // Only the client's new C2 counts as unsent. kirim sends that one row and tarik pulls the
        // server's C1.
        assertEquals(1, SinkronData.jumlahBelumTerkirim("Customer"))
        assertEquals(1, SinkronData.kirim("Customer"))
        assertEquals(1, SinkronData.tarik("Customer"))
        assertEquals(0, SinkronData.jumlahBelumTerkirim("Customer"))
        assertEquals(mapOf("C1" to "dari server", "C2" to "dari klien"), nama(klien))
        assertEquals(nama(klien), nama(serverDb))
        // 0.1 + 0.2 is not exactly 0.3 as a double. Getting the identical value back shows the
        // amount crosses the network without rounding.
        assertEquals(0.1 + 0.2, serverDb.satu<CustomerEntity>("SELECT * FROM Customer WHERE kode = ?", "C2")?.saldo)

        // Server mengubah C1 lebih dulu, klien sesudahnya: versi klien yang menang di kedua sisi.
        serverDb.tulis("UPDATE Customer SET nama = ? WHERE kode = ?", "lama", "C1")
        // The pause makes the client's change strictly later than the server's, so the timestamps
        // order them.
        Thread.sleep(5)
        klien.tulis("UPDATE Customer SET nama = ? WHERE kode = ?", "baru", "C1")
        // The server's older edit loses, so nothing is pulled. The client's newer row is then sent
        // and overwrites the server, and the pull after that still has nothing new to bring back.
        assertEquals(0, SinkronData.tarik("Customer"))
        assertEquals(1, SinkronData.kirim("Customer"))
        assertEquals("baru", nama(serverDb)["C1"])
        assertEquals(0, SinkronData.tarik("Customer"))
        assertEquals("baru", nama(klien)["C1"])
    }

    @Test
    fun dbLokalKosongDisalinUtuhDanSinkronBerikutnyaTidakMengulang() = runBlocking {
        serverDb.upsert(CustomerEntity("C1", "dari server"))
        // The local database starts empty, so the whole server database is copied. The result can
        // be null, which !! rejects.
        val hasil = AutoSalinDb.salinJikaLokalKosong("klien@toko", "http://localhost:$port")
        assertTrue(hasil!!.sukses, hasil.pesan)
        assertEquals(mapOf("C1" to "dari server"), nama(DatabaseHelper.database))
        // After the copy, neither direction has anything left to move, so a full copy counts as
        // already synced.
        assertEquals(0, SinkronData.kirim("Customer"))
        assertEquals(0, SinkronData.tarik("Customer"))
    }
}
