/*
 * Turns a restaurant cart into a saved sale and reads such sales back. bangunDetailResto maps cart
 * lines to detail rows using master item data, and saveOrder writes the header and details through
 * the sale repository, then per-item notes and an order record with kitchen status "DITERIMA", and
 * sets the table back to "KOSONG". voidOrder frees the table, deletes a saved sale and logs the
 * void. loadHistory and loadHistoryDetail list sales whose number starts with "FB-", the prefix
 * saveOrder assigns.
 */
package snr.keikopos.feature.transaksi.resto

import java.util.UUID
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.JualDao
import snr.keikopos.db.dao.JualVoidDao
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.OrderItemNoteDao
import snr.keikopos.db.dao.OrderRestoranDao
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.db.entities.OrderItemNoteEntity
import snr.keikopos.db.entities.OrderRestoranEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.util.DateTimeUtils

/**
 * Bangun model detail jual Resto dari keranjang + master barang. Helper murni. hpp diambil dari master
 * (0 bila tidak ada); lokasi dari master, atau [lokasiDefault] bila kosong; dis = 0.
 */
fun bangunDetailResto(
    cartItems: List<CartItem>,
    masterByKode: Map<String, v_BarangModel?>,
    noTrx: String,
    tanggal: String,
    lokasiDefault: String,
): List<JualDetailModel> = cartItems.mapIndexed { idx, ci ->
    val master = masterByKode[ci.kodeBarang]
    // Without a master record hpp is 0, so total_hpp is 0 too; bkp falls back to 0 and
    // pointEnabled to 1.
    val hpp = master?.hpp ?: 0.0
    // no_transaksi is the sale number plus a 1-based position (for example "FB-123-1"), and urut
    // uses the same position. Totals round to two decimals via rint(x*100)/100: harga 3333.333 at
    // qty 1 gives 333333.3, rint gives 333333, so 3333.33.
    JualDetailModel(
        no_transaksi = "$noTrx-${idx + 1}",
        no_determinant = noTrx,
        tanggal = tanggal,
        urut = idx + 1,
        jenis = master?.jenis,
        kode = ci.kodeBarang,
        nama = ci.namaBarang,
        hpp = hpp,
        harga = ci.harga,
        dis = 0.0,
        qty = ci.qty,
        satuan = master?.satuan,
        total_hpp = Math.rint(hpp * ci.qty * 100.0) / 100.0,
        total_jual = Math.rint(ci.harga * ci.qty * 100.0) / 100.0,
        total_dis = 0.0,
        bkp = master?.bkp ?: 0,
        pointEnabled = master?.pointEnabled ?: 1,
        satuan_utama = master?.satuan,
        faktor_konversi_utama = 1.0,
        lokasi = master?.lokasi ?: lokasiDefault,
        timestamp = System.currentTimeMillis(),
        status = 0,
    )
}

/**
 * Every property is a getter that re-reads DatabaseHelper or RepositoryHelper on each access, so
 * the object caches no DAO or repository.
 */
object RestoOrderAction {
    private val db: KeikoDatabase get() = DatabaseHelper.database
    private val jualRepository: JualRepository get() = RepositoryHelper.jualRepository
    private val mejaDao: MejaDao get() = db.mejaDao()
    private val orderRestoranDao: OrderRestoranDao get() = db.orderRestoranDao()
    private val orderItemNoteDao: OrderItemNoteDao get() = db.orderItemNoteDao()
    private val jualDao: JualDao get() = db.jualDao()
    private val jualVoidDao: JualVoidDao get() = db.jualVoidDao()
    private val barangRepository: BarangRepository get() = snr.keikopos.db.RepositoryHelper.barangRepository

    // ─────────────────────────────────────────────────────────────────────────
    // SAVE ORDER — simpan ke DB lokal
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun saveOrder(
        cartItems: List<CartItem>,
        meja: MejaEntity?,
        tipeOrder: String,
        namaPelayan: String,
        subtotal: Double,
        pajakDaerah: Double,
        service: Double,
        ppn: Double,
        grandTotal: Double,
        metodeBayar: String,
        jumlahBayar: Double,
        bank: String? = null,
        noKartu: String? = null,
        customer: String? = null,
        discAkhir: Double = 0.0,
        cashAmount: Double = 0.0,
        cardAmount: Double = 0.0
    ): Result<Pair<String, List<String>>> = try {
        val nowStr = DateTimeUtils.getCurrentDateTimeString()
        // The "FB-" prefix is what loadHistory filters on to tell restaurant sales from other
        // sales.
        val noTrx = "FB-${System.currentTimeMillis()}"
        val tunai = cashAmount
        val nonTunai = cardAmount
        // Change is computed from cash only: cash 100000 against grand total 85000 gives 15000,
        // and cash 50000 gives 0 because of the clamp; card amounts never produce change.
        val kembali = if (cashAmount > 0) maxOf(0.0, cashAmount - grandTotal) else 0.0

        // A blank session location falls back to "TK", which is also the default lokasi for detail
        // rows.
        val lokasiTrx = SessionManager.getInstance().lokasi.ifBlank { "TK" }

        // Kode unik dari cart, dicari per lokasi transaksi
        val kodes = cartItems.map { it.kodeBarang }.distinct()

        // Each distinct code is looked up once. A failed lookup becomes null, so the line is still
        // saved with bangunDetailResto's fallbacks instead of failing the whole order.
        val masterByKode = kodes.associateWith { kode ->
            try {
                barangRepository.getVBarangByKodePreferLokasi(kode, lokasiTrx)
            } catch (e: Exception) {
                println("[RestoOrderAction] lookup barang $kode gagal: ${e.message}")
                null
            }
        }

        // Regional tax and service are stored together in the header's pajak field.
        val pajakService = pajakDaerah + service
        // Grand total 85000 with 60000 paid gives receivable 25000 and lunas false; overpayment
        // clamps the receivable to 0.
        val sisa = maxOf(0.0, grandTotal - jumlahBayar)
        val isLunas = jumlahBayar >= grandTotal
        val akun = snr.keikopos.feature.transaksi.penjualan.akunBankNota(metodeBayar, bank, nonTunai)

        // subTotal and total both take grandTotal, while totalHPP takes the subtotal parameter;
        // disc, vat, bankFee and retur are 0, and ubs carries the payment method.
        val head = JualHeadModel(
            noTrx = noTrx, longNoTRX = noTrx, date = nowStr,
            customer = customer, pelayan = null,
            subTotal = grandTotal, disc = 0.0, discAkhir = discAkhir, pajak = pajakService,
            payment = jumlahBayar, receivable = sisa, retur = 0.0, lunas = isLunas,
            tunai = tunai, nonTunai = nonTunai, akun = akun, vat = 0.0, bankFee = 0.0,
            kembali = kembali, totalHPP = subtotal, totalDiskonItem = 0.0,
            ppn = ppn, total = grandTotal,
            userID = SessionManager.getInstance().userId ?: "",
            ubs = metodeBayar
        )

        val details = snr.keikopos.feature.transaksi.resto.bangunDetailResto(
            cartItems = cartItems,
            masterByKode = masterByKode,
            noTrx = noTrx,
            tanggal = nowStr,
            lokasiDefault = lokasiTrx
        )
        // Header and details are written before the notes and the order record, which refer to the
        // sale only through noTrx.
        jualRepository.saveTransaction(head, details)

        // Simpan catatan per item
        cartItems.forEachIndexed { index, item ->
            if (item.catatan.isNotBlank()) {
                // One note row per non-blank catatan, with a fresh random UUID in orderRestoranId
                // and a 1-based itemIndex that matches the detail's urut.
                orderItemNoteDao.upsert(
                    OrderItemNoteEntity(
                        orderRestoranId = UUID.randomUUID().toString(),
                        noTrx = noTrx,
                        itemIndex = index + 1,
                        catatan = item.catatan,
                        qty = 1.0,
                        harga = 0.0,
                        createdAt = System.currentTimeMillis()
                    )
                )
            }
        }

        // Buat Order Restoran
        orderRestoranDao.upsert(
            OrderRestoranEntity(
                id = UUID.randomUUID().toString(),
                noTrx = noTrx,
                tipeOrder = tipeOrder,
                noMeja = meja?.nomor,
                namaPelayan = namaPelayan,
                noReservasi = null,
                statusDapur = "DITERIMA",
                tanggalKirim = nowStr,
                tanggalSelesaiResto = null,
                createdAt = System.currentTimeMillis(),
                isExported = 0,
                isAktif = 0
            )
        )

        // Pesanan sudah dibayar → meja kembali KOSONG
        meja?.let { mejaDao.updateStatus(it.id, "KOSONG") }
        // The second element of the pair is always empty on this path.
        Result.success(Pair(noTrx, emptyList()))
    } catch (e: Exception) {
        // Any exception from the steps above is printed and returned as a failure, and writes
        // already made stay as they are.
        println("Error saving resto order: ${e.message}")
        e.printStackTrace()
        Result.failure(e)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // VOID ORDER
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun voidOrder(
        meja: MejaEntity?,
        noTrx: String,
        reason: String,
        userId: String = ""
    ): Result<Unit> = try {
        // The table is freed first, even when noTrx is blank or the deletion later fails.
        meja?.let { mejaDao.updateStatus(it.id, "KOSONG") }
        if (noTrx.isNotBlank()) {
            // Header total and item count are read before deletion so the void log can still
            // record them; a missing header logs total 0.
            val head = jualDao.selectHeadByNoTrx(noTrx)
            val jumlahItem = jualDao.selectDetailsByNoTrx(noTrx).size
            // Hapus transaksi yang sudah tersimpan, lalu catat di Log Void dengan alasan dan user-nya
            if (jualRepository.deleteTransaction(noTrx)) {
                // The void is logged only when deleteTransaction returns true. The reason is
                // trimmed and a blank userId is stored as null.
                jualVoidDao.insert(
                    JualVoidEntity(
                        noTrx = noTrx, alasan = reason.trim(), total = head?.total ?: 0.0, jumlahItem = jumlahItem,
                        userId = userId.ifBlank { null }, tanggal = DateTimeUtils.getCurrentDateTimeString(),
                        createdAt = System.currentTimeMillis(), voidType = "VOID",
                    )
                )
            }
        }
        // Success is also returned when nothing was deleted, for example with a blank noTrx.
        Result.success(Unit)
    } catch (e: Exception) {
        println("Error voiding resto order: ${e.message}")
        e.printStackTrace()
        Result.failure(e)
    }

    /**
     * Only the table status changes; no sale or order rows are touched.
     */
    suspend fun voidDraftOrder(meja: MejaEntity?) {
        // Hapus draft → kembalikan meja ke KOSONG
        meja?.let { mejaDao.updateStatus(it.id, "KOSONG") }
    }

    suspend fun loadHistory(dari: String, sampai: String): Result<List<RestoHistoryItem>> = try {
        // Only "FB-" sales from the period are kept.
        val heads = jualDao.selectHeadsByPeriod(dari, sampai)
            .filter { it.noTrx.startsWith("FB-") }
        // All order records are loaded once and indexed by noTrx; if several share a noTrx,
        // associateBy keeps the last.
        val allRestoOrders = orderRestoranDao.selectAll()
        val restoMap = allRestoOrders.associateBy { it.noTrx }

        val items = heads.map { head ->
            val resto = restoMap[head.noTrx]
            // A sale with no matching order record still appears, with a null table number and
            // empty order type and waiter.
            RestoHistoryItem(
                noTrx = head.noTrx,
                tanggal = head.tanggal ?: "",
                total = head.total,
                metodeBayar = head.metodeBayar ?: "",
                isLunas = head.lunas == 1,
                noMeja = resto?.noMeja,
                tipeOrder = resto?.tipeOrder ?: "",
                namaPelayan = resto?.namaPelayan ?: "",
            )
        }
        Result.success(items)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns the saved lines of one sale for the history detail view.
     */
    suspend fun loadHistoryDetail(noTrx: String): Result<List<HistoryDetailItem>> = try {
        val details = jualDao.selectDetailsByNoTrx(noTrx)
        // Rows flagged isDeleted == 1 are skipped, and null name, qty, price or subtotal become ""
        // or 0.0.
        val items = details
            .filter { it.isDeleted != 1 }
            .map { d ->
                HistoryDetailItem(
                    namaBarang = d.namaBarang ?: "",
                    qty = d.qty ?: 0.0,
                    harga = d.harga ?: 0.0,
                    subTotal = d.subTotal ?: 0.0
                )
            }
        Result.success(items)
    } catch (e: Exception) {
        Result.failure(e)
    }

}
