/*
 * Drives production orders (SPK) through the same functions the SPK screen calls, against a real
 * database opened in a temp folder. Each test instance moves user.dir, opens the database for
 * uji@toko, sets the session location to TK and seeds KAIN (HPP 10,000, 100 in stock) and BAJU;
 * tutup closes the database, restores user.dir and deletes the folder, in that order. The tests
 * follow the statuses OPEN, IN_PROGRESS and then COMPLETED or CANCELLED, check stock and HPP after
 * each step, and in two tests finish by asserting that every journal balances and that account
 * 1111032001 nets to zero. Suspending screen steps go through jalankan.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.feature.transaksi.penjualan.jalankanTutupPesan
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** SPK seperti layar SPK menjalankannya: stok bahan, overhead, barang jadi dengan HPP-nya, jurnal. */
class SpkProduksiTest {
    private val folder = Files.createTempDirectory("spk").toFile()
    /**
     * Saved so that tutup can put user.dir back after the test moves it.
     */
    private val userDirLama = System.getProperty("user.dir")
    private val db: KeikoDatabase
    private val session = SessionManager.getInstance()
    private val repo = ProductionOrderRepository()
    private val host = SnackbarHostState()
    private val toast = mutableStateOf(ToastLevel.Info)

    init {
        // This must run before openFor, so the database is opened only once user.dir points at the
        // temp folder.
        System.setProperty("user.dir", folder.path)
        db = DatabaseHelper.openFor("uji@toko")
        session.lokasi = "TK"
        db.barangDao().upsert(BarangEntity(kode = "KAIN", nama = "Kain", hpp = 10_000.0))
        db.barangDao().upsert(BarangEntity(kode = "BAJU", nama = "Baju"))
        // Opening stock of 100 KAIN at TK, the base that the quantity checks below subtract from.
        db.stockDao().gerakStok("KAIN", "TK", 100.0)
    }

    @AfterTest
    fun tutup() {
        // The database is closed before the folder that holds it is deleted.
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    /** Jalankan langkah layar SPK [blok] dengan pesan di [host] ditutup. */
    private fun jalankan(blok: suspend CoroutineScope.() -> Unit) = jalankanTutupPesan(host, blok)

    /**
     * Reads the TK row only; single throws if there is no such row or more than one.
     */
    private fun stok(kode: String) = db.stockDao().selectByKode(kode).single { it.lokasi == "TK" }
    private fun spk(no: String) = db.productionOrderDao().selectByNoSpk(no)!!

    /** Tiap jurnal seimbang; saldo akun [kode] (debet - kredit) dikembalikan. */
    private fun saldoSetelahCekSeimbang(kode: String): Double {
        // Rows are grouped by jurnalNo, and each group's debits must equal its credits within
        // 0.001, with the journal number as the failure message.
        val baris = db.jurnalDetailDao().selectAktif()
        baris.groupBy { it.jurnalNo }.forEach { (no, b) -> assertEquals(b.sumOf { it.debet }, b.sumOf { it.kredit }, 0.001, no) }
        return baris.filter { it.kodeAkun == kode }.sumOf { it.debet - it.kredit }
    }

    @Test
    fun spkSendiriDariBuatSampaiHasil() {
        db.billOfMaterialsDao().upsert(BillOfMaterialsEntity(kodeProduk = "BAJU", kodeBahan = "KAIN", qty = 2.0))
        // BAJU already holds 10 units at HPP 20,000, so the finished goods have to be averaged in
        // with this stock.
        db.stockDao().gerakStok("BAJU", "TK", 10.0)
        db.stockDao().setHpp("BAJU", "TK", 20_000.0)
        val baru = simpanSpk(null, "BAJU", 10.0, null, null, 50_000.0, null, session, repo)
        assertEquals("OPEN", baru.status)

        // Mulai: bahan = BOM (2 kain/baju) x 10 keluar dari stok.
        jalankan { startProduction(session, repo, {}, host, ProductionLabels(), this, mutableStateOf(baru), mutableStateOf(true), toast) }
        // 100 − 2 × 10 = 80 KAIN are left once production starts.
        assertEquals(80.0, stok("KAIN").qty)
        assertEquals("IN_PROGRESS", spk(baru.noSpk).status)

        // Overhead ditambah lewat panel overhead.
        val overhead = mutableStateOf(listOf(OverheadItem(nama = "Listrik", biaya = "30.000")))
        // The overhead cost text uses a dot as the thousands separator: 30.000 counts as 30,000 in
        // the HPP check below.
        jalankan {
            OverheadCostUseCase.saveOverheads(mutableStateOf(spk(baru.noSpk)), overhead, this, db.productionOverheadCostDao(), repo,
                toast, host, {}, mutableStateOf(true))
        }

        // Selesai: HPP/unit = (200.000 bahan + 30.000 overhead + 50.000 biaya) / 10.
        val hpp = selesaikanSpk(spk(baru.noSpk), listOf(ResultItem("BAJU", qtySelesai = "10")), session, repo)
        // Material cost is 20 KAIN × 10,000 = 200,000; the returned value is the per-unit HPP of
        // this batch before averaging.
        assertEquals(28_000.0, hpp, 0.001)
        // Stock HPP is a moving average: (10 × 20,000 + 10 × 28,000) / 20 = 24,000, with qty 10 +
        // 10 = 20.
        assertEquals(20.0 to 24_000.0, stok("BAJU").let { it.qty to it.hpp })
        // The same average is copied to the item master.
        assertEquals(24_000.0, db.barangDao().selectById("BAJU")?.hpp)
        assertEquals("COMPLETED" to 10.0, spk(baru.noSpk).let { it.status to it.qtySelesai })
        assertEquals(listOf(10.0), db.productionResultDao().selectByNoSpk(baru.noSpk).map { it.qty })
        // Everything posted into 1111032001 is moved out again on completion, so its balance
        // returns to 0.
        assertEquals(0.0, saldoSetelahCekSeimbang("1111032001"), 0.001)
    }

    @Test
    fun bahanKeluarSaatMulaiDanKembaliSaatBatal() {
        // Qty 5 and no extra cost; this test instance has no BOM, so the material row below
        // decides what leaves stock.
        val baru = simpanSpk(null, "BAJU", 5.0, null, null, 0.0, null, session, repo)
        db.productionMaterialUseDao().upsert(ProductionMaterialUseEntity(noSpk = baru.noSpk, kodeBahan = "KAIN", qty = 7.0))
        // Bahan keluar selagi pesan "dimulai" masih tampil: posting mulai tidak menunggu pesan ditutup.
        runBlocking {
            // startProduction runs in its own coroutine; the loop waits for its snackbar and then
            // 200 ms more, and stock must already be 100 − 7 = 93 while the message is still open.
            val mulai = launch { startProduction(session, repo, {}, host, ProductionLabels(), this, mutableStateOf(baru), mutableStateOf(true), toast) }
            while (host.currentSnackbarData == null) delay(5)
            delay(200)
            assertEquals(93.0, stok("KAIN").qty)
            // Dismissing the snackbar lets startProduction return so that join can finish.
            host.currentSnackbarData?.dismiss()
            mulai.join()
        }
        jalankan {
            cancelSpk(repo, {}, host, ProductionLabels(), mutableStateOf(spk(baru.noSpk)), mutableStateOf(true), mutableStateOf(null))
        }
        // Cancelling puts the 7 KAIN back: 93 + 7 = 100.
        assertEquals(100.0, stok("KAIN").qty)
        assertEquals("CANCELLED", spk(baru.noSpk).status)
    }

    @Test
    fun spkTitipKirimTerimaBayarTutup() {
        db.rekananDao().upsert(RekananEntity(id = "R1", nama = "Bu Sri"))
        // Unit U1 holds 30 KAIN at HPP 9,000.
        db.barangUnitDao().upsert(BarangUnitEntity(id = "U1", kodeBarang = "KAIN", barcode = "ROLL1", stok = 30.0, hpp = 9_000.0))
        val baru = simpanSpk(null, "BAJU", 10.0, "TITIP", "R1", 0.0, null, session, repo)
        // All 30 units of U1 are handed over at hargaSerah 12,000 each.
        db.productionMaterialUseDao().upsert(ProductionMaterialUseEntity(noSpk = baru.noSpk, kodeBahan = "KAIN", unitId = "U1", qty = 30.0, hargaSerah = 12_000.0))

        kirimSpk(baru, "2025-05-01", "NT-1", session, repo)
        // Sending marks U1 as WIP under the rekanan name Bu Sri.
        assertEquals("WIP" to "Bu Sri", db.barangUnitDao().selectById("U1")!!.let { it.status to it.rekananWip })
        // The KAIN HPP still to close is the full 30 × 9,000 = 270,000, because nothing has been
        // received yet.
        assertEquals(270_000.0, hitungSisaTutupSpk(spk(baru.noSpk)).sisaHppKain, 0.001)

        // Terima 8 pcs: HPP/pcs = (kain tahap 216.000 + jasa 80.000) / 8.
        val hasil = TitipTerimaResult("BAJU", 8.0, 0.0, 0.0, 80_000.0, 0.0, 0.0, tutupSpk = false, nilaiSerahTahap = 288_000.0, hppKainTahap = 216_000.0)
        jalankan { processTerimaSpk(spk(baru.noSpk), hasil, session, repo, "2025-05-10", {}, host, mutableStateOf(true), mutableStateOf(null), toast) }
        // No BAJU stock exists yet in this test, so the stock is 8 units at exactly (216,000 +
        // 80,000) / 8 = 37,000.
        assertEquals(8.0 to 37_000.0, stok("BAJU").let { it.qty to it.hpp })

        jalankan {
            // Pays the rekanan the 80,000 service fee from account 1111011001.
            saveRekananPayment(BayarRekananResult("2025-05-11", 80_000.0, "1111011001", "", ""), spk(baru.noSpk), session, {}, host,
                mutableStateOf(true), mutableStateOf(null), toast)
        }
        // Closing completes the SPK, marks U1 as HABIS and charges the remaining 270,000 − 216,000
        // = 54,000 of KAIN to the finished goods.
        jalankan { SpkTutupAction(spk(baru.noSpk), session, repo, {}, host, mutableStateOf(true), mutableStateOf(null), toast).invoke() }
        assertEquals("COMPLETED", spk(baru.noSpk).status)
        assertEquals("HABIS", db.barangUnitDao().selectById("U1")!!.status)
        // Sisa kain 54.000 dibebankan ke barang jadi: barang dalam proses habis.
        assertEquals(0.0, saldoSetelahCekSeimbang("1111032001"), 0.001)
    }
}
