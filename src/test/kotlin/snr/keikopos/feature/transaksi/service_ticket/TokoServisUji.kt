/*
 * init builds a temporary folder, points user.dir at it and only then opens the account
 * "uji@toko", so the database is opened under the new folder. tutup closes DatabaseHelper,
 * restores user.dir, deletes the folder, and must be called once for each instance.
 */
package snr.keikopos.feature.transaksi.service_ticket

import java.nio.file.Files
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase

/** Toko uji: folder kerja sementara dengan database toko baru. */
class TokoServisUji {
    private val folder = Files.createTempDirectory("servis").toFile()
    private val userDirLama = System.getProperty("user.dir")
    val db: KeikoDatabase

    init {
        System.setProperty("user.dir", folder.path)
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("uji@toko")
    }

    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }
}
