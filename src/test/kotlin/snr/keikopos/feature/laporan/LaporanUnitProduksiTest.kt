/*
 * Checks the unit stock and production reports for a store whose database lives in a temporary
 * folder. The user.dir property points there while the database opens and is restored by tutup.
 * The first test buys fabric as two numbered rolls and sells one roll by barcode. The second runs
 * an in-house work order (SPK) from a bill of materials through to completion, plus a consignment
 * order sent to a partner, received and partly paid. Both read the reports over a range from
 * 2025-01-01 to today.
 */
package snr.keikopos.feature.laporan

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.produksi.BayarRekananResult
import snr.keikopos.feature.produksi.OverheadCostUseCase
import snr.keikopos.feature.produksi.OverheadItem
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.ResultItem
import snr.keikopos.feature.produksi.TitipTerimaResult
import snr.keikopos.feature.produksi.kirimSpk
import snr.keikopos.feature.produksi.processTerimaSpk
import snr.keikopos.feature.produksi.saveRekananPayment
import snr.keikopos.feature.produksi.selesaikanSpk
import snr.keikopos.feature.produksi.simpanSpk
import snr.keikopos.feature.produksi.startProduction
import snr.keikopos.feature.sections.dataLaporan
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.pembelian.addItem
import snr.keikopos.feature.transaksi.pembelian.addUnitToCart
import snr.keikopos.feature.transaksi.pembelian.checkBarang
import snr.keikopos.feature.transaksi.pembelian.onHPPChange
import snr.keikopos.feature.transaksi.pembelian.onNoTrxChange
import snr.keikopos.feature.transaksi.pembelian.onTunaiChange
import snr.keikopos.feature.transaksi.pembelian.saveTransaction
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.feature.transaksi.penjualan.TokoUji
import snr.keikopos.feature.transaksi.penjualan.onCashInputChange
import snr.keikopos.feature.transaksi.penjualan.addFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.jalankanTutupPesan
import snr.keikopos.feature.transaksi.penjualan.onKodeInputChange
import snr.keikopos.feature.transaksi.penjualan.simpan
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.shared.repository.RepositorySwitcher

/** Laporan Stok Unit dan Produksi dari data yang dicatat lewat layar beli, kasir dan SPK. */
class LaporanUnitProduksiTest {
    /**
     * A fresh folder for each test instance, deleted again in tutup.
     */
    private val folder = Files.createTempDirectory("unit").toFile()
    private val userDirLama = System.getProperty("user.dir")
    private val sesi = SessionManager.getInstance()
    /**
     * user.dir is changed before openFor runs, so the database file is created inside the
     * temporary folder.
     */
    private val db = run {
        System.setProperty("user.dir", folder.path)
        DatabaseHelper.openFor("uji@toko")
    }
    /**
     * Starts early enough to include the fixed May 2025 consignment dates as well as today's
     * transactions.
     */
    private val f = filter("2025-01-01", todayStr())

    init {
        // Session for the test store: location TK, user kasir, and jualStokKosong set to TIDAK.
        with(sesi) { muEmail = "uji@toko"; lokasi = "TK"; userId = "kasir"; jualStokKosong = "TIDAK" }
        db.barangDao().upsert(BarangEntity(kode = "KAIN", nama = "Kain", satuan = "M", hpp = 9_000.0, h_jual = 15_000.0))
        db.barangDao().upsert(BarangEntity(kode = "BAJU", nama = "Baju", satuan = "PCS"))
    }

    @AfterTest
    fun tutup() {
        // Closes the database before user.dir is restored and its folder deleted.
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    private fun laporan(nama: String) = dataLaporan(nama, f, RepositoryHelper.switcher)!!

    @Test
    fun unitDibeliDanDijualTampilDiLaporanStokUnit() {
        db.upsert(SupplierEntity(kode = "S1", nama = "PT Tekstil"))
        val beli = PembelianViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), sesi)
        tunggu { beli.state.listSupplier.isNotEmpty() && beli.state.beliHead.noTrx == "" }
        beli.onNoTrxChange("F-U1")
        beli.onSupplierChange("S1")
        beli.checkBarang("KAIN", null)
        tunggu { beli.state.selectedBarang?.kode == "KAIN" }
        beli.onHPPChange(9_000.0)
        beli.addItem()
        listOf("ROLL1" to "30", "ROLL2" to "20").forEach { (barcode, qty) ->
            beli.state = beli.state.copy(unitInputBarcode = barcode, unitInputQty = qty, inputNoDo = "DO-7")
            beli.addUnitToCart(0)
        }
        // 50 m × 9,000 = 450,000.
        beli.onTunaiChange(450_000.0)
        beli.saveTransaction()
        tunggu { !beli.state.isSaving && beli.state.showList }

        val kasir = TokoUji.vm()
        val nota = kasir.state.noTrx
        // Barcode unit langsung masuk keranjang dengan qty = stok unit itu.
        kasir.onKodeInputChange("ROLL1")
        kasir.addFromKodeInput()
        // Waits until the scan has finished and the roll is in the cart.
        tunggu { kasir.state.cartItems.isNotEmpty() && !kasir.state.isScanProcessing }
        kasir.onCashInputChange("450000")
        kasir.simpan(isPrint = false)
        // Cancels the cashier view model's coroutines once the sale is saved.
        kasir.scope.cancel()

        val stok = laporan("Laporan Stok Unit")
        // ROLL1 sold out on the new invoice to the walk-in customer; ROLL2 still has 20 m from the
        // purchase.
        assertEquals(listOf(listOf("ROLL1", "0", "TERJUAL", nota, "Walkin Customer"), listOf("ROLL2", "20", "TERSEDIA", "F-U1", "PT Tekstil")),
            stok.rows.map { listOf(it[0], it[5], it[8], it[9], it[10]) })
        // Remaining value 20 m × 9,000 = 180,000.
        assertEquals("180,000", stok.footerRow[7])
        // Drops columns 1 and 2 and keeps the roll code and its quantities.
        assertEquals(listOf("ROLL1", "0", "30", "0", "30", "0", "0", "0"), laporan("Mutasi Unit").rows[0].filterIndexed { i, _ -> i != 1 && i != 2 })
        // 30 m sold for 450,000, cost 30 × 9,000 = 270,000, profit 180,000.
        assertEquals(listOf("-", "1", "30", "450,000", "270,000", "180,000"), laporan("Penjualan Unit").rows.single())
    }

    /** Jalankan langkah layar SPK [blok] dengan pesan di [host] ditutup. */
    private fun jalankan(blok: suspend CoroutineScope.() -> Unit) = jalankanTutupPesan(host, blok)

    /**
     * Shared with every step run through jalankan, which passes it to the SPK functions.
     */
    private val host = SnackbarHostState()
    private val toast = mutableStateOf(ToastLevel.Info)

    @Test
    fun spkDariBomSampaiSelesaiDanTitipRekanan() {
        val repo = ProductionOrderRepository()
        fun spk(no: String) = db.productionOrderDao().selectByNoSpk(no)!!
        // 100 m of fabric in TK at HPP 10,000, enough for the 20 m the work order uses.
        db.stockDao().gerakStok("KAIN", "TK", 100.0)
        db.stockDao().setHpp("KAIN", "TK", 10_000.0)
        // 2 m of fabric per shirt.
        db.billOfMaterialsDao().upsert(BillOfMaterialsEntity(kodeProduk = "BAJU", kodeBahan = "KAIN", qty = 2.0))
        // In-house order for 10 shirts with a production cost of 50,000.
        val sendiri = simpanSpk(null, "BAJU", 10.0, null, null, 50_000.0, null, sesi, repo).noSpk
        jalankan { startProduction(sesi, repo, {}, host, ProductionLabels(), this, mutableStateOf(spk(sendiri)), mutableStateOf(true), toast) }
        jalankan {
            // The overhead is typed as it would be in the form; the SPK report shows it as 30,000.
            OverheadCostUseCase.saveOverheads(mutableStateOf(spk(sendiri)), mutableStateOf(listOf(OverheadItem(nama = "Listrik", biaya = "30.000"))),
                this, db.productionOverheadCostDao(), repo, toast, host, {}, mutableStateOf(true))
        }
        // Completes the order with all 10 shirts finished.
        selesaikanSpk(spk(sendiri), listOf(ResultItem("BAJU", qtySelesai = "10")), sesi, repo)

        // Titip: 30 m kain di harga serah 12.000, terima 8 pcs @ 47.000 dengan jasa 80.000, bayar 50.000.
        db.rekananDao().upsert(RekananEntity(id = "R1", nama = "Bu Sri"))
        // Consignment order given to partner R1 with no production cost of its own.
        val titip = simpanSpk(null, "BAJU", 10.0, "TITIP", "R1", 0.0, null, sesi, repo).noSpk
        db.productionMaterialUseDao().upsert(ProductionMaterialUseEntity(noSpk = titip, kodeBahan = "KAIN", qty = 30.0, hargaSerah = 12_000.0))
        kirimSpk(spk(titip), "2025-05-01", "NT-1", sesi, repo)
        // Receives 8 shirts at 47,000 = 376,000 against material handed over worth 288,000, with
        // an 80,000 service fee.
        val hasil = TitipTerimaResult("BAJU", 8.0, 0.0, 47_000.0, 80_000.0, 0.0, 0.0, tutupSpk = false, nilaiSerahTahap = 288_000.0, hppKainTahap = 216_000.0)
        jalankan { processTerimaSpk(spk(titip), hasil, sesi, repo, "2025-05-10", {}, host, mutableStateOf(true), mutableStateOf(null), toast) }
        jalankan {
            saveRekananPayment(BayarRekananResult("2025-05-11", 50_000.0, "1111011001", "", ""), spk(titip), sesi, {}, host,
                mutableStateOf(true), mutableStateOf(null), toast)
        }

        // BOM group for Baju: fabric with quantity 2 and cost 2 × 10,000 = 20,000.
        assertEquals(listOf("BAJU — Baju", "KAIN", "2", "20,000"), laporan("BOM").groups.single().let { listOf(it.headerData[0]) + it.rows[0].let { r -> listOf(r[0], r[3], r[5]) } })
        // Bahan 20 m × 10.000 + overhead 30.000 + biaya produksi 50.000.
        assertEquals(listOf("200,000", "30,000", "50,000", "0", "280,000"), laporan("SPK").rows.first { it[0] == sendiri }.takeLast(5))
        // Production cost of the in-house order: overhead 30,000 + production cost 50,000 =
        // 80,000.
        assertEquals("80,000", laporan("Biaya Produksi").groups.single { it.infoValues[0] == sendiri }.totalRow[2])
        // Service fee 80,000, paid 50,000, leaving 30,000 outstanding.
        assertEquals(listOf("NT-1", "80,000", "50,000", "30,000", "BELUM LUNAS"), laporan("Utang Jasa Rekanan").rows.single().let { listOf(it[0], it[5], it[6], it[8], it[9]) })
        // Received value 376,000 minus handed-over value 288,000 = 88,000.
        assertEquals(listOf("376,000", "288,000", "88,000"), laporan("Selisih Harga Serah & Terima").rows.single().subList(7, 10))
        // In-house 280,000, and consignment 216,000 fabric cost + 80,000 fee = 296,000; sorted so
        // the order of rows does not matter.
        assertEquals(listOf("280,000", "296,000"), laporan("HPP Produk Jadi").rows.map { it[9].orEmpty() }.sorted())
    }
}
