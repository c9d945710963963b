/*
 * Wraps one SQLite file behind a single JDBC connection and a mapper that turns entity classes
 * into tables and rows. Construction opens the file, sets WAL mode and a busy timeout, then
 * creates or extends every table in ENTITAS and adds the indexes. Every statement runs under a
 * lock on the instance, and every write bumps perubahan, which pantau flows observe to re-run
 * their query. transaksi groups writes into one commit, and writes made inside it, including
 * nested transaksi calls, join the outer transaction. The DAO factory methods hand callers objects
 * built around this instance.
 */
package snr.keikopos.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.*
import snr.keikopos.db.entities.*

/** Nama lama database yang dipakai importer histori: kelas yang sama. */
typealias AppDatabase = KeikoDatabase

/**
 * Satu file SQLite milik satu toko. Skema dibuat saat dibuka (CREATE TABLE IF NOT EXISTS dari
 * daftar entity); DAO diambil lewat fungsi `xxxDao()`. Satu koneksi dipakai bersama, tiap
 * perintah dikunci agar aman dipanggil dari beberapa coroutine.
 */
class KeikoDatabase(val path: String) {
    private val conn: Connection

    /** Naik setiap ada penulisan; query ber-Flow dijalankan ulang karenanya. */
    internal val perubahan = MutableStateFlow(0L)

    init {
        // SQLite creates a missing database file but not missing folders, so the parent folder is
        // made first.
        File(path).absoluteFile.parentFile?.mkdirs()
        conn = DriverManager.getConnection("jdbc:sqlite:$path")
        conn.createStatement().use {
            // WAL lets readers on other connections keep reading while this one writes.
            it.execute("PRAGMA journal_mode=WAL")
            // A locked database is retried for up to 5000 ms before a statement fails.
            it.execute("PRAGMA busy_timeout=5000")
        }
        synchronized(this) {
            // Tables are built in ENTITAS order. Each call also adds missing columns and the
            // change-tracking triggers, so opening an older file brings it up to the current
            // schema.
            ENTITAS.forEach { conn.buatTabel(it) }
            // Indexes come after the tables, since CREATE INDEX needs its table to exist.
            conn.createStatement().use { st -> INDEKS.forEach { st.execute(it) } }
        }
    }

    /**
     * All reads pass through here and hold the instance lock, so a query never interleaves with a
     * write from another coroutine. A pantau re-query started mid-transaction waits until the
     * transaction ends.
     */
    internal fun <T : Any> daftar(kelas: KClass<T>, sql: String, args: List<Any?>): List<T> =
        synchronized(this) { conn.ambil(kelas, sql, args) }

    /**
     * The reified type lets callers name the entity as a type argument, and the varargs are passed
     * on as a list.
     */
    internal inline fun <reified T : Any> daftar(sql: String, vararg args: Any?): List<T> = daftar(T::class, sql, args.toList())
    /**
     * Every returned row is mapped, but only the first is kept, or null when there are none.
     */
    internal inline fun <reified T : Any> satu(sql: String, vararg args: Any?): T? = daftar(T::class, sql, args.toList()).firstOrNull()

    /** Query ber-Flow: hasil dikirim ulang tiap kali database berubah. */
    internal inline fun <reified T : Any> pantau(sql: String, vararg args: Any?): Flow<List<T>> =
        perubahan.map { daftar(T::class, sql, args.toList()) }.flowOn(konteksPantau)

    /** Nilai angka tunggal dari query; NULL/tanpa baris = 0. */
    internal fun angka(sql: String, vararg args: Any?): Double =
        synchronized(this) { (conn.skalar(sql, args.toList()) as? Number)?.toDouble() ?: 0.0 }

    /**
     * Returns the changed-row count from executeUpdate.
     */
    internal fun tulis(sql: String, vararg args: Any?): Int = ditulis { conn.jalankan(sql, args.toList()) }
    /**
     * Uses INSERT OR REPLACE, so a row with the same primary key is replaced. The insert trigger
     * then stamps _ubah and _waktu again unless terapan is set.
     */
    internal fun upsert(e: Any) { ditulis { conn.simpan(e) } }
    /**
     * A duplicate primary key makes this throw, so the caller sees the failure.
     */
    internal fun insert(e: Any) { ditulis { conn.simpan(e, "") } }
    /**
     * A duplicate primary key is skipped silently, yet perubahan is still bumped.
     */
    internal fun insertAbaikan(e: Any) { ditulis { conn.simpan(e, "OR IGNORE") } }
    /**
     * Sets every non-key column by key. When no row matches, nothing changes and no error is
     * raised.
     */
    internal fun update(e: Any) { ditulis { conn.ubah(e) } }
    /**
     * Deletes by key columns only, and the other fields of e are not compared.
     */
    internal fun delete(e: Any) { ditulis { conn.hapus(e) } }

    /** Jalankan [blok] sebagai satu transaksi: semua tersimpan atau tidak sama sekali. */
    internal fun <R> transaksi(blok: () -> R): R = synchronized(this) {
        // Autocommit already off means an outer transaksi on this thread holds the lock. The block
        // then simply joins it, and the outer call commits or rolls back, as with the writes
        // inside forceRecompute.
        if (!conn.autoCommit) return blok()
        conn.autoCommit = false
        try {
            // The commit happens only after the block returns normally.
            blok().also { conn.commit() }
        } catch (e: Throwable) {
            // Any Throwable, including errors, undoes the whole block before it is rethrown.
            conn.rollback(); throw e
        } finally {
            // Autocommit is restored on success and failure alike, so the next plain write
            // autocommits again.
            conn.autoCommit = true
            // The counter is bumped even after a rollback, so watchers re-query. Writes inside the
            // block have already bumped it.
            perubahan.value++
        }
    }

    /**
     * The counter rises only after the write returns, so a failing write leaves it unchanged.
     */
    private fun <R> ditulis(blok: () -> R): R = synchronized(this) { blok().also { perubahan.value++ } }

    /**
     * Taking the lock means close waits for any running statement.
     */
    fun close() = synchronized(this) { conn.close() }

    /**
     * Each call builds a new DAO object around this instance.
     */
    fun akunDao() = AkunDao(this)
    fun barangDao() = BarangDao(this)
    fun barangFarmasiDao() = BarangFarmasiDao(this)
    fun barangHargaCustomerDao() = BarangHargaCustomerDao(this)
    fun barangMultiPriceDao() = BarangMultiPriceDao(this)
    fun barangRestoranDao() = BarangRestoranDao(this)
    fun barangUnitDao() = BarangUnitDao(this)
    fun batchStockDao() = BatchStockDao(this)
    fun barangVarianDao() = BarangVarianDao(this)
    fun beliDao() = BeliDao(this)
    fun biayaOperasionalDao() = BiayaOperasionalDao(this)
    fun billOfMaterialsDao() = BillOfMaterialsDao(this)
    fun bilyetGiroDao() = BilyetGiroDao(this)
    fun connectedAccountDao() = ConnectedAccountDao(this)
    fun customerDao() = CustomerDao(this)
    fun customerTypeDao() = CustomerTypeDao(this)
    fun dailyUserDao() = DailyUserDao(this)
    fun deviceCustomerDao() = DeviceCustomerDao(this)
    fun hakAksesDao() = HakAksesDao(this)
    fun jenisDao() = JenisDao(this)
    fun jualDao() = JualDao(this)
    fun jualVoidDao() = JualVoidDao(this)
    fun sipnapDao() = SipnapDao(this)
    fun jurnalDetailDao() = JurnalDetailDao(this)
    fun jurnalHeadDao() = JurnalHeadDao(this)
    fun lokasiDao() = LokasiDao(this)
    fun mejaDao() = MejaDao(this)
    fun mekanikDao() = MekanikDao(this)
    fun warrantyDao() = WarrantyDao(this)
    fun resepDao() = ResepDao(this)
    fun moPulPriceListDao() = MoPulPriceListDao(this)
    fun mopulPricelistPostpaidDao() = MopulPricelistPostpaidDao(this)
    fun mopulPrepaidDao() = MopulPrepaidDao(this)
    fun mopulPostpaidDao() = MopulPostpaidDao(this)
    fun ocrResolverDao() = OcrResolverDao(this)
    fun orderItemNoteDao() = OrderItemNoteDao(this)
    fun orderRestoranDao() = OrderRestoranDao(this)
    fun productionMaterialUseDao() = ProductionMaterialUseDao(this)
    fun productionOrderDao() = ProductionOrderDao(this)
    fun productionOverheadCostDao() = ProductionOverheadCostDao(this)
    fun productionPaymentDao() = ProductionPaymentDao(this)
    fun productionPlanDao() = ProductionPlanDao(this)
    fun productionResultDao() = ProductionResultDao(this)
    fun productionReturnDao() = ProductionReturnDao(this)
    fun rekananDao() = RekananDao(this)
    fun reservasiDao() = ReservasiDao(this)
    fun restoCartDao() = RestoCartDao(this)
    fun serviceTicketDao() = ServiceTicketDao(this)
    fun settingTokoDao() = SettingTokoDao(this)
    fun stockDao() = StockDao(this)
    fun stockOpnameDao() = StockOpnameDao(this)
    fun stockUsageDao() = StockUsageDao(this)
    fun transferStockDao() = TransferStockDao(this)
    fun pecahStockDao() = PecahStockDao(this)
    fun supplierDao() = SupplierDao(this)
    fun ticketItemDao() = TicketItemDao(this)
    fun uangMukaSupplierDao() = UangMukaSupplierDao(this)
    fun userDao() = UserDao(this)
    fun kasDao() = KasDao(this)
    fun pembayaranPiutangDao() = PembayaranPiutangDao(this)
    fun pembayaranHutangDao() = PembayaranHutangDao(this)
    fun periodStatusDao() = PeriodStatusDao(this)
    fun expedisiDao() = ExpedisiDao(this)

    /**
     * konteksPantau is read when pantau builds a flow, so changing it affects only flows created
     * afterwards, on every instance.
     */
    companion object {
        /** Tempat query ber-Flow dijalankan; uji layar memakai konteks pemanggil (satu thread UI). */
        internal var konteksPantau: kotlin.coroutines.CoroutineContext = Dispatchers.IO

        /** Semua tabel database toko. */
        internal val ENTITAS: List<KClass<*>> = listOf(
            BarangEntity::class, BarangVarianEntity::class, BarangUnitEntity::class, StockEntity::class,
            BatchStockEntity::class, BarangHargaCustomerEntity::class, CustomerTypeEntity::class,
            BarangMultiPriceEntity::class, BarangFarmasiEntity::class, BarangRestoranEntity::class,
            JenisEntity::class, LokasiEntity::class, LabelQueueEntity::class,
            JualHeadEntity::class, JualDetailEntity::class, JualOrderHeadEntity::class, JualOrderDetailEntity::class,
            JualVoidEntity::class, SipnapEntity::class, ReturJualHeadEntity::class, ReturJualDetailEntity::class,
            MejaEntity::class, RestoCartEntity::class, ReservasiEntity::class, OrderRestoranEntity::class,
            OrderItemNoteEntity::class,
            BeliHeadEntity::class, BeliDetailEntity::class, ReturBeliHeadEntity::class, ReturBeliDetailEntity::class,
            TransferStockHeadEntity::class, TransferStockDetailEntity::class, PecahStockHeadEntity::class,
            PecahStockDetailEntity::class, StockOpnameEntity::class, StockUsageEntity::class, UangMukaSupplierEntity::class, ExpedisiEntity::class,
            TempTransaksiEntity::class, OcrResolverEntity::class, BilyetGiroEntity::class,
            CustomerEntity::class, SupplierEntity::class, UserEntity::class, HakAksesEntity::class,
            AkunEntity::class, AkunHeaderEntity::class, ConnectedAccountEntity::class, JurnalHeadEntity::class,
            JurnalDetailEntity::class, PeriodStatusEntity::class, DeviceCustomerEntity::class, MekanikEntity::class,
            WarrantyEntity::class, ServiceTicketEntity::class, TicketItemEntity::class, MoPulPricelistEntity::class,
            MopulPricelistPostpaidEntity::class, BiayaOperasionalEntity::class, SettingTokoEntity::class,
            MopulPrepaidEntity::class, MopulPostpaidEntity::class,
            RekananEntity::class, DashboardSummaryEntity::class, DailyUserEntity::class,
            ProductionOrderEntity::class, ProductionMaterialEntity::class, ProductionMaterialUseEntity::class,
            ProductionOverheadCostEntity::class, ProductionPaymentEntity::class, ProductionResultEntity::class,
            ProductionReturnEntity::class, BillOfMaterialsEntity::class, ProductionPlanEntity::class,
            KasEntity::class, PembayaranPiutangEntity::class, PembayaranHutangEntity::class,
            ResepEntity::class, ResepItemEntity::class,
        )

        /** Indeks untuk kolom yang dicari query DAO. */
        private val INDEKS = listOf(
            "CREATE INDEX IF NOT EXISTS ix_stock_kode ON Stock(kode, lokasi)",
            "CREATE INDEX IF NOT EXISTS ix_varian_barang ON BarangVarian(kodeBarang)",
            "CREATE INDEX IF NOT EXISTS ix_varian_barcode ON BarangVarian(barcode)",
            "CREATE INDEX IF NOT EXISTS ix_unit_barang ON BarangUnit(kodeBarang, status)",
            "CREATE INDEX IF NOT EXISTS ix_unit_barcode ON BarangUnit(barcode)",
            "CREATE INDEX IF NOT EXISTS ix_unit_beli ON BarangUnit(noTrxBeli)",
            "CREATE INDEX IF NOT EXISTS ix_jualhead_tgl ON JualHead(tanggal)",
            "CREATE INDEX IF NOT EXISTS ix_jualdetail_trx ON JualDetail(noTrx)",
            "CREATE INDEX IF NOT EXISTS ix_ticketitem ON TicketItem(noTicket)",
        )
    }
}
