/*
 * Sets up a throwaway bookkeeping environment for several transaction tests. buka points user.dir
 * at a new temp folder, fills the session user and terminal, and opens a database for a fixed
 * account; tutup closes it after each test. jurnal and akun read back posted journal lines and
 * account codes for assertions.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import java.nio.file.Files
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.repository.JurnalRepository

/** Buku uji: database baru di folder sementara, sesi user "kasir" di terminal T1. */
internal object BukuUji {
    fun buka(): KeikoDatabase {
        // Runs before openFor, so every call starts from its own empty temp folder.
        System.setProperty("user.dir", Files.createTempDirectory("buku").toString())
        with(SessionManager.getInstance()) { userId = "kasir"; terminalId = "T1" }
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        return DatabaseHelper.openFor("buku@toko.uji")
    }

    /**
     * Must run after each test so the next buka can open a new file.
     */
    fun tutup() = DatabaseHelper.tutupUntukGantiFile()

    /** Baris jurnal aktif transaksi [sumber]/[id]: kode akun → (debet, kredit). */
    fun jurnal(db: KeikoDatabase, sumber: String, id: String): Map<String, Pair<Double, Double>> =
        db.jurnalHeadDao().selectBySource(sumber, id).flatMap { db.jurnalDetailDao().selectByJurnalNo(it.jurnalNo) }
            .associate { it.kodeAkun to (it.debet to it.kredit) }

    /**
     * Resolves an account code from a function name such as "KAS" or "HUTANG", so assertions don't
     * hardcode those codes.
     */
    fun akun(fungsi: String) = JurnalRepository().akunFungsi(fungsi)
}
