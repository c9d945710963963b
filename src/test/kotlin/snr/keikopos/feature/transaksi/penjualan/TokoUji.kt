package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.stubs.PerangkatStandIn

/**
 * Toko uji di folder sementara: Gula (B1, 15.000, stok 10 di TK) dan Kopi (B2 barcode 899002,
 * 2.000/pcs, DUS isi 10 @1.800, stok 50), pelanggan C1, supervisor SPV/rahasia (Admin); sesi kasir
 * di lokasi TK dengan printer struk "Printer Uji".
 */
internal object TokoUji {
    const val PRINTER = "Printer Uji"
    /**
     * Read from the SessionManager singleton on every access, so the settings written in buka are
     * the ones the view models see.
     */
    val sesi: SessionManager get() = SessionManager.getInstance()

    fun buka(): KeikoDatabase {
        // Points user.dir at a new temporary directory before openFor runs, so each call works in
        // its own folder.
        System.setProperty("user.dir", Files.createTempDirectory("kasir").toString())
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        val db = DatabaseHelper.openFor("kasir@toko.uji")
        db.barangDao().upsert(BarangEntity(kode = "B1", barcode = "899001", nama = "Gula 1kg", satuan = "PCS", hpp = 12000.0, h_jual = 15000.0))
        db.barangDao().upsert(BarangEntity(kode = "B2", barcode = "899002", nama = "Kopi Sachet", satuan = "PCS", hpp = 1500.0, h_jual = 2000.0))
        db.barangMultiPriceDao().upsert(BarangMultiPriceEntity(id = "B2-DUS", kodeBarang = "B2", satuan = "DUS", qty = 10.0, harga = 1800.0))
        // Stock is put in as stock movements at location TK. stok() later sums the TK rows, giving
        // 10 for B1 and 50 for B2.
        db.stockDao().gerakStok("B1", "TK", 10.0)
        db.stockDao().gerakStok("B2", "TK", 50.0)
        db.upsert(CustomerEntity(kode = "C1", nama = "Ani", tipe = "MEMBER"))
        // SPV has role Admin and kasir has role Kasir. The void test expects only the first one to
        // be able to approve a void.
        db.upsert(UserEntity("u1", "SPV", "Supervisor", "rahasia", "Admin"))
        db.upsert(UserEntity("u2", "kasir", "Kasir", "kasir", "Kasir"))
        with(sesi) {
            lokasi = "TK"; printerName = PRINTER; printerWidth = "58"; userId = "kasir"; userName = "Kasir"; terminalId = "T1"
            jualStokKosong = "TIDAK"; autoQty = false; autoSatuan = false; autoDisc = true; manualPrice = false
            sellBelowLowest = false; flexiblePrice = false; supportCashDrawer = false; voidSupervisorLimit = 0.0
        }
        // Removes any receipt file left from an earlier test, so struk() returns only what this
        // test printed.
        PerangkatStandIn.berkas(PRINTER).delete()
        return db
    }

    /**
     * Every view model made by vm() is kept here so that tutup can cancel its scope.
     */
    private val dibuat = mutableListOf<PenjualanViewModel>()

    /** Dibuat di thread layar seperti oleh layar kasir: tulisan state saat init dan dari muat awal tidak saling menimpa. */
    fun vm(mode: PenjualanState.TrxMode = PenjualanState.TrxMode.TRX, sumberOrder: String? = null): PenjualanViewModel =
        runBlocking(Dispatchers.Main) { PenjualanViewModel(RepositorySwitcher(OperationMode.STAND_ALONE), sesi, ReceiptService(), mode, sumberOrder) }.also {
            // Recorded before the wait, so tutup still cancels this view model if the wait times
            // out.
            dibuat += it
            // Muat awal (nomor, salesman, snapshot, order sumber) selesai dulu; hanya auto-save temp yang terus jalan.
            // Tanpa ini tulisan state dari muat itu bisa menimpa hasil scan pertama.
            tunggu { it.kerjaLatarSelesai() }
        }

    /** Hentikan kerja ViewModel uji (auto-save temp) lalu tutup database, seperti layar yang ditutup. */
    fun tutup() {
        // Scopes are cancelled first so the auto-save loop stops before the database it writes to
        // is closed.
        dibuat.forEach { it.scope.cancel() }
        dibuat.clear()
        DatabaseHelper.tutupUntukGantiFile()
    }

    /**
     * Sums qty over the item's stock rows at location TK. With B1 at 10 and a sale of 4, it reads
     * 6.
     */
    fun stok(db: KeikoDatabase, kode: String): Double = db.stockDao().selectByKode(kode).filter { it.lokasi == "TK" }.sumOf { it.qty }

    /**
     * Returns empty text when the printer has produced no file yet. ISO-8859-1 maps each byte to
     * exactly one character.
     */
    fun struk(): String = PerangkatStandIn.berkas(PRINTER).takeIf { it.isFile }?.readText(Charsets.ISO_8859_1).orEmpty()
}

/** Kerja latar view model sudah selesai: hanya auto-save temp yang terus jalan. */
internal fun PenjualanViewModel.kerjaLatarSelesai(): Boolean = scope.coroutineContext[Job]!!.children.count { it.isActive } <= 1

/** Tunggu sampai [syarat] terpenuhi (kerja ViewModel berjalan di coroutine-nya sendiri). */
internal fun tunggu(syarat: () -> Boolean) {
    // Polls every 20 ms on the calling thread. After 10 seconds, check throws
    // IllegalStateException and the test fails.
    val mulai = System.currentTimeMillis()
    while (!syarat()) {
        check(System.currentTimeMillis() - mulai < 10_000) { "waktu habis menunggu" }
        Thread.sleep(20)
    }
}

/**
 * Jalankan langkah layar [blok] sampai selesai, termasuk yang ia luncurkan; pesan di [host] langsung ditutup
 * seperti host layar menutupnya setelah tampil.
 */
internal fun jalankanTutupPesan(host: SnackbarHostState, blok: suspend CoroutineScope.() -> Unit) = runBlocking {
    // Dismisses any shown snackbar every 5 ms, so a showSnackbar call inside blok returns instead
    // of waiting for a user.
    val tutup = launch { while (isActive) { host.currentSnackbarData?.dismiss(); delay(5) } }
    // coroutineScope returns only after blok and every coroutine it launched have finished.
    coroutineScope { blok() }
    // Without this cancel, the endless dismiss loop would keep runBlocking from ever returning.
    tutup.cancel()
}

/** Scan/ketik [kode] di isian barang seperti kasir, lalu isi qty dan masukkan ke keranjang. */
internal fun PenjualanViewModel.scan(kode: String, qty: String = "1", satuan: String? = null, harga: String? = null) {
    // The cart size before the scan tells a direct add apart from a scan that only sets
    // activeBarang.
    val sebelum = state.cartItems.size
    onKodeInputChange(kode)
    addFromKodeInput()
    // The lookup runs in the view model's coroutine. The wait ends once scanning has finished and
    // either a barang is active or the cart has grown.
    tunggu { (state.activeBarang != null || state.cartItems.size > sebelum) && !state.isScanProcessing }
    satuan?.let { onSatuanChange(it) }
    onQtyInputChange(qty)
    harga?.let { onHargaInputChange(it) }
    // Adds the active barang with the satuan, qty and price set just above.
    addItemToCart()
}

/**
 * Saves the cart as a sale, or only as pending when pending is true, and blocks until the returned
 * job ends. A null job means there is nothing to wait for.
 */
internal fun PenjualanViewModel.simpan(isPrint: Boolean = true, pending: Boolean = false) {
    val job = savePendingTransaction(pendingOnly = pending, isPrint = isPrint)
    runBlocking { job?.join() }
}

/** Layar Voyager pembungkus [isi], agar layar yang memakai navigator bisa dipasang di uji. */
internal class Layar(val isi: @Composable () -> Unit) : Screen {
    /**
     * Content only renders isi, so any composable can be pushed onto a Voyager Navigator in a
     * test.
     */
    @Composable
    override fun Content() = isi()
}
