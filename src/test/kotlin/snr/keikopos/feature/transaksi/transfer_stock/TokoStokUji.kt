/*
 * Fixture for the stock tests. init points user.dir at a new folder, reloads settings and opens
 * the "stok@toko" account. It then sets the session to user admin at TK and seeds locations, items
 * and stock. pakaiDanProduksi runs stock usage and production through the same functions the
 * screens call, and stok reads stock per location. Properties are set up in declaration order, so
 * host is created after init and init must not use it.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.ResultItem
import snr.keikopos.feature.produksi.cancelSpk
import snr.keikopos.feature.produksi.selesaikanSpk
import snr.keikopos.feature.produksi.simpanSpk
import snr.keikopos.feature.produksi.startProduction
import snr.keikopos.feature.transaksi.penjualan.jalankanTutupPesan
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils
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
        // Reloaded after user.dir changes, so the settings load runs against the new working
        // directory.
        PenyimpanPengaturan.muatUlang()
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("stok@toko")
        // User and location are set before any test builds a screen or view model.
        SessionManager.getInstance().apply { userId = "admin"; lokasi = "TK" }
        db.lokasiDao().upsert(LokasiEntity("TK", "Toko", 1))
        db.lokasiDao().upsert(LokasiEntity("GD", "Gudang", 1))
        db.barangDao().upsert(BarangEntity(kode = "BRS", nama = "Beras", satuan = "SAK", hpp = 60000.0, h_jual = 70000.0))
        db.barangDao().upsert(BarangEntity(kode = "GLA", nama = "Gula", satuan = "PCS", hpp = 14000.0, h_jual = 16000.0))
        // Each item starts from nothing, so each gets one row, at TK.
        db.stockDao().gerakStok("BRS", "TK", 20.0)
        db.stockDao().gerakStok("GLA", "TK", 50.0)
    }

    /** Pesan layar yang dijalankan uji; ditutup begitu tampil ([jalankanTutupPesan]). */
    val host = SnackbarHostState()

    /**
     * 3 GLA dipakai lewat layar Penggunaan Stok; SPK 2 GLA dari 1 BRS dimulai lalu diselesaikan seperti layar SPK; SPK kedua
     * (2 BRS) dimulai lalu dibatalkan, bahannya kembali.
     */
    fun pakaiDanProduksi() {
        // single() relies on GLA having only its TK row at this point; 3 is taken from that row.
        db.stockUsageDao().pakai(db.stockDao().selectByKode("GLA").single().id, 3.0, DateTimeUtils.getCurrentDateTimeString(), "admin")
        val sesi = SessionManager.getInstance()
        val repo = ProductionOrderRepository()
        // SPK GLA [qty] dari [bahan] BRS, dimulai (bahan keluar dari stok).
        fun mulai(qty: Double, bahan: Double) = simpanSpk(null, "GLA", qty, null, null, 0.0, null, sesi, repo).also { spk ->
            db.productionMaterialUseDao().upsert(ProductionMaterialUseEntity(noSpk = spk.noSpk, kodeBahan = "BRS", qty = bahan))
            jalankanTutupPesan(host) {
                startProduction(sesi, repo, {}, host, ProductionLabels(), this, mutableStateOf(spk), mutableStateOf(true), mutableStateOf(ToastLevel.Info))
            }
        }
        val spk = mulai(2.0, 1.0)
        // The order is read again from the database, so selesaikanSpk sees what startProduction
        // wrote rather than the copy simpanSpk returned; 2 GLA are reported finished.
        selesaikanSpk(db.productionOrderDao().selectByNoSpk(spk.noSpk)!!, listOf(ResultItem("GLA", qtySelesai = "2")), sesi, repo)
        val batal = mulai(1.0, 2.0)
        jalankanTutupPesan(host) {
            // Read again for the same reason, so the cancel acts on the started order and its 2
            // BRS go back.
            cancelSpk(repo, {}, host, ProductionLabels(), mutableStateOf(db.productionOrderDao().selectByNoSpk(batal.noSpk)), mutableStateOf(true), mutableStateOf(null))
        }
    }

    /** Stok [kode] per lokasi. */
    fun stok(kode: String): Map<String, Double> = db.stockDao().selectByKode(kode).associate { it.lokasi to it.qty }

    /**
     * Call after each test; the database is closed before its folder is deleted.
     */
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }
}
