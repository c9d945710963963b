/*
 * Holds the maintenance operations on the open store database: file backup and restore, wiping
 * transaction data, and a stock check for one item. Backup writes a timestamped copy next to the
 * database file, the listing reads that same folder back newest first, and restore runs a fresh
 * backup of the current content before it closes, overwrites and reopens the database through
 * DatabaseHelper. Reset soft-deletes every table in TABEL_TRANSAKSI and then zeroes stock. The
 * diagnosis recomputes stock from those same transaction tables, counting only rows not marked
 * deleted, so after a reset the ledger side comes out as zero.
 */
package snr.keikopos.db.maintenance

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.InfoKelas
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

/**
 * Salin database [db] (utuh dan konsisten, lewat VACUUM INTO) ke folder `backup` di samping
 * filenya. Path cadangan, atau null bila gagal.
 */
fun backupDatabaseFile(db: KeikoDatabase): String? = try {
    // Resolving to an absolute file gives a non-null parentFile even when db.path is a bare file
    // name.
    val asal = File(db.path).absoluteFile
    val folder = File(asal.parentFile, "backup").apply { mkdirs() }
    // The name is the database file name plus a second-resolution stamp, e.g. toko.db at 14:05:09
    // becomes toko-<yyyyMMdd>-140509.db; daftarBackupDatabase sorts these names descending, so
    // name order is also time order.
    val tujuan = File(folder, "${asal.nameWithoutExtension}-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.db")
    // VACUUM INTO writes a consistent copy through the open connection, so nothing has to be
    // closed first. SQLite refuses a target file that already exists and is not empty, so two
    // backups within the same second end in the catch below.
    db.tulis("VACUUM INTO ?", tujuan.path)
    tujuan.path
} catch (e: Exception) {
    // Errors are only printed; callers learn of a failure only through the null.
    println("[Backup] gagal: ${e.message}")
    null
}

/** Cadangan database [db] di folder `backup` (hasil [backupDatabaseFile]), terbaru dulu. */
fun daftarBackupDatabase(db: KeikoDatabase): List<File> =
    File(File(db.path).absoluteFile.parentFile, "backup").listFiles { f -> f.isFile && f.extension == "db" }
        .orEmpty().sortedByDescending { it.name }

/**
 * Pulihkan database [db] (yang dibuka untuk akun [email]) dari cadangan [backup]: berkasnya harus
 * SQLite, isi sekarang dicadangkan dulu lewat [backupDatabaseFile], koneksi ditutup, file ditimpa
 * (WAL/SHM lama dibuang), lalu database dibuka lagi. Hasilnya path cadangan isi lama; bila cadangan
 * itu gagal dibuat, pemulihan dibatalkan agar isi sekarang tak hilang.
 */
fun restoreDatabaseFile(db: KeikoDatabase, backup: String, email: String): String {
    val sumber = File(backup)
    val kepala = "SQLite format 3\u0000".toByteArray()
    // The file must exist and its first 16 bytes must equal the bytes of the SQLite header string.
    // Otherwise require throws IllegalArgumentException before anything is touched.
    require(sumber.isFile && sumber.inputStream().use { it.readNBytes(kepala.size) }.contentEquals(kepala)) {
        "Berkas cadangan bukan database SQLite: $backup"
    }
    // If the safety backup fails, this throws IllegalStateException while the connection is still
    // open, so the live file is left as it was.
    val isiLama = checkNotNull(backupDatabaseFile(db)) { "Cadangan isi sekarang gagal dibuat; pemulihan dibatalkan" }
    val tujuan = File(db.path).absoluteFile
    // The connection is closed before the file is overwritten. The reopen sits in finally, so
    // openFor is called even when the copy throws.
    DatabaseHelper.tutupUntukGantiFile()
    try {
        sumber.copyTo(tujuan, overwrite = true)
        // The -wal and -shm files belong to the replaced content; deleting them keeps SQLite from
        // applying the old log to the restored file.
        File(tujuan.path + "-wal").delete()
        File(tujuan.path + "-shm").delete()
    } finally {
        DatabaseHelper.openFor(email)
    }
    return isiLama
}

/** Ringkasan reset data transaksi. */
data class HasilResetTransaksi(
    val barisDitandai: Int,
    val tabelDiproses: Int,
    val stokDinolkan: Boolean,
    val gagal: List<String>,
)

/** Tabel transaksi yang dikosongkan oleh reset (master data tetap). */
private val TABEL_TRANSAKSI = listOf(
    JualHeadEntity::class, JualDetailEntity::class, JualOrderHeadEntity::class, ReturJualHeadEntity::class,
    ReturJualDetailEntity::class, BeliHeadEntity::class, BeliDetailEntity::class, ReturBeliHeadEntity::class,
    ReturBeliDetailEntity::class, TransferStockDetailEntity::class, BilyetGiroEntity::class,
    TransferStockHeadEntity::class, PecahStockHeadEntity::class, PecahStockDetailEntity::class, StockOpnameEntity::class, StockUsageEntity::class,
    UangMukaSupplierEntity::class, JurnalHeadEntity::class, BatchStockEntity::class, BarangUnitEntity::class,
    ServiceTicketEntity::class, TicketItemEntity::class, ProductionOrderEntity::class, BiayaOperasionalEntity::class,
    ProductionMaterialUseEntity::class, ProductionResultEntity::class,
)

/**
 * Tandai semua baris transaksi terhapus (tombstone bertanggal [now] agar ikut tersinkron), lalu
 * nolkan stok barang dan varian. Tabel yang gagal dicatat dan dilewati.
 */
fun resetTransaksiData(db: KeikoDatabase, now: Long): HasilResetTransaksi {
    var baris = 0
    var diproses = 0
    val gagal = mutableListOf<String>()
    /**
     * Each table is updated separately, not inside one transaction. A failing table is added to
     * gagal and left as it was, while tables already processed stay marked.
     */
    for (kelas in TABEL_TRANSAKSI) {
        val info = InfoKelas.dari(kelas)
        val nama = info.tabel!!.nama
        try {
            // The SET clause is built per table from its columns: rowVersion receives now, and
            // syncStatus (checked first) or else isSynced is reset to 0. For a table with
            // rowVersion and isSynced the statement is UPDATE "X" SET isDeleted = 1, rowVersion =
            // ?, isSynced = 0 WHERE isDeleted = 0.
            val versi = if ("rowVersion" in info.kolom) ", rowVersion = ?" else ""
            val sinkron = if ("syncStatus" in info.kolom) ", syncStatus = 0" else if ("isSynced" in info.kolom) ", isSynced = 0" else ""
            // now is bound only when the statement contains its single placeholder, so the
            // argument count always matches the placeholder count.
            val args = if (versi.isEmpty()) emptyArray<Any?>() else arrayOf<Any?>(now)
            // Rows already marked are skipped by WHERE isDeleted = 0, so a second reset counts
            // only rows added since the first.
            baris += db.tulis("UPDATE \"$nama\" SET isDeleted = 1$versi$sinkron WHERE isDeleted = 0", *args)
            diproses++
        } catch (e: Exception) {
            gagal += "$nama: ${e.message}"
        }
    }
    val stokNol = try {
        // Both updates have no WHERE, so every location row and every variant is zeroed. They run
        // inside db.transaksi, and any exception from that block marks the stock step as failed.
        db.transaksi {
            db.tulis("UPDATE Stock SET qty = 0, rowVersion = ?", now)
            db.tulis("UPDATE BarangVarian SET stok = 0, rowVersion = ?, isSynced = 0", now)
        }
        true
    } catch (e: Exception) {
        gagal += "Stock: ${e.message}"
        false
    }
    return HasilResetTransaksi(baris, diproses, stokNol, gagal)
}

/** Stok [kode] yang dihitung ulang dari riwayat transaksi (masuk − keluar, dalam satuan dasar). */
data class LedgerStok(val masuk: Double, val keluar: Double) {
    val hitungStok: Double get() = masuk - keluar
}

/** Perbandingan stok tersimpan sebuah barang dengan stok menurut riwayat transaksinya. */
data class DiagnosaStok(val kode: String, val stokTersimpan: Double, val ledger: LedgerStok?) {
    /** Stok tersimpan dikurangi stok hasil ledger; null bila ledger tak ada. */
    val selisih: Double? get() = ledger?.let { stokTersimpan - it.hitungStok }
}

/**
 * Diagnosa stok satu kode: jumlah stok semua lokasi vs pembelian + retur jual + pecah masuk + hasil produksi + selisih opname
 * (bertanda) − penjualan − retur beli − pecah keluar − penggunaan stok − bahan SPK (tak batal) yang keluar dari stok (seperti kartu stok).
 */
fun diagnosaStokSatuKode(db: KeikoDatabase, kode: String): DiagnosaStok {
    // Stored stock is the sum of qty over every Stock row of the item, which covers all locations.
    val tersimpan = db.angka("SELECT SUM(qty) FROM Stock WHERE kode = ?", kode)
    // Purchase and sales lines are converted to base units by multiplying by their conversion
    // factor. Pecah and production rows are used as they are. The opname selisih is added with its
    // sign, so a negative count correction lowers masuk.
    val masuk = db.angka("SELECT SUM(qty * konversi) FROM BeliDetail WHERE kodeBarang = ? AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(qtyRetur * satuanKonversi) FROM ReturJualDetail WHERE kodeBarang = ? AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(qty) FROM PecahStockDetail WHERE kodeBarang = ? AND jenis = 'HASIL' AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(qty) FROM ProductionResult WHERE kodeProduk = ? AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(selisih) FROM StockOpname WHERE kodeBarang = ? AND isDeleted = 0", kode)
    // Material use counts qtyDikirim only for rows without a unitId whose order is neither deleted
    // nor CANCELLED.
    val keluar = db.angka("SELECT SUM(qty * konversi) FROM JualDetail WHERE kodeBarang = ? AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(qtyRetur * satuanKonversi) FROM ReturBeliDetail WHERE kodeBarang = ? AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(qty) FROM PecahStockDetail WHERE kodeBarang = ? AND jenis = 'SUMBER' AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(qty) FROM StockUsage WHERE kodeBarang = ? AND isDeleted = 0", kode) +
        db.angka("SELECT SUM(m.qtyDikirim) FROM ProductionMaterialUse m JOIN ProductionOrder o ON o.noSpk = m.noSpk " +
            "WHERE m.kodeBahan = ? AND m.isDeleted = 0 AND o.isDeleted = 0 AND o.status <> 'CANCELLED' AND m.unitId IS NULL", kode)
    // Example: buying 2 boxes with konversi 10 plus an opname selisih of -3 gives masuk 17;
    // selling 5 pieces with konversi 1 gives keluar 5, so hitungStok is 12. A stored total of 15
    // then yields selisih 3.
    return DiagnosaStok(kode, tersimpan, LedgerStok(masuk, keluar))
}
