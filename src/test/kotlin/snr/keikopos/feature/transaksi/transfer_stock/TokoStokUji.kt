package snr.keikopos.feature.transaksi.transfer_stock

import java.nio.file.Files
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Toko uji di folder kerja sementara: lokasi TK (Toko) dan GD (Gudang), barang BRS (beras, SAK,
 * HPP 60.000) dan GLA (gula, PCS, HPP 14.000), stok awal di TK: BRS 20, GLA 50.
 */
class TokoStokUji {
    private val folder = Files.createTempDirectory("stok").toFile()
    private val userDirLama = System.getProperty("user.dir")
    val db: KeikoDatabase
    val switcher = RepositorySwitcher(OperationMode.STAND_ALONE)

    init {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("stok@toko")
        SessionManager.getInstance().apply { userId = "admin"; lokasi = "TK" }
        db.lokasiDao().upsert(LokasiEntity("TK", "Toko", 1))
        db.lokasiDao().upsert(LokasiEntity("GD", "Gudang", 1))
        db.barangDao().upsert(BarangEntity(kode = "BRS", nama = "Beras", satuan = "SAK", hpp = 60000.0, h_jual = 70000.0))
        db.barangDao().upsert(BarangEntity(kode = "GLA", nama = "Gula", satuan = "PCS", hpp = 14000.0, h_jual = 16000.0))
        db.stockDao().gerakStok("BRS", "TK", 20.0)
        db.stockDao().gerakStok("GLA", "TK", 50.0)
    }

    /** Stok [kode] per lokasi. */
    fun stok(kode: String): Map<String, Double> = db.stockDao().selectByKode(kode).associate { it.lokasi to it.qty }

    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }
}
